package com.lanmezo.universal.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.gson.JsonParser;
import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.util.CallParameters;
import com.lanmezo.universal.internal.view.MyScreenshareConsumerView;
import com.lanmezo.universal.internal.view.MyScreenshareProducerWebView;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The guest shares a picture, a web page or a video, or casts the screen, as the remote party asks. */
public class ShareTest extends InCallTestCase {

    /** How the system tells the app about the screen projection it granted. */
    private IMediaProjectionCallback projection;

    @Test
    public void aPictureFromTheGalleryIsSharedUntilTheRemotePartyStopsIt() throws Exception {
        installDocumentsApp();
        asGuest();
        remote("RTCCSTARTPICTURE");
        // Item index 1 of the share dialog; the events expected below show it selects a picture.
        choose(1);
        // A 320x200 PNG filled with blue.
        pick(file("part.png", 320, 200));
        expect("RTCCSELECTINGMEDIA", "RTCCSELECTINGPICTURE", "RTCCSELECTEDPICTURE", "RTCCSTARTEDPICTURE");
        // The peer gets the picture's frames (and the stand-in's peer sends them back to this screen).
        final MyScreenshareConsumerView shared = view(R.id.universal_screenshare_consumer_view);
        // Frames arrive asynchronously, so this waits for the first one.
        during(() -> shared.getBitmap() != null);
        assertEquals(320, shared.getBitmap().getWidth());
        // The centre of the 320x200 picture is still the blue it was filled with.
        assertEquals(Color.BLUE, shared.getBitmap().getPixel(160, 100));

        remote("RTCCSTOPPICTURE");
        expect("RTCCSTOPPEDPICTURE");
        // Sending stops asynchronously after the stop event, so it is polled rather than asserted
        // at once.
        during(() -> !Rtcc.instance().call().get().screenshare().isSending());
    }

    @Test
    public void theWebPageTheRemotePartyNamesIsShared() throws Exception {
        asGuest();
        remote("RTCCSTARTSHAREhttps://parts.example/filter");
        expect("RTCCSTARTEDSHARE");
        final MyScreenshareProducerWebView page = view(R.id.universal_screenshare_producer_webview);
        assertEquals("https://parts.example/filter", shadowOf(page).getLastLoadedUrl());
        // Robolectric's WebView has no engine to lay the page out, so no frame of it can be captured here.
        assertTrue(page.isShown());

        remote("RTCCSTOPSHARE");
        expect("RTCCSTOPPEDSHARE");
        during(() -> !Rtcc.instance().call().get().screenshare().isSending());
    }

    @Test
    public void aVideoFromTheGalleryIsTheVideoTheRemotePartyControls() throws Exception {
        installDocumentsApp();
        final File video = new File(app.getCacheDir(), "manual.mp4");
        // An empty file: its duration comes only from the media info registered below.
        assertTrue(video.createNewFile());
        // A 40-minute video, as the device's media framework reads it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(video)), new ShadowMediaPlayer.MediaInfo(40 * 60000, 0));
        asGuest();
        remote("RTCCSTARTPICTURE");
        // Item index 2 of the share dialog; the events expected below show it selects a video.
        choose(2);
        pick(video);
        expect("RTCCSELECTINGVIDEO", "RTCCSELECTEDVIDEO");
        final MyVideoProducerPlayerView player = view(R.id.universal_video_producer_player);
        during(player::isShown);
        // The system's renderer gives the player its surface.
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        expect("RTCCSTARTEDPLAYER", "RTCCRESUMEDPLAYER");
        assertTrue(player.isPlaying());

        remote("RTCCPAUSEPLAYER");
        expect("RTCCPAUSEDPLAYER");
        final int position = player.getCurrentPosition();
        // The seek is relative: 60000 ms are added to the paused position.
        remote("RTCCSEEKPLAYER60000");
        assertEquals(position + 60000, player.getCurrentPosition());
        // The remote party reads where the video is.
        remote("RTCCGETSTATE");
        final String state = expect("RTCCSTATE");
        // The JSON state follows the RTCCSTATE prefix.
        assertEquals(position + 60000, new JsonParser().parse(state.substring("RTCCSTATE".length())).getAsJsonObject()
                .getAsJsonObject("player").get("seek").getAsInt());

        // The user drags the player bar to 90 % of the video.
        final SeekBar bar = view(R.id.universal_video_player_progress);
        // The track runs between the paddings: x = left padding + 0.9 of the width inside them.
        tap(bar, bar.getPaddingLeft() + 0.9f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()));
        // To the thumb's precision: 1 % of the video.
        assertEquals(36 * 60000, player.getCurrentPosition(), 24000);

        remote("RTCCRESUMEPLAYER");
        expect("RTCCRESUMEDPLAYER");
        remote("RTCCSTOPPLAYER");
        expect("RTCCSTOPPEDPLAYER");
        // Once the player stops, the call's video comes from the camera again.
        assertTrue(Rtcc.instance().call().get().video().producer() instanceof MyVideoProducerCameraView);
    }

    @Test
    public void theScreenIsCastOnceTheUserAllowsTheOverlayAndTheCapture() throws Exception {
        asGuest();
        remote("RTCCSTARTSCREENCAST");
        // Screencast entered.
        expect("RTCCSCREENCAST0");
        // The app may not draw over other apps yet: the user is asked, and allows it in the system settings.
        this.<AlertDialog>dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the call screen act on the click before the activity it started is read.
        during(() -> true);
        final ShadowActivity.IntentForResult settings = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The settings screen answers with RESULT_CANCELED even when the user allowed the overlay,
        // so the app goes on from the permission itself, not from the result code.
        shadowOf(screen.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        allowCapture();
        // Entered again, accepted, started.
        expect("RTCCSCREENCAST0", "RTCCSCREENCAST2", "RTCCSTARTEDSCREENCAST");
        // The screen is recorded whole, under the overlay that shows the remote party's drawings.
        assertEquals(new Point(320, 470), recording());
        // One view besides the call screen's own window.
        assertEquals(1, overlays().size());

        remote("RTCCSTOPSCREENCAST");
        expect("RTCCSTOPPEDSCREENCAST");
        assertNull(recording());
        // The overlay is removed asynchronously, so this is polled.
        during(() -> overlays().isEmpty());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xxhdpi")
    public void aScreencastIsRecordedWithinItsProfileUntilTheUserEndsTheProjection() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        asGuest();
        // The call's screencasts get a profile below the screen's size (CallParameters keeps it per call).
        CallParameters.setScreencastProfile(Rtcc.instance().call().get(), ScreenshareModule.Profile.HD_720);
        remote("RTCCSTARTSCREENCAST");
        allowCapture();
        expect("RTCCSTARTEDSCREENCAST");
        // The 1920x1080 screen is scaled into the profile's 1280x720 pixels.
        assertEquals(new Point(1280, 720), recording());

        // The user ends the projection from the system's status bar: the screencast ends.
        projection.onStop();
        expect("RTCCSTOPPEDSCREENCAST");
        assertNull(recording());
    }

    /** The system asks the user whether the app may capture the screen; the user accepts. */
    private void allowCapture() throws Exception {
        during(() -> true);
        final ShadowActivity.IntentForResult capture = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertNotNull("the capture is asked for", capture);
        shadowOf(screen.get()).receiveResult(capture.intent, Activity.RESULT_OK, projectionGranted());
        during(() -> true);
    }

    /** The size of the screen recording (the virtual display the projection made), null when none. */
    private Point recording() {
        for (Display display : ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            if ("universal_screencast".equals(display.getName())) {
                final Point size = new Point();
                display.getRealSize(size);
                return size;
            }
        }
        return null;
    }

    /** The views added over the other apps' windows (the call screen's own window aside). */
    private List<View> overlays() {
        final List<View> views = new ArrayList<>();
        final ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The call screen's decor view is the only window that is not an overlay.
        for (View view : windows.getViews()) if (view != screen.get().getWindow().getDecorView()) views.add(view);
        return views;
    }

    /**
     * The result of the system's screen-capture consent, accepted: it carries the projection the system grants, whose
     * start hands the system the {@link #projection} callback.
     */
    private Intent projectionGranted() {
        final Binder token = new Binder();
        // The app reaches the projection through the token; with the proxy attached, reading the
        // interface off the token gives the proxy back without any IPC.
        final IMediaProjection granted = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "start":
                            // Kept so the test can end the projection as the system would.
                            projection = (IMediaProjectionCallback) args[0];
                            return null;
                        case "asBinder":
                            return token;
                        case "isValid":
                        case "canProjectVideo":
                            return true;
                        case "applyVirtualDisplayFlags":
                            // The virtual display keeps the flags it asked for.
                            return args[0];
                        default:
                            // A proxy may not return null for a primitive return type, so int and
                            // boolean methods get zero and false.
                            return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // Makes queryLocalInterface on the token return the proxy.
        token.attachInterface(granted, IMediaProjection.class.getName());
        final Bundle extras = new Bundle();
        // The extra from which the media projection manager reads the granted projection.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** The user's finger touches the view at x, half way down, and lifts. */
    private void tap(View view, float x) throws Exception {
        final long now = SystemClock.uptimeMillis();
        final float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Lifted 50 ms later at the same point, so the bar sees a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        during(() -> true);
    }

    /** A documents app on the device, which picks pictures and videos for other apps. */
    private void installDocumentsApp() throws Exception {
        final ComponentName docs = new ComponentName("com.example.docs", "com.example.docs.PickActivity");
        final ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Without an activity answering ACTION_OPEN_DOCUMENT for images and videos, the call
        // screen's picker intent resolves to nothing.
        packages.addActivityIfNotPresent(docs);
        final IntentFilter pick = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addDataType("image/*");
        pick.addDataType("video/*");
        packages.addIntentFilterForActivity(docs, pick);
    }

    /** The user picks an item of the share dialog. */
    private void choose(int item) throws Exception {
        final ListView items = this.<AlertDialog>dialog().getListView();
        // The child at the item's index is the item only while the list shows its items from the
        // first one.
        items.performItemClick(items.getChildAt(item), item, items.getItemIdAtPosition(item));
        during(() -> true);
    }

    /** The documents app the call screen opened returns the file the user picked. */
    private void pick(File file) throws Exception {
        final ShadowActivity.IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertNotNull("the picker is opened", request);
        shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        during(() -> true);
    }

    private File file(String name, int width, int height) throws Exception {
        final File file = new File(app.getCacheDir(), name);
        final Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the blue survives the round trip; the quality argument does not
            // apply to it.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
