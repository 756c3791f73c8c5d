package com.lanmezo.universal.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.gson.JsonObject;
import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.view.MyScreenshareConsumerView;

import org.junit.Test;

/**
 * What the remote party does to the guest's camera and picture, as the guest's screen shows it: annotations, the
 * OCR collimator and upload, the snapshot.
 */
public class CaptureTest extends InCallTestCase {

    @Test
    public void theRemotePartysAnnotationsAreDrawnOnTheGuestsVideoUntilErased() throws Exception {
        asGuest();
        expect("RTCCSTARTEDCAMERA");
        final View video = view(R.id.universal_video_producer_wrapper);
        final int agent = ContextCompat.getColor(app, R.color.universal_colorRemoteDrawing);
        // Coordinates are 16-bit fractions of the video: 0x8000 is the middle.
        remote("RTCCPTR80008000");
        assertTrue(painted(video, 0.5f, 0.5f, agent));
        remote("RTCCDRAW20004000");
        // The stroke runs from x 0.125 to 0.375 at y 0.25, so it passes through the point (0.25,
        // 0.25) checked below.
        remote("RTCCDRAW60004000");
        remote("RTCCDRAWFFFFFFFF");
        assertTrue(painted(video, 0.25f, 0.25f, agent));
        remote("RTCCDROPC000C000");
        // The dropped mark sits at 0xC000, 0xC000, that is (0.75, 0.75).
        assertTrue(painted(video, 0.75f, 0.75f, agent));

        remote("RTCCERASE");
        // A single erase removes both the stroke and the dropped mark.
        assertFalse(painted(video, 0.25f, 0.25f, agent));
        assertFalse(painted(video, 0.75f, 0.75f, agent));
    }

    @Test
    public void theCollimatorFramesTheDocumentWhoseOcrIsUploaded() throws Exception {
        asGuest();
        expect("RTCCSTARTEDCAMERA");
        final View video = view(R.id.universal_video_producer_wrapper);
        final int shade = ContextCompat.getColor(app, R.color.universal_collimator_background);
        remote("RTCCSTARTCOLLIMATOR");
        assertEquals(shade, render(video).getPixel(0, 0));

        // The attributes are stored with the OCR as sent. The reference is the call named in the
        // link.
        remote("RTCCOCR{\"agent\":\"12\"}");
        expect("RTCCOCRSUCCESS");
        final JsonObject ocr = cloud.stored("ocr").get(0);
        assertEquals("12", ocr.getAsJsonObject("attributes").get("agent").getAsString());
        assertEquals("call1Uid", ocr.get("reference").getAsString());
        assertTrue(ocr.get("bytes").getAsInt() > 0);

        remote("RTCCSTOPCOLLIMATOR");
        // Alpha 0: once stopped, the collimator leaves nothing over the corner.
        assertEquals(0, Color.alpha(render(video).getPixel(0, 0)));
    }

    @Test
    public void theRemoteSnapshotIsSharedAsAPictureTheRemotePartyDrawsOn() throws Exception {
        asGuest();
        expect("RTCCSTARTEDCAMERA");
        remote("RTCCSNAPSHOT");
        expect("RTCCSTARTEDPICTURE");
        // The peer gets the camera's picture (and the stand-in's peer sends it back to this screen).
        final MyScreenshareConsumerView shared = view(R.id.universal_screenshare_consumer_view);
        during(() -> shared.getBitmap() != null);
        // The centre pixel is expected to be Color.GRAY.
        assertEquals(Color.GRAY, shared.getBitmap().getPixel(shared.getBitmap().getWidth() / 2, shared.getBitmap().getHeight() / 2));

        // The remote party draws across the middle of the shared picture and drops a mark low on it (the share's
        // pointers, as the module hands them on); the portrait screen letterboxes the landscape picture.
        shared.onPointer(0.25f, 0.5f, 1);
        shared.onPointer(0.75f, 0.5f, 1);
        shared.onPointer(0.5f, 0.9f, 2);
        final int agent = ContextCompat.getColor(app, R.color.universal_colorRemoteDrawing);
        // The picture is scaled to the view's width, so its shown height is width × height / width
        // of the picture. A 1080-wide view with a 640x480 picture shows 810 px; on a 1920-tall
        // view the top is (1920 - 810) / 2 = 555.
        final float shown = (float) shared.getWidth() * shared.getBitmap().getHeight() / shared.getBitmap().getWidth();
        final float top = (shared.getHeight() - shown) / 2;
        // The bands above and below are equal, so the picture's middle is the view's middle, where
        // the stroke from 0.25 to 0.75 crosses.
        assertTrue(painted(shared, 0.5f, 0.5f, agent));
        // Picture y 0.9 maps to (555 + 0.9 × 810) / 1920 ≈ 0.67 of the view in the example above.
        assertTrue(painted(shared, 0.5f, (top + 0.9f * shown) / shared.getHeight(), agent));
    }

    /** The view as the screen shows it. */
    private static Bitmap render(View view) {
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether some pixel around that point of the view (given as fractions of its size) has the colour, at any opacity. */
    private static boolean painted(View view, float x, float y, int color) {
        final Bitmap shown = render(view);
        // Searches a 24 px square clipped to the bitmap, so a mark a few pixels off still counts.
        // Each channel may differ from the colour by up to 7.
        final int cx = (int) (x * shown.getWidth()), cy = (int) (y * shown.getHeight()), r = 12;
        for (int i = Math.max(0, cx - r); i < Math.min(shown.getWidth(), cx + r); i++) {
            for (int j = Math.max(0, cy - r); j < Math.min(shown.getHeight(), cy + r); j++) {
                final int pixel = shown.getPixel(i, j);
                if (Color.alpha(pixel) > 0 && Math.abs(Color.red(pixel) - Color.red(color)) < 8
                        && Math.abs(Color.green(pixel) - Color.green(color)) < 8 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 8) {
                    return true;
                }
            }
        }
        return false;
    }
}
