/*
 * Runs the in-call screen: it binds the local and remote video, screen-share and message views to
 * the call's modules, and keeps them in step with bus events, button clicks and actions the peer
 * sends inband. Almost every path ends in updateAll(), which works out each view's visibility and
 * producer or consumer binding from the call state plus keys kept in call.parameters().extras().
 * Those extras belong to the call rather than the activity, so share mode, URIs and player state
 * survive recreation. Views are bound when the activity comes to the foreground and released when
 * it goes to the background.
 */
package com.lanmezo.universal.internal.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.ThumbnailUtils;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.UniversalFileProvider;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.internal.event.LiveSightVideoProfileEvent;
import com.lanmezo.universal.internal.location.LocationDialog;
import com.lanmezo.universal.internal.location.LocationService;
import com.lanmezo.universal.internal.messaging.CenterItemDecoration;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.messaging.MessagesDialogFragment;
import com.lanmezo.universal.internal.messaging.MessagesOverlayAdapter;
import com.lanmezo.universal.internal.messaging.MessagesOverlayTouchHelper;
import com.lanmezo.universal.internal.messaging.Messaging;
import com.lanmezo.universal.internal.messaging.TouchThroughRecyclerView;
import com.lanmezo.universal.internal.messaging.UniversalMessageReceivedEvent;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.DataChannelParser;
import com.lanmezo.universal.internal.model.InbandPipe;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.model.SavePicture;
import com.lanmezo.universal.internal.proposition.Proposition;
import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;
import com.lanmezo.universal.internal.proposition.PropositionEvent;
import com.lanmezo.universal.internal.report.CaseReportClient;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.internal.util.CallParameters;
import com.lanmezo.universal.internal.util.DelayedStopShareRestartVideo;
import com.lanmezo.universal.internal.util.SystemUiHelper;
import com.lanmezo.universal.internal.util.Ui;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.internal.view.Flags;
import com.lanmezo.universal.internal.view.MyScreenshareConsumerView;
import com.lanmezo.universal.internal.view.MyScreenshareProducerImageView;
import com.lanmezo.universal.internal.view.MyScreenshareProducerWebView;
import com.lanmezo.universal.internal.view.MyVideoConsumerThumbnailContainer;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducer;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;
import com.lanmezo.universal.internal.view.SystemBarConfig;
import com.lanmezo.universal.internal.view.UvcPreview;
import com.lanmezo.universal.internal.view.UvcProducer;
import com.lanmezo.universal.internal.view.VideoPlayerBar;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.media.Media;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.media.SaveMediaTask;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;
import com.lanmezo.universal.util.Trace;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;

import java.io.File;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.ConferenceModule;
import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.Event;
import net.midanex.sdk.Participant;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.VideoConsumer;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.global.StatusEvent;
import net.midanex.sdk.internal.view.VideoConsumerView;

import org.json.JSONException;
import org.json.JSONObject;

import static com.lanmezo.universal.media.Metadata.Origin.CAMERA;
import static com.lanmezo.universal.media.Metadata.Origin.PHOTO;
import static com.lanmezo.universal.media.Metadata.Origin.PICTURE;
import static com.lanmezo.universal.media.Metadata.Origin.URL;
import static com.lanmezo.universal.media.Metadata.Origin.VIDEO;

public class CallActivity extends Activity implements LocationDialog.OnLocationDialogListener,
    MessagesOverlayAdapter.OnMessageClickListener, MessagesOverlayAdapter.OnMessageLongClickListener,
    MessagesOverlayAdapter.OnQuickActionListener, InbandPipe,
    PropositionDialogFragment.OnPropositionDialogListener, ChangeCameraSourceDialog.OnRequestCameraSourceListener,
    OverlayPermissionDialog.OnRequestOverlayPermissionListener, ShareDialog.OnShareDialogListener,
    SystemUiHelper.OnVisibilityChangeListener, CallButtonBar.Listener, MyVideoProducerCameraView.OnCameraCallback,
    MyVideoProducerPlayerView.OnPlayerCallback, VideoPlayerBar.VisibilityCallback, DeviceListener {

  /**
   * Start {@link CallActivity}.
   */
  public static void start(Context context) {
    context.startActivity(startIntent(context));
  }

  @NonNull
  public static Intent startIntent(Context context) {
    final Intent intent = new Intent(context, CallActivity.class);
    // NEW_TASK lets callers start the screen from a non-activity context such as a service;
    // SINGLE_TOP together with CLEAR_TOP brings an existing instance back to the top instead of
    // stacking a second call screen.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }

  /**
   * Keys into call.parameters().extras(), read again on every updateAll(). A stored VIDEO_URI
   * makes the player the video producer, and the SEEK and PAUSED entries are cleared whenever that
   * URI is removed or replaced. SCREENSHARE_MODE picks which screen-share producer is shown, with
   * its URL or image URI beside it.
   */
  public static final String PARAMETER_VIDEO_URI = "VIDEO_URI";
  public static final String PARAMETER_VIDEO_URI_SEEK = "VIDEO_URI_SEEK";
  public static final String PARAMETER_VIDEO_URI_PAUSED = "VIDEO_URI_PAUSED";
  public static final String PARAMETER_SCREENSHARE_MODE = "SCREENSHARE_MODE";
  public static final String PARAMETER_SCREENSHARE_URL = "SCREENSHARE_URL";
  public static final String PARAMETER_SCREENSHARE_URI = "SCREENSHARE_URI";
  /**
   * The key string differs from the constant's name. While this flag is set, updateVideoProducer()
   * treats video as not sending; onVideoEvent() removes it once the module reports that sending
   * stopped.
   */
  public static final String PARAMETER_VIDEO_STOP_PENDING = "RESTART_IGNORE_VIDEO_PRODUCER";
  /**
   * Set when video is stopped so that a picture can be shared; resumePendingScreenshareOrStop()
   * consumes it to have video restarted after the share ends.
   */
  public static final String PARAMETER_RESTART_VIDEO_AFTER_PICTURE = "RESTART_VIDEO_AFTER_PICTURE";

  /**
   * The content this device is screen-sharing, stored in extras under PARAMETER_SCREENSHARE_MODE.
   * The three IMAGE modes all use the image producer view and differ only in where the image came
   * from, which saveMedia() maps to a metadata origin.
   */
  public enum ScreenshareProducerMode {
    INVALID, IMAGE_GALLERY, IMAGE_CAMERA, IMAGE_SNAPSHOT, WEB, SCREEN;

    /**
     * Each helper accepts the null that getSerializable() returns when no mode is stored, and
     * returns false for it.
     */
    static boolean isImage(ScreenshareProducerMode screenshareProducerMode) {
      return (screenshareProducerMode == IMAGE_GALLERY) ||
          (screenshareProducerMode == IMAGE_CAMERA) ||
          (screenshareProducerMode == IMAGE_SNAPSHOT);
    }

    static boolean isWeb(ScreenshareProducerMode screenshareProducerMode) {
      return (screenshareProducerMode == WEB);
    }

    static boolean isScreen(ScreenshareProducerMode screenshareProducerMode) {
      return (screenshareProducerMode == SCREEN);
    }
  }

  /**
   * Container for whichever local producer view is active; updateVideoProducer() tells it which
   * one through setActiveProducer(), and pointer and drawing events aimed at the local video are
   * routed to it.
   */
  private MyVideoProducerWrapper videoProducerCameraWrapper;
  private MyVideoProducerCameraView videoProducerCameraView;
  private UvcPreview uvcPreview;
  private MyVideoProducerPlayerView videoProducerPlayerView;
  private MyVideoConsumerView videoConsumerView;
  private MyVideoConsumerThumbnailContainer videoConsumerThumbnailContainer;
  private MyScreenshareConsumerView screenshareConsumerView;
  private MyScreenshareProducerImageView screenshareProducerImageView;
  private MyScreenshareProducerWebView screenshareProducerWebView;

  private CallButtonBar callButtonBar;
  /**
   * A second bar built in remote mode; its clicks reach onCallButtonClickRemote(), and it is only
   * made visible for the HOST role.
   */
  private CallButtonBar callButtonBarRemote;
  private TouchThroughRecyclerView messagesOverlay;
  private MessagesOverlayAdapter messagesOverlayAdapter;
  private VideoPlayerBar videoPlayerBar;

  private TextView noMediaStreamView;

  private Configuration configuration;
  private Call.Parameters parameters;
  /**
   * The peer's state as kept by the configuration; when it is null, onCallButtonClickRemote()
   * returns at once and remote clicks are not reported.
   */
  private RemoteState remoteState;
  private DataChannelModule dc;
  private Call call;

  private Messaging messaging;
  private FrameLayout rootView;

  /**
   * Codes passed to startActivityForResult() and requestPermissions(); onActivityResult() and
   * onRequestPermissionsResult() dispatch on them, so each value must stay distinct.
   */
  public static final class RequestCodes {
    public static final int ENABLE_GPS = 100;
    public static final int GRANT_GPS = 101;
    public static final int SHARE_CAMERA_FILE = 201;
    public static final int SHARE_IMAGE_FILE = 202;
    public static final int SHARE_VIDEO_FILE = 203;
    public static final int MEDIA_PROJECTION = 300;
    public static final int OVERLAY_PERMISSION = 400;
    public static final int PLAY_SERVICES_ERROR = 500;
  }

  /**
   * When shouldFinish() holds, the activity finishes before any field is assigned, so the null
   * checks in onBackground(), releaseUi() and onDestroy() cover that path.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Rtcc rtcc = Rtcc.instance();
    call = rtcc.call().get();

    if (shouldFinish(call)) {
      finish();
    } else {
      // The volume keys then adjust the voice-call stream rather than the ringer or media volume.
      setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

      // FLAG_SECURE keeps the window out of screenshots and off non-secure displays; onResume()
      // applies or clears it again, so a change to the setting takes effect there.
      if (Universal.settings().secureScreen().get()) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }

      configuration = UniversalService.getConfiguration();
      parameters = call.parameters();
      remoteState = configuration.remoteState();
      dc = rtcc.dataChannel();
      messaging = Messaging.from(rtcc, call);

      Ui.enableJumpcutRotationAnimation(getWindow());
      createUi(savedInstanceState);
    }
  }

  /**
   * Order matters: systemUiHelper and SystemBarConfig are built before the floating video views,
   * because their configure() calls take both. The restore() calls reload player, image and web
   * state from call parameters or the saved bundle. The final reorder puts the video views into
   * the stacking order the call and configuration call for.
   */
  private void createUi(Bundle savedInstanceState) {

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.universal_activity_call);

    // dispatchTouchEvent() compares finger movement against this slop to tell a tap from a drag.
    dispatchTouchEventSlop = ViewConfiguration.get(this).getScaledTouchSlop();

    rootView = findViewById(android.R.id.content);
    noMediaStreamView = findViewById(R.id.universal_media_stream_disabled);
    videoPlayerBar = findViewById(R.id.universal_video_player_bar);

    systemUiHelper = new SystemUiHelper(this, Util.hasKitKat() ? 3 : 0, 0, this);

    SystemBarConfig systemBarConfig = new SystemBarConfig(this, Util.hasKitKat(), Util.hasKitKat());

    boolean onScreenDisplay = Universal.settings().onScreenDisplay().get();

    videoConsumerView = findViewById(R.id.universal_consumer_view);
    videoConsumerView.configure(dc, systemUiHelper, systemBarConfig, configuration, videoPlayerBar, remoteState);
    videoConsumerView.setDebugEnabled(onScreenDisplay);
    videoConsumerView.setFilterBitmap(true);

    videoConsumerThumbnailContainer = findViewById(R.id.universal_video_consumer_thumbnail_container);
    // Only a conference configures the thumbnail container, and updateVideoConsumers() only drives
    // it in that case.
    if (call.isConference()) {
      videoConsumerThumbnailContainer.configure(systemUiHelper, systemBarConfig, videoPlayerBar, configuration);
    }

    videoProducerCameraView = findViewById(R.id.universal_video_producer_camera);
    videoProducerCameraView.setOnCameraCallback(this);
    videoProducerCameraView.setDebugEnabled(onScreenDisplay);

    uvcPreview = findViewById(R.id.universal_video_producer_uvc);
    // The UVC producer is held by UniversalService and outlives this activity; it is reattached to
    // the new preview here, and its camera callbacks are pointed at this instance.
    UvcProducer uvcProducer = UniversalService.getUvcProducer();
    if (uvcProducer != null) {
      uvcPreview.restore(uvcProducer);
      uvcProducer.setOnCameraCallback(this);
    }

    videoProducerPlayerView = findViewById(R.id.universal_video_producer_player);
    videoProducerPlayerView.setOnPlayerCallback(this);
    videoProducerPlayerView.setDebugEnabled(onScreenDisplay);
    videoProducerPlayerView.restore(parameters);
    videoProducerPlayerView.setVideoPlayerBar(videoPlayerBar);
    videoPlayerBar.setCallback(this);

    videoProducerCameraWrapper = findViewById(R.id.universal_video_producer_wrapper);
    videoProducerCameraWrapper.configure(call, dc, systemUiHelper, systemBarConfig, configuration, videoPlayerBar);

    screenshareConsumerView = findViewById(R.id.universal_screenshare_consumer_view);
    screenshareConsumerView.setDebugEnabled(onScreenDisplay);
    screenshareConsumerView.setFilterBitmap(true);

    screenshareProducerImageView = findViewById(R.id.universal_screenshare_producer_imageview);
    screenshareProducerImageView.configure(configuration);
    screenshareProducerImageView.setDebugEnabled(onScreenDisplay);
    screenshareProducerImageView.restore(parameters);

    screenshareProducerWebView = findViewById(R.id.universal_screenshare_producer_webview);
    screenshareProducerWebView.configure(configuration);
    screenshareProducerWebView.setProgressBar(findViewById(R.id.universal_screenshare_producer_webview_progress));
    screenshareProducerWebView.setDebugEnabled(onScreenDisplay);
    // The web view is restored twice, first from the saved bundle and then from the call
    // parameters.
    screenshareProducerWebView.restore(savedInstanceState);
    screenshareProducerWebView.restore(parameters);

    callButtonBar = findViewById(R.id.universal_call_local_bar);
    callButtonBar.build(configuration, false);
    callButtonBar.setOnCallButtonClickListener(this);

    callButtonBarRemote = findViewById(R.id.universal_call_bar_remote);
    callButtonBarRemote.build(configuration, true);
    callButtonBarRemote.setOnCallButtonClickListener(this);

    // Only a HOST gets the remote bar shown; for other roles its visibility is left as the layout
    // sets it.
    if (configuration.role() == Input.Role.HOST) {
      callButtonBarRemote.setVisibility(View.VISIBLE);
    }

    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    // With stackFromEnd the list fills from the bottom, so the newest messages sit at the bottom
    // of the overlay.
    linearLayoutManager.setStackFromEnd(true);
    messagesOverlayAdapter = new MessagesOverlayAdapter(configuration);
    messagesOverlayAdapter.setOnQuickActionListener(this);
    messagesOverlayAdapter.setOnMessageClickListener(this);
    messagesOverlayAdapter.setOnMessageLongClickListener(this);
    messagesOverlay = findViewById(R.id.universal_overlay_messages);
    messagesOverlay.setLayoutManager(linearLayoutManager);
    messagesOverlay.setAdapter(messagesOverlayAdapter);
    messagesOverlay.addItemDecoration(new CenterItemDecoration());

    MessagesOverlayTouchHelper.attachToRecyclerView(messagesOverlay, messagesOverlayAdapter);
    ViewUtils.addPaddingTakenByFitSystemWindows(findViewById(R.id.universal_fitSystemWindows), messagesOverlay);

    updateCallButtonBar();

    ViewOrder.reorderIfNeeded(call, configuration, rootView, videoConsumerView, videoConsumerThumbnailContainer, videoProducerCameraWrapper);
  }

  /**
   * Pressing menu, enter, tab or the D-pad centre, left or right key shows the controls and
   * restarts their auto-hide. The event is still passed to super, so focused views receive it too.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_TAB:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT: {
          showAndHideSystemUi();
          break;
        }
      }
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Web view state goes into the bundle, but player state goes into the call parameters, which
   * createUi() reads back through restore(parameters) even when no bundle is delivered.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    screenshareProducerWebView.saveState(outState);
    videoProducerPlayerView.saveState(parameters);
  }

  /**
   * Two checks, in order. With no live call at all, the activity finishes. If a live call exists
   * but this instance still holds an older, ended one, recreate() rebuilds the activity so that
   * onCreate() picks up the current call. The bus, USB device and inband registrations that follow
   * are each undone in onStop().
   */
  @Override protected void onStart() {

    super.onStart();

    if (shouldFinish(Rtcc.instance().call().get())) {
      Trace.w("CallActivity started while no active call, finish()");
      finish();
      return;
    }

    if (shouldFinish(call)) {
      Trace.w("CallActivity started with stalled call reference, recreate()");
      recreate();
      return;
    }

    Rtcc.instance().bus().register(this);
    DeviceManager.instance(this).addDeviceListener(this);

    UniversalService.registerInbandPipe(this);

    // Hides the floating call overlay that onStop() may have shown while this screen was in the
    // background.
    CallOverlay.hide(this);

    UniversalNotification.OVERLAY_PERMISSION_REQUIRED.cancel(this);

    // From API 24 the UI is bound here and released in onStop(), because a paused activity can
    // stay visible in multi-window mode; on older levels onResume() and onPause() do this.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      onForeground();
    }

    // Clears any annotations left on the received video and tells the peer to do the same.
    if (call.video().isReceiving()) {
      erase(true);
    }

    Util.requestUsbCameraIfNeeded(this);

    messagesOverlayAdapter.refresh(messaging.get());
    // The overlay is shown only when the adapter holds messages, so an empty overlay takes no
    // space.
    messagesOverlay.setVisibility(messagesOverlayAdapter.isEmpty() ? View.GONE : View.VISIBLE);
  }

  @Override protected void onResume() {
    super.onResume();

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      onForeground();
    }

    if (Universal.settings().secureScreen().get()) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    // Each pending request is removed before it is acted on, so a later onResume() does not repeat
    // it. A pending proposition is not removed; handleProposition() only shows it while it is in
    // the CREATED state.
    if (CallParameters.isPendingLocationRequest(call)) {
      CallParameters.removePendingLocationRequest(call);
      LocationDialog.show(getFragmentManager());
    }

    if (CallParameters.isPendingScreencastRequest(call)) {
      CallParameters.removePendingScreencastRequest(call);
      startScreencast();
    }

    if (CallParameters.isPendingProposition(call)) {
      handleProposition(CallParameters.getPendingProposition(call));
    }

    if (Rtcc.instance().status() == Rtcc.Status.NETWORK_LOST) {
      NetworkLostDialog.show(getFragmentManager());
    }
  }

  /**
   * The call may have ended while the screen was away, so shouldFinish() is checked again before
   * any view is bound.
   */
  private void onForeground() {
    if (shouldFinish(call)) {
      finish();
    } else {
      prepareUi();
    }
  }

  private void prepareUi() {
    showAndHideSystemUi();
    updateAll();
  }

  /**
   * The views are reordered first, then producers and consumers are rebound; the button bar and
   * the no-media label come last because both read the state the earlier steps settle.
   */
  private void updateAll() {
    ViewOrder.reorderIfNeeded(call, configuration, rootView, videoConsumerView, videoConsumerThumbnailContainer, videoProducerCameraWrapper);
    updateVideoProducer();
    updateVideoConsumers();
    updateScreenshareConsumer();
    updateScreenshareProducer();
    updateCallButtonBar();
    updateLabels();
  }

  /**
   * Acts only when the visibility actually changes. Showing starts the label at alpha 0 and fades
   * it in after a 1000 ms delay, while hiding is immediate.
   */
  private void updateLabels() {
    final boolean shouldBeVisible = noMediaStream();
    final int visibility = shouldBeVisible ? View.VISIBLE : View.GONE;
    if (visibility != noMediaStreamView.getVisibility()) {
      if (shouldBeVisible) {
        noMediaStreamView.setAlpha(0f);
        noMediaStreamView.setVisibility(visibility);
        noMediaStreamView.animate().alpha(1).setStartDelay(1000L).start();
      } else {
        noMediaStreamView.setVisibility(visibility);
      }
    }
  }

  private void updateCallButtonBar() {
    callButtonBar.update(call);
    callButtonBarRemote.update(call);
  }

  /**
   * Chooses at most one local producer: a stored VIDEO_URI selects the player, otherwise an
   * attached USB device with permission selects UVC, and otherwise, with no device at all, the
   * built-in camera. Example: with no URI and a device attached but not yet permitted, isCamera
   * and isUvc are both false, so no producer view is shown while the wrapper still follows
   * isSending.
   */
  private void updateVideoProducer() {
    Bundle extras = parameters.extras();
    // While the stop-pending flag is set, video counts as not sending even if the module still
    // reports sending.
    boolean dropStartProducer = extras.getBoolean(PARAMETER_VIDEO_STOP_PENDING, false);
    VideoModule video = call.video();
    boolean isSending = video.isSending() && !dropStartProducer;
    Uri uri = extras.getParcelable(PARAMETER_VIDEO_URI);
    Device device = DeviceManager.instance(this).getDevice();
    boolean hasDevice = device != null;
    boolean hasDevicePermission = hasDevice && device.hasPermission();
    boolean isCamera = (uri == null) && !hasDevice;
    boolean isUvc = (uri == null) && hasDevicePermission;
    boolean isPlayer = (uri != null);

    // With nothing to send, the module's current producer is released before every producer view
    // is hidden below.
    if (!isSending) {
      video.releaseProducer();
    }

    videoProducerCameraView.setVisibility((isSending && isCamera) ? View.VISIBLE : View.GONE);
    if (isCamera && isSending) {
      videoProducerCameraWrapper.setActiveProducer(videoProducerCameraView);
      video.producer(videoProducerCameraView);
    }

    uvcPreview.setVisibility((isSending && isUvc) ? View.VISIBLE : View.GONE);
    if (isUvc && isSending) {
      UvcProducer uvcProducer = UniversalService.getUvcProducer();
      if (uvcProducer != null) {
        uvcPreview.restore(uvcProducer);
        uvcProducer.setOnCameraCallback(this);
      }
      videoProducerCameraWrapper.setActiveProducer(uvcProducer);
      video.producer(uvcProducer);
      uvcPreview.trigger();
    }

    videoProducerPlayerView.setVisibility((isSending && isPlayer) ? View.VISIBLE : View.GONE);
    if (isPlayer && isSending) {
      videoProducerCameraWrapper.setActiveProducer(videoProducerPlayerView);
      video.producer(videoProducerPlayerView);
    }

    videoProducerCameraWrapper.setVisibility(isSending ? View.VISIBLE : View.GONE);
    videoProducerCameraWrapper.updatePosition();
  }

  /**
   * Example: in a conference with 3 participants where the main consumer cannot become a
   * thumbnail, the large view shows participants()[0] and 2 participants go to thumbnails; when it
   * can, the large view is hidden and all 3 are thumbnails. With no participants the thumbnail
   * count is -1, so nothing is shown. In a one-to-one call the large view shows call.participant()
   * whenever video is received.
   */
  private void updateVideoConsumers() {
    ConferenceModule conference = call.conference();
    boolean isConference = call.isConference();
    boolean isReceiving = call.video().isReceiving();
    Participant[] consumers = conference.participants();
    int consumersLength = consumers.length;

    boolean shouldVideoConsumerGoThumbnail = Util.canMainVideoConsumerGoThumbnail(call, configuration);
    int thumbnailConsumersLength = shouldVideoConsumerGoThumbnail ? consumersLength : consumersLength - 1;

    boolean showLargeViewer = isReceiving && ((isConference && !shouldVideoConsumerGoThumbnail && consumersLength > 0) || !isConference);
    videoConsumerView.setVisibility(showLargeViewer ? View.VISIBLE : View.GONE);

    if (showLargeViewer) {
      if (isConference) {
        if (consumers.length > 0) {
          consumers[0].videoConsumer(videoConsumerView);
        }
      } else {
        Participant participant = call.participant();
        if (participant != null) {
          participant.videoConsumer(videoConsumerView);
        }
      }
    }

    // The position is updated even while the view is hidden, so it is already in place when it
    // next appears.
    videoConsumerView.updatePosition();

    if (isConference) {
      boolean showSmallViewer = (thumbnailConsumersLength > 0) && call.video().isReceiving();
      videoConsumerThumbnailContainer.setVisibility(showSmallViewer ? View.VISIBLE : View.GONE);
      videoConsumerThumbnailContainer.updateConsumers(consumers, shouldVideoConsumerGoThumbnail);
      videoConsumerThumbnailContainer.updatePosition();
    }
  }

  private void updateScreenshareConsumer() {
    boolean isReceiving = call.screenshare().isReceiving();
    screenshareConsumerView.setVisibility(isReceiving ? View.VISIBLE : View.GONE);
    if (isReceiving) {
      call.screenshare().consumer(screenshareConsumerView);
    }
  }

  /**
   * Shows the web or image producer that matches the stored mode while sending and hands it to the
   * module. SCREEN mode has no view here, because its producer is the ScreenCastOverlay set up in
   * startScreencast(int, Intent).
   */
  private void updateScreenshareProducer() {
    ScreenshareModule screenshare = call.screenshare();
    boolean isSending = screenshare.isSending();
    ScreenshareProducerMode mode = (ScreenshareProducerMode) parameters.extras().getSerializable(PARAMETER_SCREENSHARE_MODE);
    boolean isWeb = ScreenshareProducerMode.isWeb(mode);
    boolean isImage = ScreenshareProducerMode.isImage(mode);
    boolean isScreen = ScreenshareProducerMode.isScreen(mode);

    screenshareProducerWebView.setVisibility(isSending && isWeb ? View.VISIBLE : View.GONE);
    if (isWeb && isSending) {
      screenshare.producer(screenshareProducerWebView);
    }

    screenshareProducerImageView.setVisibility(isSending && isImage ? View.VISIBLE : View.GONE);
    if (isImage && isSending) {
      screenshare.producer(screenshareProducerImageView);
    }

    if (isScreen && isSending) {
      ScreenshareProducer screenshareProducer = screenshare.producer();
      if (! (screenshareProducer instanceof ScreenCastOverlay)) {
      }
    }
  }

  @Override protected void onPause() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      onBackground();
    }
    super.onPause();
  }

  /**
   * Unregisters everything onStart() registered. The call overlay is shown only when the activity
   * is really leaving, not changing configuration or finishing, the screen is on, and both the
   * service and the call are active. On API 24 and later this runs before releaseUi(), and
   * releaseParticipantUi() then leaves the overlay's consumer view bound.
   */
  @Override protected void onStop() {

    // Drops queued show and hide runnables so they do not act on a stopped screen.
    if (systemUiHelper != null) {
      systemUiHelper.removeQueuedRunnables();
    }

    UniversalService.unregisterInbandPipe(this);

    Rtcc.instance().bus().unregister(this);
    DeviceManager.instance(this).removeDeviceListener(this);

    Rtcc.Status status = Rtcc.instance().status();
    Universal.Status universalStatus = Universal.status();

    boolean screenOn = Util.isScreenOn(this);
    // NETWORK_LOST counts as well as CONNECTED, so the overlay also appears while the connection
    // is being recovered.
    if (!isChangingConfigurations() && screenOn && (universalStatus == Universal.Status.ACTIVE)
        && ((status == Rtcc.Status.CONNECTED) || (status == Rtcc.Status.NETWORK_LOST)) && (call != null)
        && (call.status() == Call.Status.ACTIVE) && (!isFinishing())) {
      CallOverlay.show(this);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      onBackground();
    }

    super.onStop();
  }

  private void onBackground() {
    if (messagesOverlayAdapter != null) {
      messagesOverlayAdapter.clearUnreadTimeout();
    }
    releaseUi();
  }

  /**
   * Unbinds this activity's views from the call so they stop rendering in the background. A
   * ScreenCastOverlay screen-share producer and a UvcProducer video producer are left in place:
   * the overlay was loaded with the module, and the UVC producer is held by UniversalService and
   * reattached in createUi() and updateVideoProducer().
   */
  private void releaseUi() {

    if (call != null) {

      ScreenshareModule screenshare = call.screenshare();

      screenshare.releaseConsumer();
      ScreenshareProducer screenshareProducer = screenshare.producer();
      if (!(screenshareProducer instanceof ScreenCastOverlay)) {
        screenshare.releaseProducer();
      }

      if (call.isConference()) {
        Participant[] participants = call.conference().participants();
        for (Participant participant : participants) {
          releaseParticipantUi(participant);
        }
      } else {
        Participant participant = call.participant();
        releaseParticipantUi(participant);
      }
    }

    if (call != null) {
      VideoModule video = call.video();
      VideoProducer videoProducer = video.producer();
      if (!(videoProducer instanceof UvcProducer)) {
        video.releaseProducer();
      }
    }
  }

  private void releaseParticipantUi(@Nullable Participant participant) {
    if (participant != null) {
      VideoConsumer videoConsumer = participant.videoConsumer();
      // Keep the consumer view used by the call overlay
      boolean isNotVideoConsumerView = !(videoConsumer instanceof VideoConsumerView);
      // A consumer that is not a VideoConsumerView is always released; a VideoConsumerView is kept
      // only when its id is the overlay's consumer id.
      boolean isOverlay = !isNotVideoConsumerView
          && (((VideoConsumerView) videoConsumer).getId() == R.id.universal_overlay_video_consumer);
      if (isNotVideoConsumerView || !isOverlay) {
        participant.releaseVideoConsumer();
      }
    }
  }

  /**
   * Removing the helper's queued runnables and nulling it stops delayed show or hide work from
   * reaching a destroyed activity.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    if (systemUiHelper != null) {
      systemUiHelper.removeQueuedRunnables();
      systemUiHelper = null;
    }
  }

  /**
   * super is never called, so Back does not leave the call screen. It is forwarded to the web page
   * only while that page is the active screen-share producer, and it always re-shows the controls.
   */
  @Override public void onBackPressed() {
    ScreenshareModule screenshare = call.screenshare();
    ScreenshareProducer screenshareProducer = screenshare.producer();
    if (screenshare.isSending() && screenshareProducer instanceof MyScreenshareProducerWebView) {
      ((MyScreenshareProducerWebView) screenshareProducer).onBackPressed();
    }
    showAndHideSystemUi();
  }

  /**
   * MENU is consumed here and shows the controls; every other key goes to the default handling.
   */
  @Override public boolean onKeyUp(int keyCode, KeyEvent event) {

    boolean handled;
    switch (keyCode) {
      case KeyEvent.KEYCODE_MENU:
        showAndHideSystemUi();
        handled = true;
        break;
      default:
        handled = super.onKeyUp(keyCode, event);
        break;
    }
    return handled;
  }

  /**
   * State for the tap detection in dispatchTouchEvent(): the raw down position, the system touch
   * slop, a rect and location array reused on every ViewUtils.isHit() call, and a flag that, once
   * set, keeps the current gesture from toggling the UI until it ends.
   */
  @SuppressWarnings("FieldCanBeLocal")
  private float dispatchTouchEventInitialX;
  private float dispatchTouchEventInitialY;
  private int dispatchTouchEventSlop;
  private final Rect dispatchTouchEventRect = new Rect();
  private final int[] dispatchTouchEventLocation = new int[2];
  private boolean dispatchTouchEventIgnore = false;

  /**
   * Finds taps on empty call area and toggles the controls, without consuming anything, since
   * super always gets the event. A gesture is ignored as soon as it outlasts the tap timeout or
   * touches a control. On UP or CANCEL, a gesture that is not ignored, is shorter than the tap
   * timeout and moved less than the slop toggles the UI. Example: slop 24 px, down at (100,100),
   * up at (110,118): max(10,18)=18 < 24, so it toggles.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent ev) {
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        dispatchTouchEventInitialX = ev.getRawX();
        dispatchTouchEventInitialY = ev.getRawY();
      // There is no break above, so the down event also runs the timeout and hit checks, and a tap
      // that starts on a control is ignored from the start.
      case MotionEvent.ACTION_MOVE:
        if (!dispatchTouchEventIgnore) {
          if ((ev.getEventTime() - ev.getDownTime()) > ViewConfiguration.getTapTimeout()) {
            dispatchTouchEventIgnore = true;
          } else {
            int rawX = (int) ev.getRawX();
            int rawY = (int) ev.getRawY();
            // Touches on the controls, or on the shared web page outside the floating videos, don't toggle the UI
            boolean hit = ViewUtils.isHit(callButtonBar, rawX, rawY, dispatchTouchEventRect, dispatchTouchEventLocation) ||
                       ViewUtils.isHit(callButtonBarRemote, rawX, rawY, dispatchTouchEventRect, dispatchTouchEventLocation) ||
                       ViewUtils.isHit(videoPlayerBar, rawX, rawY, dispatchTouchEventRect, dispatchTouchEventLocation) ||
                       messagesOverlay.isHit(ev) ||
                  (ViewUtils.isHit(screenshareProducerWebView, rawX, rawY, dispatchTouchEventRect, dispatchTouchEventLocation) &&
                      !ViewUtils.isHit(videoProducerCameraWrapper, rawX, rawY, dispatchTouchEventRect, dispatchTouchEventLocation) &&
                      !ViewUtils.isHit(videoConsumerView, rawX, rawY, dispatchTouchEventRect, dispatchTouchEventLocation) &&
                      !ViewUtils.isHit(videoConsumerThumbnailContainer, rawX, rawY, dispatchTouchEventRect, dispatchTouchEventLocation)
                  );
            if (hit) {
              dispatchTouchEventIgnore = true;
            }
          }
        }
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        if (!dispatchTouchEventIgnore) {
          if ((ev.getEventTime() - ev.getDownTime()) < ViewConfiguration.getTapTimeout()) {
            // Raw screen coordinates are compared, so moving views under the finger do not change
            // the measured distance.
            float diffX = Math.abs(dispatchTouchEventInitialX - ev.getRawX());
            float diffY = Math.abs(dispatchTouchEventInitialY - ev.getRawY());
            float diffMax = Math.max(diffX, diffY);
            if (diffMax < dispatchTouchEventSlop) {
              toggleSystemUi();
            }
          }
        }
        // Cleared at the end of every gesture, so the next ACTION_DOWN starts fresh.
        dispatchTouchEventIgnore = false;
        break;
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * Created in createUi() and nulled in onDestroy(); it reports show and hide through
   * onVisibilityChange().
   */
  private SystemUiHelper systemUiHelper;

  /**
   * Follows the helper's show and hide: the local bar, the player bar and, for a HOST, the remote
   * bar go with it, and the floating video containers then adjust to the new visibility. Showing
   * also restarts the auto-hide timer.
   */
  @Override public void onVisibilityChange(boolean visible) {
    if (visible) {
      showAndHideSystemUi();
      callButtonBar.show();
      videoProducerPlayerView.showBar();
    } else {
      callButtonBar.hide();
      videoProducerPlayerView.hideBar();
    }
    if (configuration.role() == Input.Role.HOST) {
      if (visible) {
        callButtonBarRemote.show();
      } else {
        callButtonBarRemote.hide();
      }
    }
    updateFloatingContainers();
  }

  /**
   * Shows the controls and schedules a hide after the configured timeout. While noMediaStream() is
   * true, no hide is scheduled, so the controls stay until they are toggled.
   */
  private void showAndHideSystemUi() {
    systemUiHelper.show();
    if (!noMediaStream()) {
      systemUiHelper.delayHide(getResources().getInteger(R.integer.universal_call_button_bar_timeout_millis));
    }
  }

  private void toggleSystemUi() {
    if (systemUiHelper.isShowing()) {
      systemUiHelper.hide();
    } else {
      showAndHideSystemUi();
    }
  }

  private void updateFloatingContainers() {
    videoConsumerView.onVisibilityChange();
    videoConsumerThumbnailContainer.onVisibilityChange();
    videoProducerCameraWrapper.onVisibilityChange();
  }

  /**
   * Triggered when a button is clicked.
   * @param button The clicked button.
   */
  @Override public void onCallButtonClick(@NonNull CallButtonImageView.Type button, boolean remote) {

    Trace.i(String.format("onCallButtonClick(%s)", button.name()));

    // Any click re-shows the controls and restarts their timeout.
    showAndHideSystemUi();

    // Without a call, only HANGUP has an effect, and it stops the service.
    if (call == null) {
      if ((button == CallButtonImageView.Type.HANGUP)) {
        UniversalService.stop();
      }
    } else {

      // A remote button does nothing without the remote state, so nothing is reported either.
      if (!remote || remoteState != null) {
        CaseReportClient.onUserAction(configuration, button, remote, call, remoteState);
      }

      if (remote) {
        onCallButtonClickRemote(button);
      } else {
        onCallButtonClickLocal(button);
      }
      // Refreshes both bars so the clicked button reflects the new state.
      updateCallButtonBar();
    }
  }

  /**
   * Each button switches its feature based on the current state, so one button both starts and
   * stops it.
   */
  private void onCallButtonClickLocal(CallButtonImageView.Type button) {
    switch (button) {

      case MICRO: {
        AudioModule audio = call.audio();
        audio.muteRecorder(!audio.isRecorderMuted());
        break;
      }
      case VIDEO: {
        startStopCamera(!call.video().isSending());
        break;
      }
      case VIDEO_SOURCE: {
        switchCameraSource();
        break;
      }
      case AUDIO_SOURCE: {
        AudioModule audio = call.audio();
        // Moves to the route that follows the current one, so repeated clicks cycle through the
        // audio routes.
        audio.route(audio.route().next());
        break;
      }
      case VIDEO_PAUSE_RESUME: {
        VideoModule video = call.video();
        if (video.isSending()) {
          VideoProducer videoProducer = video.producer();
          if (videoProducer instanceof MyVideoProducer) {
            // Passes the inverse of the producer's paused state, so a paused producer resumes and
            // a running one pauses.
            startStopHold(!((MyVideoProducer) videoProducer).isPaused());
          }
        }
        break;
      }
      case SHARE_MEDIA: {
        // Checked in order: an image or web share in progress is stopped first, then a playing
        // video; only when neither is running does the share dialog open.
        if (call.screenshare().isSending()) {
          stopPicture();
        } else if (call.video().producer() instanceof MyVideoProducerPlayerView) {
          stopPlayer();
        } else {
          promptShare();
        }
        break;
      }
      case SHARE_PHOTO: {
        onRequestPhoto();
        break;
      }
      case FLASH: {
        VideoModule video = call.video();
        if (video.isSending()) {
          VideoProducer videoProducer = video.producer();
          if (videoProducer instanceof MyVideoProducerCameraView) {
            MyVideoProducerCameraView videoProducerCameraView = (MyVideoProducerCameraView) videoProducer;
            if (videoProducerCameraView.isFlashAvailable()) {
              startStopLight(!videoProducerCameraView.isFlashEnabled());
            }
          }
        }
        break;
      }
      case ERASE: {
        erase(true);
        break;
      }
      case HANGUP: {
        promptHangup();
        break;
      }
      case SHARE_STOP: {
        stopGlobalShare();
        break;
      }
      case SNAPSHOT: {
        snapshot();
        break;
      }
      case RECORDING_PAUSE_RESUME: {
        RecordingModule recording = call.conference().recording();
        // A recording that has not started goes through resume() as well, so the same button
        // starts it.
        if (recording.isPaused() || !recording.isStarted()) {
          recording.resume();
        } else {
          recording.pause();
        }
        break;
      }
      case SCREENCAST: {
        if (call.screenshare().producer() instanceof ScreenCastOverlay) {
          stopScreencast();
        } else {
          startScreencast();
        }
        break;
      }
      case MESSAGES: {
        messagesOverlayAdapter.onMessagesRead();
        MessagesDialogFragment.show(getFragmentManager());
        break;
      }
    }
  }

  /**
   * Each remote button sends the action that flips the peer's state as recorded in remoteState;
   * ERASE and SAVE_MEDIA act on this device. A click made while a screen-share is received mostly
   * sends STOP_PICTURE instead.
   */
  private void onCallButtonClickRemote(CallButtonImageView.Type button) {
    if (remoteState == null) {
      return;
    }
    switch (button) {
      case MICRO: {
    	if (remoteState.isMuted()) {
    	  DataChannelAction.STOP_MUTE.send();
        } else {
    	  DataChannelAction.START_MUTE.send();
        }
        break;
      }
      case VIDEO: {
        if (remoteState.isCameraEnabled()) {
          DataChannelAction.STOP_CAMERA.send();
        } else {
          DataChannelAction.START_CAMERA.send();
        }
        break;
      }
      case VIDEO_SOURCE: {
        if (remoteState.isCameraEnabled()) {
          if (remoteState.cameraSource() == VideoModule.CameraSource.FRONT) {
            DataChannelAction.SET_CAMERA_REAR.send();
          } else {
            DataChannelAction.SET_CAMERA_FRONT.send();
          }
        }
        break;
      }
      case VIDEO_PAUSE_RESUME: {
        if (remoteState.isCameraPaused()) {
          DataChannelAction.STOP_HOLD.send();
        } else {
          DataChannelAction.START_HOLD.send();
        }
        break;
      }
      case SHARE_MEDIA: {
        if (call.screenshare().isReceiving()) {
          DataChannelAction.STOP_PICTURE.send();
        } else if (remoteState.isPlayerEnabled()) {
          DataChannelAction.STOP_PLAYER.send();
        } else {
          DataChannelAction.START_PICTURE.send();
        }
        break;
      }
      case FLASH: {
        if (remoteState.isFlashEnabled()) {
          DataChannelAction.STOP_LIGHT.send();
        } else {
          DataChannelAction.START_LIGHT.send();
        }
        break;
      }
      case ERASE: {
        erase(true);
        break;
      }
      case SHARE_STOP: {
        DataChannelAction.STOP_PICTURE.send();
        break;
      }
      case SNAPSHOT: {
        if (call.screenshare().isReceiving()) {
          DataChannelAction.STOP_PICTURE.send();
        } else {
          DataChannelAction.SNAPSHOT.send();
          remoteState.prepareForSnapshot();
        }
        break;
      }
      case SCREENCAST: {
        // Stopping is sent only when a screen-share is being received and remoteState says it is
        // the peer's screen; otherwise a start request is sent.
        if (call.screenshare().isReceiving() && remoteState.isSharingScreen()) {
          DataChannelAction.STOP_SCREENCAST.send();
        } else {
          DataChannelAction.START_SCREENCAST.send();
        }
        break;
      }
      case SHARE_PHOTO: {
        if (call.screenshare().isReceiving()) {
          DataChannelAction.STOP_PICTURE.send();
        } else {
          DataChannelAction.SELECT_PHOTO.send();
        }
        break;
      }
      case SHARE_PICTURE: {
        if (call.screenshare().isReceiving()) {
          DataChannelAction.STOP_PICTURE.send();
        } else {
          DataChannelAction.SELECT_PICTURE.send();
        }
        break;
      }
      case GEOLOCATION: {
        DataChannelAction.START_LOCATION.send();
        break;
      }
      case SAVE_MEDIA: {
        saveMedia();
        break;
      }
    }
  }

  /**
   * Saves what is on screen for a HOST whose configuration has save-picture settings, a case id
   * and a usecase; if any of these is missing it returns without doing anything. Sources are tried
   * in order: own screen-share, received screen-share, own video, received video. The first one
   * active supplies the snapshot and its origin.
   */
  private void saveMedia() {

    if (configuration.role() != Input.Role.HOST) {
      return;
    }

    SavePicture savePicture = configuration.savePicture();
    if (savePicture == null) {
      return;
    }

    String caseId = configuration.caseId();
    if (TextUtils.isEmpty(caseId)) {
      return;
    }

    Reference.Usecase usecase = configuration.usecase();
    if (usecase == null) {
      return;
    }

    Bitmap snapshot = null;
    boolean remote = false;
    Metadata.Origin origin = Metadata.Origin.UNKNOWN;
    ScreenshareModule screenshare = call.screenshare();
    ScreenshareProducer screenshareProducer = screenshare.producer();
    VideoModule video = call.video();
    VideoProducer videoProducer = video.producer();

    VideoModule.CameraSource cameraSource = videoProducer instanceof MyVideoProducerCameraView ?
            ((MyVideoProducerCameraView) videoProducer).getSource() : null;
    // A player, or a camera facing back, counts as back-facing, meaning the local video shows the
    // scene rather than the local user.
    boolean videoProducerBackFacing =
      (videoProducer instanceof MyVideoProducerPlayerView)
      || ((videoProducer instanceof MyVideoProducerCameraView) && (cameraSource != null) && cameraSource.isBack());

    // Example: sending and receiving with the front camera gives videoReceiving true and
    // videoSending false, so the peer's video is saved; with the back camera the flags swap and
    // the local video is saved.
    boolean videoReceiving = video.isReceiving() && ((!video.isSending() || !videoProducerBackFacing));
    boolean videoSending = video.isSending() && ((!video.isReceiving() || videoProducerBackFacing));

    if (screenshare.isSending()) {

      if (screenshareProducer instanceof MyScreenshareProducerImageView) {
        snapshot = ((MyScreenshareProducerImageView) screenshareProducer).snapshot();

        ScreenshareProducerMode mode = (ScreenshareProducerMode) parameters.extras().getSerializable(PARAMETER_SCREENSHARE_MODE);
        // With no stored mode, the switch runs on INVALID and falls to the default PICTURE origin.
        switch (mode != null ? mode : ScreenshareProducerMode.INVALID) {

          case IMAGE_CAMERA: origin = PHOTO; break;
          case IMAGE_SNAPSHOT: origin = PHOTO; break;
          case IMAGE_GALLERY: origin = PICTURE; break;
          default: origin = PICTURE; break;
        }
      } else if (screenshareProducer instanceof MyScreenshareProducerWebView) {
        snapshot = ((MyScreenshareProducerWebView) screenshareProducer).snapshot();
        origin = URL;
      } else {
        Trace.w("Unsupported Screenshare producer for saveMedia: " + screenshareProducer);
        return;
      }

    } else if (screenshare.isReceiving()) {

      snapshot = screenshareConsumerView.snapshot();
      remote = true;
      // The origin of a received share comes from remoteState, with PHOTO as the fallback when no
      // sharing flag is set.
      if (remoteState.isSharingUrl()) {
        origin = URL;
      } else if (remoteState.isSharingPicture()) {
        origin = PICTURE;
      } else if (remoteState.isSharingPhoto()) {
        origin = PHOTO;
      } else {
        origin = PHOTO;
      }

    } else if (videoSending) {

      if (videoProducer instanceof MyVideoProducerPlayerView) {
        snapshot = ((MyVideoProducerPlayerView) videoProducer).snapshot();
        origin = VIDEO;
      } else if (videoProducer instanceof MyVideoProducerCameraView) {
        snapshot = ((MyVideoProducerCameraView) videoProducer).snapshot();
        origin = CAMERA;
      } else {
        Trace.w("Unsupported Video producer for saveMedia: " + videoProducer);
        return;
      }

    } else if (videoReceiving) {

      snapshot = videoConsumerView.snapshot();
      remote = true;
      if (remoteState.isPlayerEnabled()) {
        origin = VIDEO;
      } else {
        origin = CAMERA;
      }

    } else {
      return;
    }

    // A null, recycled or zero-sized snapshot is dropped before any ratio is computed, which also
    // keeps the division below from using a zero width.
    if (snapshot != null && !snapshot.isRecycled()) {
      int width = snapshot.getWidth();
      int height = snapshot.getHeight();
      if (width == 0 || height == 0) {
        return;
      }
      // Example: a 1280x720 snapshot gives ratio 720/1280 = 0.5625, which showPictureToast() uses
      // to size the thumbnail.
      float ratio = (float) height / (float) width;

      // A remote snapshot is tagged with the peer's last location and a local one with this
      // device's; with no location stored, latitude and longitude are 0.
      String json = remote ? CallParameters.getLastRemoteLocation(call) : CallParameters.getLastLocalLocation(call);
      DataChannelParser.Location location = DataChannelParser.Location.parse(json);
      double lat = location != null ? location.lat : 0d;
      double lng = location != null ? location.lng : 0d;
      Metadata metadata = Metadata.create(call, configuration, caseId, origin, usecase, savePicture, lat, lng);

      if (metadata != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          playShutterSound();
        }
        showPictureToast(snapshot, ratio);
        // Ownership of the bitmap passes to the task, which recycles it in onPostExecute();
        // nothing after this line may use it.
        new SaveMediaAndRecycleTask(getApplicationContext(), snapshot, metadata).execute();
      }

      // No recycle here, done at the end of the SaveMediaAndRecycleTask
    }
  }

  /**
   * Example: at a density of 2.0, 64 dp becomes 128 px, and a ratio of 0.5625 gives a 128x72
   * thumbnail. The leading space of the text is replaced by the thumbnail image, and the two
   * newlines put the saved message below it.
   */
  private void showPictureToast(Bitmap bitmap, float ratio) {
    int thumbnailWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64f, getResources().getDisplayMetrics()));
    int thumbnailHeight = Math.round(thumbnailWidth * ratio);
    Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, thumbnailWidth, thumbnailHeight);
    SpannableStringBuilder text = new SpannableStringBuilder(" \n\n");
    text.append(getText(R.string.universal_media_uploader_toast_saved));
    text.setSpan(new ImageSpan(this, thumbnail), 0, 1, 1);
    Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
    // A text toast has no view when the app targets API 30 or later.
    if (toast.getView() != null) {
      TextView message = (TextView) toast.getView().findViewById(android.R.id.message);
      message.setGravity(Gravity.CENTER);
    }
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  /**
   * MediaActionSound exists from API 16, so saveMedia() calls this only on that level or later.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
  private static void playShutterSound() {
    new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
  }

  /**
   * Focus is requested only on a started, unpaused built-in camera; other producers ignore the
   * request.
   */
  private void onRequestAutoFocus() {
    VideoProducer videoProducer = call.video().producer();
    if (videoProducer instanceof MyVideoProducerCameraView) {
      MyVideoProducerCameraView cameraView = (MyVideoProducerCameraView) videoProducer;
      if (cameraView.isStarted() && (!cameraView.isPaused())) {
        cameraView.onRequestFocus();
      }
    }
  }

  /**
   * Example: FRONT goes to BACK and BACK goes to FRONT; an unknown (null) source goes to BACK.
   */
  private void switchCameraSource() {
    VideoProducer videoProducer = call.video().producer();
    if (videoProducer instanceof MyVideoProducerCameraView) {
      MyVideoProducerCameraView cameraView = (MyVideoProducerCameraView) videoProducer;
      VideoModule.CameraSource cameraSource = cameraView.getSource();
      VideoModule.CameraSource cameraSourceNext = (cameraSource != null) && !cameraSource.isFront() ?
            VideoModule.CameraSource.FRONT : VideoModule.CameraSource.BACK;
      switchCameraSource(cameraSourceNext);
    }
  }

  /**
   * Nothing happens when the requested facing already matches; otherwise the source is set and
   * updateAll() rebinds the views around it.
   */
  private void switchCameraSource(@Nullable VideoModule.CameraSource cameraSource) {
    if (cameraSource != null) {
      VideoProducer videoProducer = call.video().producer();
      if (videoProducer instanceof MyVideoProducerCameraView) {
        MyVideoProducerCameraView cameraView = (MyVideoProducerCameraView) videoProducer;
        VideoModule.CameraSource cameraCurrent = cameraView.getSource();
        if ((cameraCurrent == null) || (cameraCurrent.isFront() != cameraSource.isFront())) {
          cameraView.setSource(cameraSource);
          updateAll();
        }
      }
    }
  }

  /**
   * Clears annotations on everything currently shown. A received screen-share is cleared by
   * sending a pointer at (-1,-1) with the erase flag, while a local screen-share producer erases
   * itself. withNotify also sends ERASE to the peer; it is false when the erase came from the
   * peer, so the ERASE is not echoed back.
   */
  private void erase(boolean withNotify) {
    ScreenshareModule screenshareModule = call.screenshare();
    boolean isReceivingLocker = screenshareModule.isReceiving();
    boolean isSendingLocker = screenshareModule.isSending();
    VideoModule video = call.video();
    boolean isSending = video.isSending();
    boolean isReceiving = video.isReceiving();

    if (isReceivingLocker) {
      screenshareModule.sendPointer(-1, -1, Flags.FLAG_ERASE);
    }
    if (isSendingLocker) {
      ScreenshareProducer screenshareProducer = screenshareModule.producer();
      if (screenshareProducer instanceof MyScreenshareProducerImageView) {
        ((MyScreenshareProducerImageView) screenshareProducer).erase();
      } else if (screenshareProducer instanceof MyScreenshareProducerWebView) {
        ((MyScreenshareProducerWebView) screenshareProducer).erase();
      } else if (screenshareProducer instanceof ScreenCastOverlay) {
        ((ScreenCastOverlay) screenshareProducer).erase();
      }
    }
    if (isSending || isReceiving) {
      if (withNotify) {
        eraseVideoDrawingAndNotify();
      } else {
        eraseVideoDrawing();
      }
    }
  }

  /**
   * Only the built-in camera takes snapshots; onCameraSnapshot() then shares the resulting file as
   * an IMAGE_SNAPSHOT picture.
   */
  private void snapshot() {
    VideoModule video = call.video();
    if (video.isSending()) {
      VideoProducer videoProducer = video.producer();
      if (videoProducer instanceof MyVideoProducerCameraView) {
        MyVideoProducerCameraView cameraView = (MyVideoProducerCameraView) videoProducer;
        cameraView.requestSnapshot();
      } else if (videoProducer instanceof UvcProducer) {
        // Not supported for UVC cameras
      }
    }
  }

  /**
   * The data must be JSON whose "agent" field holds an integer, for example {"agent":"3"} gives
   * agent 3. Malformed JSON, a non-numeric agent, or a producer that is not a running built-in
   * camera makes it send OCR_ERROR instead.
   */
  private void ocr(String agent) {
    VideoModule video = call.video();
    VideoProducer videoProducer = video.producer();
    boolean sendError = true;
    if (video.isSending()) {
      if (videoProducer instanceof MyVideoProducerCameraView) {
        MyVideoProducerCameraView cameraView = (MyVideoProducerCameraView) videoProducer;
        if (!cameraView.isPaused()) {
          sendError = false;
          try {
            JSONObject json = new JSONObject(agent);
            agent = json.getString("agent");
            int ocrAgent = Integer.parseInt(agent);
            cameraView.requestOcr(ocrAgent);
          } catch (JSONException | NumberFormatException e) {
            sendError = true;
          }
        }
      }
    }
    if (sendError) {
      DataChannelAction.OCR_ERROR.send(dc);
    }
  }

  /**
   * The collimator is only shown or hidden while the built-in camera is sending; any other
   * producer leaves it as it is.
   */
  private void showCollimator(boolean show) {
    VideoModule video = call.video();
    VideoProducer videoProducer = video.producer();
    if (video.isSending()) {
      if (videoProducer instanceof MyVideoProducerCameraView) {
        videoProducerCameraWrapper.showCollimator(show);
      }
    }
  }

  /**
   * Hanging up needs confirmation; only the positive button stops the service, and the negative
   * one just closes the dialog.
   */
  private void promptHangup() {
    new AlertDialog.Builder(this)
        .setTitle(R.string.universal_call_hangup_confirm)
        .setIcon(R.drawable.universal_icon_call_hangup)
        .setPositiveButton(R.string.universal_call_hangup_yes, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            UniversalService.stop();
          }
        })
        .setNegativeButton(R.string.universal_call_hangup_no, null)
        .show();
  }

  /**
   * The peer is told that media is being selected before the dialog opens; cancelling the dialog
   * reports CANCELLED_MEDIA through onShareDialogCancelled().
   */
  private void promptShare() {
    DataChannelAction.SELECTING_MEDIA.send(dc);
    ShareDialog.show(getFragmentManager());
  }

  /**
   * A change of facing needs the user's confirmation through ChangeCameraSourceDialog; a request
   * for the facing already in use is acknowledged at once with the matching SETTED action.
   */
  private void requestSwitchCamera(@Nullable VideoModule.CameraSource cameraSource) {
    if (cameraSource != null) {
      VideoProducer videoProducer = call.video().producer();
      if (videoProducer instanceof MyVideoProducerCameraView) {
        MyVideoProducerCameraView cameraView = (MyVideoProducerCameraView) videoProducer;
        VideoModule.CameraSource cameraCurrent = cameraView.getSource();
        if ((cameraCurrent == null) || (cameraCurrent.isFront() != cameraSource.isFront())) {
          ChangeCameraSourceDialog.show(getFragmentManager(), cameraSource);
        } else {
          if (cameraSource.isFront()) {
            DataChannelAction.SETTED_CAMERA_FRONT.send(dc);
          } else {
            DataChannelAction.SETTED_CAMERA_REAR.send(dc);
          }
        }
      }
    }
  }

  @Override public void onRequestCameraSourceConfirmation(VideoModule.CameraSource cameraSource, boolean ok) {
    if (ok) {
      switchCameraSource(cameraSource);
    }
  }

  /**
   * The camera app cannot take over while the in-call camera is sending, so this hides the local
   * video, releases the producer and calls itself again 500 ms later. The retry reaches the
   * camera-app branch once video is no longer sending through a MyVideoProducerCameraView.
   */
  @Override public void onRequestPhoto() {
    VideoModule video = call.video();
    VideoProducer videoProducer = video.producer();
    if (video.isSending() && videoProducer instanceof MyVideoProducerCameraView) {
      // Release the camera first, then retry once it is free
      videoProducerCameraWrapper.setVisibility(View.GONE);
      video.releaseProducer();
      videoProducerCameraView.postDelayed(new Runnable() {
        @Override public void run() {
          onRequestPhoto();
        }
      }, 500);
    } else {
      // Use the device camera app
      Intent intent = Util.createCameraIntent(CallActivity.this);
      if (intent != null) {
        // The output URI is kept in extras because onActivityResultCamera() reads the photo from
        // it rather than from the result intent.
        Uri uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        UniversalFileProvider.grantReadWritePermission(this, intent, uri);
        DataChannelAction.SELECTING_PHOTO.send(dc);
        parameters.extras().putParcelable(PARAMETER_SCREENSHARE_URI, uri);
        CallParameters.setShareViewFinderDisplayed(call, true);
        startActivityForResult(intent, RequestCodes.SHARE_CAMERA_FILE);
      }
    }
  }

  @Override public void onRequestPicture() {
    Intent intent = Util.createPictureIntent(this);
    if (intent != null) {
      DataChannelAction.SELECTING_PICTURE.send(dc);
      CallParameters.setSharePictureGalleryDisplayed(call, true);
      startActivityForResult(intent, RequestCodes.SHARE_IMAGE_FILE);
    }
  }

  @Override public void onRequestVideo() {
    Intent intent = Util.createVideoIntent(this);
    if (intent != null) {
      DataChannelAction.SELECTING_VIDEO.send(dc);
      CallParameters.setShareVideoGalleryDisplayed(call, true);
      startActivityForResult(intent, RequestCodes.SHARE_VIDEO_FILE);
    }
  }

  @Override public void onShareDialogCancelled() {
    DataChannelAction.CANCELLED_MEDIA.send(dc);
  }

  @Override public void onRequestLocationConfirmation(boolean ok) {
    if (ok) {
      DataChannelAction.LOCATION_POPUP_ACCEPT.send(dc);
      startLocationService();
    } else {
      DataChannelAction.LOCATION_POPUP_DENY.send(dc);
    }
  }

  /**
   * Three stages, each of which can detour and re-enter this method: missing Play services are
   * recovered; missing permissions are requested, and onRequestPermissionsResult() calls back
   * here; and failed location settings may be resolved through ENABLE_GPS, whose OK result calls
   * back here. Only a successful settings check starts LocationService.
   */
  private void startLocationService() {
    if (!LocationService.checkGooglePlayServices(this)) {
      LocationService.recoverGooglePlayServices(this, RequestCodes.PLAY_SERVICES_ERROR);
      DataChannelAction.LOCATION_SERVICES_DENY.send();
    } else if (!LocationService.checkPermissions(this)) {
      DataChannelAction.LOCATION_SERVICES_ENTER.send(dc);
      LocationService.requestPermissions(this, RequestCodes.GRANT_GPS);
    } else {
      LocationService.checkSettings(this, new OnSuccessListener<LocationSettingsResponse>() {
        @Override public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
          LocationService.start(CallActivity.this);
        }
      }, new OnFailureListener() {
        @Override public void onFailure(@NonNull Exception e) {
          // The failure is cast to ApiException, so any other exception type would throw here.
          int statusCode = ((ApiException) e).getStatusCode();
          switch (statusCode) {
            case CommonStatusCodes.RESOLUTION_REQUIRED:
              // Location settings are not satisfied, but this can be fixed
              // by showing the user a dialog.
              try {
                // Show the dialog by calling startResolutionForResult(),
                // and check the result in onActivityResult().
                ResolvableApiException rae = (ResolvableApiException) e;
                rae.startResolutionForResult(CallActivity.this, RequestCodes.ENABLE_GPS);
                DataChannelAction.LOCATION_SERVICES_ENTER.send(dc);
                return;
              } catch (IntentSender.SendIntentException sie) {
                // Ignore the error.
              }
              break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
              // Location settings are not satisfied. However, we have no way to fix the
              // settings so we won't show the dialog.
              String msg = "Location settings are inadequate and cannot be fixed here (status=" + statusCode + ")";
              Trace.e(msg);
              break;
          }
          // Every path through the switch that does not return early, including an unknown status
          // code or a failed resolution, reports LOCATION_SERVICES_DENY.
          DataChannelAction.LOCATION_SERVICES_DENY.send(dc);
        }
      });
    }
  }

  /**
   * Opens the system page where the user grants draw-over-apps permission;
   * onActivityResultDrawOverlayPermission() checks the outcome when the user comes back.
   */
  @Override @TargetApi(Build.VERSION_CODES.M) public void onRequestOverlayPermissionConfirmation(boolean ok) {
    if (ok) {
      Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
              Uri.parse("package:" + getPackageName()));
      startActivityForResult(intent, RequestCodes.OVERLAY_PERMISSION);
    } else {
      DataChannelAction.SCREENCAST_DENY.send(dc);
    }
  }

  @Event public void onGlobalStatusEvent(StatusEvent statusEvent) {
    switch (statusEvent.status()) {
      case DISCONNECTING:
      case IDLE:
        // The isFinishing() check keeps repeated status events from calling finish() more than
        // once.
        if (!isFinishing()) {
          finish();
        }
        break;
      case NETWORK_LOST : {
        NetworkLostDialog.show(getFragmentManager());
        break;
      }
    }
  }

  @Event public void onCallStatusEvent(net.midanex.sdk.event.call.StatusEvent statusEvent) {
    switch (statusEvent.status()) {
      case ENDED: {
        finish();
        break;
      }
    }
  }

  @Event public void onAudioEvent(AudioEvent event) {
    updateCallButtonBar();
  }

  /**
   * Only speaker and headset routes are reported to the peer; the button bar is refreshed for
   * every route change.
   */
  @Event public void onAudioRouteEvent(AudioRouteEvent event) {
    switch (event.route()) {
      case SPEAKER:
        DataChannelAction.CHANGED_SOUND_TO_SPEAKER.send(dc);
        break;
      case HEADSET:
        DataChannelAction.CHANGED_SOUND_TO_HEADSET.send(dc);
        break;
    }
    updateCallButtonBar();
  }

  /**
   * Any change in video sending or receiving rebinds every view; USB camera permission is then
   * requested again if one is needed.
   */
  @Event public void onVideoEvent(VideoEvent event) {
    if (!event.isSending()) {
      // Sending stopped: the pending stop flag is no longer needed
      event.call().parameters().extras().remove(PARAMETER_VIDEO_STOP_PENDING);
    }
    updateAll();
    showAndHideSystemUi();
    Util.requestUsbCameraIfNeeded(this);
  }

  /**
   * The new profile goes only to a sending built-in camera or UVC producer; the player ignores it.
   */
  @SuppressWarnings("unused")
  @Event public void onLiveSightVideoProfileEvent(LiveSightVideoProfileEvent event) {
    VideoModule video = call.video();
    VideoProducer videoProducer = video.producer();
    if (video.isSending()) {
      if (videoProducer instanceof MyVideoProducerCameraView) {
        MyVideoProducerCameraView cameraView = (MyVideoProducerCameraView) videoProducer;
        cameraView.setProfile(event.profile());
      } else if (videoProducer instanceof UvcProducer) {
        UvcProducer uvcProducer = (UvcProducer) videoProducer;
        uvcProducer.setProfile(event.profile());
      }
    }
  }

  @Event public void onScreenshareEvent(ScreenshareEvent event) {
    updateAll();
    showAndHideSystemUi();
  }

  /**
   * Floor and participant changes only affect which participant is shown where, so only the
   * consumers are rebound.
   */
  @Event public void onFloorEvent(FloorEvent event) {
    updateVideoConsumers();
  }

  @Event public void onParticipantEvent(ParticipantEvent event) {
    updateVideoConsumers();
  }

  @Event public void onParticipantsEvent(ParticipantsEvent event) {
    updateVideoConsumers();
  }

  @Event public void onRecordingEvent(RecordingEvent event) {
    updateCallButtonBar();
  }

  @Event public void onPropositionEvent(PropositionEvent event) {
    handleProposition(event.proposition());
  }

  /**
   * Does nothing while the messages dialog is open. When the overlay is hidden, it is made visible
   * first and the same event is posted again, so the message is added once the overlay has been
   * laid out.
   */
  @Event public void onUniversalMessageReceivedEvent(final UniversalMessageReceivedEvent e) {
    if (!MessagesDialogFragment.isShown(getFragmentManager())) {
      if (messagesOverlay.getVisibility() != View.VISIBLE) {
        messagesOverlay.setVisibility(View.VISIBLE);
        messagesOverlay.post(new Runnable() {
          @Override public void run() {
            onUniversalMessageReceivedEvent(e);
          }
        });
      } else {
        messagesOverlayAdapter.onMessageAdded(e.message());
        updateCallButtonBar();
      }
    }
  }

  @Override public void onQuickActionPositive() {
    // A quick action sends a fixed reply string and marks all overlay messages as read.
    messaging.send(getString(R.string.universal_messages_quick_action_positive));
    messagesOverlayAdapter.onMessagesRead();
  }

  @Override public void onQuickActionNegative() {
    messaging.send(getString(R.string.universal_messages_quick_action_negative));
    messagesOverlayAdapter.onMessagesRead();
  }

  @Override public void onQuickActionReply() {
    messagesOverlayAdapter.onMessagesRead();
    MessagesDialogFragment.show(getFragmentManager());
  }

  @Override public void onMessageClick(@NonNull Message.Incoming message,
                                       @NonNull MessagesOverlayAdapter.MessageViewHolder holder) {
    messagesOverlayAdapter.onMessagesRead();
    MessagesDialogFragment.show(getFragmentManager());
  }

  /**
   * Returning true consumes the long click, so no normal click follows the copy.
   */
  @Override public boolean onMessageLongClick(@NonNull Message.Incoming message,
                                              @NonNull MessagesOverlayAdapter.MessageViewHolder holder) {
    Context context = getApplicationContext();
    com.lanmezo.universal.util.Util.copyToClipboard(context, message.content());
    Toast.makeText(context, R.string.universal_messages_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    return true;
  }

  /**
   * Each camera state change clears annotations on both sides and refreshes the bar. Only pause
   * locks the orientation, so a paused picture keeps its framing; start, stop and resume return to
   * sensor-driven rotation.
   */
  @Override public void onCameraStart() {
    eraseVideoDrawingAndNotify();
    updateCallButtonBar();
    Ui.requestOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
  }

  @Override public void onCameraStop() {
    eraseVideoDrawingAndNotify();
    updateCallButtonBar();
    Ui.requestOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
  }

  @Override public void onCameraPause() {
    eraseVideoDrawingAndNotify();
    updateCallButtonBar();
    Ui.lockOrientation(this);
  }

  @Override public void onCameraResume() {
    eraseVideoDrawingAndNotify();
    updateCallButtonBar();
    Ui.requestOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
  }

  /**
   * A camera snapshot is shared like a picture chosen by the user, tagged IMAGE_SNAPSHOT.
   */
  @Override public void onCameraSnapshot(File snapshotFile) {
    onActivityResultPicture(Uri.fromFile(snapshotFile), ScreenshareProducerMode.IMAGE_SNAPSHOT);
  }

  @Override public void onPlayerBarShown() {
    showAndHideSystemUi();
    if (systemUiHelper.isShowing()) {
      updateFloatingContainers();
    }
  }

  /**
   * Each player state change clears annotations on both sides and reports the new state to the
   * peer.
   */
  @Override public void onPlayerStart() {
    eraseVideoDrawingAndNotify();
    updateCallButtonBar();
    DataChannelAction.STARTED_PLAYER.send(dc);
  }

  @Override public void onPlayerStop() {
    eraseVideoDrawingAndNotify();
    updateCallButtonBar();
    DataChannelAction.STOPPED_PLAYER.send(dc);
  }

  @Override public void onPlayerPause() {
    eraseVideoDrawingAndNotify();
    updateCallButtonBar();
    DataChannelAction.PAUSED_PLAYER.send(dc);
  }

  @Override public void onPlayerResume() {
    eraseVideoDrawingAndNotify();
    updateCallButtonBar();
    DataChannelAction.RESUMED_PLAYER.send(dc);
  }

  @Override public void onPlayerStartSeek() {
    eraseVideoDrawingAndNotify();
  }

  /**
   * Clears both local video layers without telling the peer; used when the peer started the
   * change.
   */
  private void eraseVideoDrawing() {
    videoProducerCameraWrapper.erase();
    videoConsumerView.erase();
  }

  private void eraseVideoDrawingAndNotify() {
    DataChannelAction.ERASE.send(dc);
    videoProducerCameraWrapper.erase();
    videoConsumerView.erase();
  }

  /**
   * Carries out actions sent by the peer. START and STOP requests go to the same helpers as the
   * local buttons, which reply with the matching past-tense action when the state already matches.
   * Past-tense actions from the peer only clear local drawings. ERASE, the annotation actions and
   * SEEK_PLAYER return early and skip the button bar refresh at the end.
   */
  @Override public void onDataChannelInbandForward(@NonNull DataChannelAction action, @Nullable String data) {
    switch (action) {
      case ERASE: {
        erase(false);
        return;
      }
      case POINTER:
      case DRAW:
      case DROP:
      case POINTER2:
      case DRAW2:
      case DROP2: {
        receiveVideoAnnotation(action, data);
        return;
      }
      case START_HOLD: {
        startStopHold(true);
        break;
      }
      case STARTED_HOLD: {
        eraseVideoDrawing();
        break;
      }
      case STOP_HOLD: {
        startStopHold(false);
        break;
      }
      case STOPPED_HOLD: {
        eraseVideoDrawing();
        break;
      }
      case START_LIGHT: {
        startStopLight(true);
        break;
      }
      case STOP_LIGHT: {
        startStopLight(false);
        break;
      }
      case START_SHARE: {
        startShareWeb(data);
        break;
      }
      case STOP_SHARE: {
        stopShareWeb();
        break;
      }
      case START_CAMERA: {
        startStopCamera(true);
        break;
      }
      case STOP_CAMERA: {
        startStopCamera(false);
        break;
      }
      case START_PICTURE: {
        promptShare();
        break;
      }
      case STOP_PICTURE: {
        stopPicture();
        break;
      }
      case SEEK_PLAYER: {
        seekPlayer(data);
        return;
      }
      case PAUSE_PLAYER: {
        pausePlayer();
        break;
      }
      case PAUSED_PLAYER: {
        eraseVideoDrawing();
        break;
      }
      case RESUME_PLAYER: {
        resumePlayer();
        break;
      }
      case RESUMED_PLAYER: {
        eraseVideoDrawing();
        break;
      }
      case STOP_PLAYER: {
        stopPlayer();
        break;
      }
      case SELECT_PHOTO: {
        onRequestPhoto();
        break;
      }
      case SELECT_PICTURE: {
        onRequestPicture();
        break;
      }
      case SELECT_VIDEO: {
        onRequestVideo();
        break;
      }
      case START_SCREENCAST: {
        startScreencast();
        break;
      }
      case STOP_SCREENCAST: {
        stopScreencast();
        break;
      }
      case ZOOM_CAMERA: {
        zoomCamera(data);
        break;
      }
      case ZOOMED_CAMERA: {
        zoomedCamera();
        break;
      }
      case SET_CAMERA_FRONT: {
        requestSwitchCamera(VideoModule.CameraSource.FRONT);
        break;
      }
      case SET_CAMERA_REAR: {
        requestSwitchCamera(VideoModule.CameraSource.BACK);
        break;
      }
      case START_LOCATION: {
        // Removing the pending request keeps onResume() from opening a second location dialog.
        CallParameters.removePendingLocationRequest(call);
        LocationDialog.show(getFragmentManager());
        break;
      }
      // Snapshot start and stop requests are only acknowledged; the SNAPSHOT action itself takes
      // the picture.
      case START_SNAPSHOT: {
        DataChannelAction.STARTED_SNAPSHOT.send(dc);
        break;
      }
      case SNAPSHOT: {
        snapshot();
        break;
      }
      case STOP_SNAPSHOT: {
        DataChannelAction.STOPPED_SNAPSHOT.send(dc);
        break;
      }
      case START_COLLIMATOR: {
        showCollimator(true);
        break;
      }
      case OCR: {
        ocr(data);
        break;
      }
      case STOP_COLLIMATOR: {
        showCollimator(false);
        break;
      }
      case FOCUS: {
        onRequestAutoFocus();
        break;
      }
    }

    updateCallButtonBar();
  }

  /**
   * Payloads shorter than 8 characters are dropped; longer ones are routed by call type, since
   * only a conference carries participant ids to resolve.
   */
  private void receiveVideoAnnotation(@NonNull DataChannelAction action, @Nullable String data) {
    if ((data != null) && (data.length() >= 8)) {
      if (call.isConference()) {
        parseVideoAnnotationConference(action, data);
      } else {
        parseVideoAnnotationCall(action, data);
      }
    }
  }

  /**
   * Example: a 14-character payload with "0a" at 9..10 and "03" at 12..13 gives pointerId 10 and
   * lockId 3; if 3 equals myself.id() the event goes to the local wrapper, otherwise to
   * participant 3's consumer view when it is a MyVideoConsumerView. Payloads of 8 to 10 characters
   * are not parsed and go to the local wrapper.
   */
  private void parseVideoAnnotationConference(@NonNull DataChannelAction action, @NonNull String data) {
    // Optional hex fields: pointer participant id at 9..11, lock participant id at 12..14
    int len = data.length();
    int pointerId = 0;
    int lockId = 0;
    boolean parsed = true;
    boolean hasLockId = false;
    if (len >= 11) {
      // These character positions must hold hex digits for Integer.valueOf to parse them.
      pointerId = Integer.valueOf(data.substring(9, 11), 0x10);
      if (len >= 14) {
        hasLockId = true;
        lockId = Integer.valueOf(data.substring(12, 14), 0x10);
      }
    } else {
      parsed = false;
    }

    if (!parsed) {
      videoProducerCameraWrapper.onPointerEvent(action, data, true);
    } else {
      ConferenceModule conference = call.conference();
      Participant myself = conference.myself();
      Participant pointer = conference.participant(pointerId);
      if ((pointer != null) && pointer.isAdmin()) {
      }
      if (hasLockId) {
        // The lockId has been received: this pointerId is locked on a specific video consumer
        if (lockId == myself.id()) {
          // Locked on this device
          videoProducerCameraWrapper.onPointerEvent(action, data, true);
        } else {
          // Locked on another video consumer, find & notify consumer with this id
          Participant lockParticipant = conference.participant(lockId);
          VideoConsumer lockVideoConsumer = (lockParticipant != null) ? lockParticipant.videoConsumer() : null;
          if (lockVideoConsumer instanceof MyVideoConsumerView) {
            ((MyVideoConsumerView) lockVideoConsumer).onPointerEvent(action, data, true);
          }
        }
      } else {
        // Depending on role
        if (configuration.role() != Input.Role.ATTENDEE) {
          // Not an attendee: notify own view
          videoProducerCameraWrapper.onPointerEvent(action, data, true);
        } else {
          // ATTENDEE: annotate video consumer of active speaker
          Participant activeSpeaker = conference.activeSpeaker();
          VideoConsumer videoConsumer = (activeSpeaker != null) ? activeSpeaker.videoConsumer() : null;
          if (videoConsumer instanceof MyVideoConsumerView) {
            ((MyVideoConsumerView) videoConsumer).onPointerEvent(action, data, true);
          }
        }
      }
    }
  }

  /**
   * In a one-to-one call only the lock id matters: "01" at positions 12..13 sends the event to the
   * local video, any other value to the received video, and payloads shorter than 14 characters go
   * to the local wrapper.
   */
  private void parseVideoAnnotationCall(@NonNull DataChannelAction action, @NonNull String data) {
    int len = data.length();
    if (len >= 14) {
      int lockId = Integer.valueOf(data.substring(12, 14), 0x10);
      if (lockId == 1) {
        // Locked on me (local)
        videoProducerCameraWrapper.onPointerEvent(action, data, true);
      } else {
        videoConsumerView.onPointerEvent(action, data, true);
      }
    } else {
      videoProducerCameraWrapper.onPointerEvent(action, data, true);
    }
  }

  /**
   * Stops whatever this device shares, most specific first: a playing video, then a screen-share
   * with a stored mode. With neither running, the views are just refreshed. Removing the mode
   * before resumePendingScreenshareOrStop() lets that method decide between going back to the web
   * page and stopping.
   */
  private void stopGlobalShare() {
    Bundle extras = parameters.extras();
    VideoModule video = call.video();
    VideoProducer videoProducer = video.producer();
    boolean isSendingPlayer = video.isSending() && (videoProducer instanceof MyVideoProducerPlayerView);
    if (isSendingPlayer) {
      stopPlayer();
    } else if (call.screenshare().isSending()) {
      ScreenshareProducerMode mode = (ScreenshareProducerMode) extras.getSerializable(PARAMETER_SCREENSHARE_MODE);
      if ((mode != null) && mode != ScreenshareProducerMode.INVALID) {
        extras.remove(PARAMETER_SCREENSHARE_MODE);
        switch (mode) {
          case WEB:
            screenshareProducerWebView.unloadUrl();
            extras.remove(PARAMETER_SCREENSHARE_URL);
            break;
          case IMAGE_SNAPSHOT:
          case IMAGE_CAMERA:
          case IMAGE_GALLERY:
            screenshareProducerImageView.unloadUri();
            extras.remove(PARAMETER_SCREENSHARE_URI);
            break;
          case SCREEN:
            ScreenCastOverlay.unload(this);
            break;
        }
        resumePendingScreenshareOrStop();
      }
    } else {
      updateAll();
    }
  }

  /**
   * When no web page is being shared, only STOPPED_SHARE is sent. Otherwise the URL and mode are
   * removed, so resumePendingScreenshareOrStop() ends the screen-share.
   */
  private void stopShareWeb() {
    ScreenshareModule screenshare = call.screenshare();
    ScreenshareProducer screenshareProducer = screenshare.producer();
    boolean isSendingContent = screenshare.isSending();
    Bundle extras = parameters.extras();
    ScreenshareProducerMode mode = (ScreenshareProducerMode) extras.getSerializable(PARAMETER_SCREENSHARE_MODE);
    boolean isSendingUrl = isSendingContent
        && (screenshareProducer instanceof MyScreenshareProducerWebView)
        && (mode == ScreenshareProducerMode.WEB);
    if (!isSendingUrl) {
      DataChannelAction.STOPPED_SHARE.send(dc);
    } else {
      ((MyScreenshareProducerWebView) screenshareProducer).unloadUrl();
      extras.remove(PARAMETER_SCREENSHARE_URL);
      extras.remove(PARAMETER_SCREENSHARE_MODE);
      resumePendingScreenshareOrStop();
    }
  }

  /**
   * Ignored for an empty URL or while receiving the peer's screen-share. If another share is
   * already running, it is replaced by the page and STARTED_SHARE is sent directly; otherwise the
   * screen-share module is started.
   */
  private void startShareWeb(@Nullable String url) {
    if (!TextUtils.isEmpty(url)) {
      ScreenshareModule screenshare = call.screenshare();
      boolean isSending = screenshare.isSending();
      boolean isReceiving = screenshare.isReceiving();
      if (!isReceiving) {
        screenshareProducerWebView.loadUrl(url);
        parameters.extras().putSerializable(PARAMETER_SCREENSHARE_MODE, ScreenshareProducerMode.WEB);
        parameters.extras().putString(PARAMETER_SCREENSHARE_URL, url);
        if (!isSending) {
          screenshare.start();
        } else {
          DataChannelAction.STARTED_SHARE.send(dc);
          updateAll();
        }
      }
    }
  }

  /**
   * The stored URL is left in place, so resumePendingScreenshareOrStop() returns to the web page
   * that was shared before the picture.
   */
  private void stopPicture() {
    ScreenshareModule screenshare = call.screenshare();
    ScreenshareProducer screenshareProducer = screenshare.producer();
    boolean isSending = screenshare.isSending();
    Bundle extras = parameters.extras();
    ScreenshareProducerMode mode = (ScreenshareProducerMode) extras.getSerializable(PARAMETER_SCREENSHARE_MODE);
    boolean isSendingPicture = isSending
            && (screenshareProducer instanceof MyScreenshareProducerImageView)
            && ScreenshareProducerMode.isImage(mode);
    if (!isSendingPicture) {
      DataChannelAction.STOPPED_PICTURE.send(dc);
    } else {
      ((MyScreenshareProducerImageView) screenshareProducer).unloadUri();
      extras.remove(PARAMETER_SCREENSHARE_URI);
      resumePendingScreenshareOrStop();
    }
  }

  /**
   * Example: a picture shown over a loaded page sets the mode back to WEB, and the page is shared
   * again. With no URL stored, the screen-share stops, and video is handed back for restart if it
   * was stopped for the picture and is not sending again yet.
   */
  private void resumePendingScreenshareOrStop() {
    ScreenshareModule screenshare = call.screenshare();
    Call.Parameters parameters = call.parameters();
    Bundle extras = parameters.extras();
    String url = extras.getString(PARAMETER_SCREENSHARE_URL);

    if (!TextUtils.isEmpty(url)) {
      // Revert to the previously loaded URL
      extras.putSerializable(PARAMETER_SCREENSHARE_MODE, ScreenshareProducerMode.WEB);
    } else {
      extras.remove(PARAMETER_SCREENSHARE_MODE);
      if (extras.getBoolean(PARAMETER_RESTART_VIDEO_AFTER_PICTURE, false)) {
        extras.remove(PARAMETER_RESTART_VIDEO_AFTER_PICTURE);
        if (!call.video().isSending()) {
          // The restart is delegated to a DelayedStopShareRestartVideo for this call, registered
          // on the event bus.
          Rtcc.instance().bus().register(new DelayedStopShareRestartVideo(call));
        }
      }
      screenshare.stop();
    }

    updateAll();
  }

  /**
   * Screen capture needs API 21, so older devices get SCREENCAST_DENY. Draw-over-apps permission
   * is needed first: without it the permission dialog opens, and once it is granted the capture
   * consent screen follows, whose result reaches startScreencast(int, Intent).
   */
  @SuppressLint("InlinedApi")
  private void startScreencast() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      DataChannelAction.SCREENCAST_DENY.send(dc);
    } else {
      ScreenshareModule screenshare = call.screenshare();
      boolean isReceiving = screenshare.isReceiving();
      if (!isReceiving) {
        DataChannelAction.SCREENCAST_ENTER.send(dc);
        if (Util.canDrawOverlays(this)) {
          MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
          Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
          startActivityForResult(captureIntent, RequestCodes.MEDIA_PROJECTION);
        } else {
          OverlayPermissionDialog.show(getFragmentManager());
        }
      }
    }
  }

  /**
   * Replies STOPPED_SCREENCAST when no screen-cast is running; otherwise the overlay is unloaded
   * and the share resumes the web page or stops.
   */
  private void stopScreencast() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      DataChannelAction.STOPPED_SCREENCAST.send(dc);
    } else {
      ScreenshareModule screenshare = call.screenshare();
      ScreenshareProducer screenshareProducer = screenshare.producer();
      boolean isSending = screenshare.isSending();
      Bundle extras = parameters.extras();
      ScreenshareProducerMode mode = (ScreenshareProducerMode) extras.getSerializable(PARAMETER_SCREENSHARE_MODE);
      boolean isSendingScreencast = isSending
          && (screenshareProducer instanceof ScreenCastOverlay)
          && (mode == ScreenshareProducerMode.SCREEN);
      if (!isSendingScreencast) {
        DataChannelAction.STOPPED_SCREENCAST.send(dc);
      } else {
        ScreenCastOverlay.unload(this);
        extras.remove(PARAMETER_SCREENSHARE_MODE);
        resumePendingScreenshareOrStop();
      }
    }
  }

  /**
   * With a screen-share already running, only the mode switches; otherwise the overlay is loaded
   * with the capture grant and the module is started.
   */
  private void startScreencast(int resultCode, Intent data) {
    ScreenshareModule screenshare = call.screenshare();
    boolean isReceiving = screenshare.isReceiving();
    if (!isReceiving) {
      boolean isSending = screenshare.isSending();
      parameters.extras().putSerializable(PARAMETER_SCREENSHARE_MODE, ScreenshareProducerMode.SCREEN);
      if (!isSending) {
        ScreenCastOverlay.load(this, resultCode, data, call.screenshare(), configuration);
        screenshare.start();
      } else {
        updateAll();
      }
    }
  }

  /**
   * Starting while already sending, or stopping while already stopped, only sends the
   * acknowledgement. Zoom is reset before stopping, so the next start begins unzoomed.
   */
  private void startStopCamera(boolean enableCamera) {
    VideoModule videoModule = call.video();
    boolean videoSending = videoModule.isSending();
    if (enableCamera) {
      if (!videoSending) {
        videoModule.start();
      } else {
        DataChannelAction.STARTED_CAMERA.send(dc);
      }
    } else {
      if (videoSending) {
        VideoProducer videoProducer = videoModule.producer();
        if (videoProducer instanceof MyVideoProducerCameraView) {
          MyVideoProducerCameraView videoProducerCameraView = (MyVideoProducerCameraView) videoProducer;
          videoProducerCameraView.resetZoom();
        } else if (videoProducer instanceof UvcProducer) {
          UvcProducer uvcProducer = (UvcProducer) videoProducer;
          uvcProducer.resetZoom();
        }
        videoModule.stop();
      } else {
        DataChannelAction.STOPPED_CAMERA.send(dc);
      }
    }
  }

  /**
   * The flash change and its acknowledgement happen only while the built-in camera is sending.
   */
  private void startStopLight(boolean enableFlash) {
    VideoModule video = call.video();
    if (video.isSending()) {
      VideoProducer videoProducer = video.producer();
      if (videoProducer instanceof MyVideoProducerCameraView) {
        MyVideoProducerCameraView videoProducerCameraView = (MyVideoProducerCameraView) videoProducer;
        videoProducerCameraView.setFlashEnabled(enableFlash);
        DataChannelAction action = enableFlash ? DataChannelAction.STARTED_LIGHT : DataChannelAction.STOPPED_LIGHT;
        action.send(dc);
      }
    }
  }

  /**
   * Repeated requests are idempotent: pausing a paused producer or resuming a running one sends
   * the acknowledgement only.
   */
  private void startStopHold(boolean pause) {
    VideoModule video = call.video();
    if (video.isSending()) {
      VideoProducer videoProducer = video.producer();
      MyVideoProducer myVideoProducer = (videoProducer instanceof MyVideoProducer) ? (MyVideoProducer) videoProducer : null;
      if (myVideoProducer != null) {
        boolean isPaused = myVideoProducer.isPaused();
        if (pause) {
          if (!isPaused) {
            myVideoProducer.pause();
          } else {
            DataChannelAction.STARTED_HOLD.send(dc);
          }
        } else {
          if (isPaused) {
            myVideoProducer.resume();
          } else {
            DataChannelAction.STOPPED_HOLD.send(dc);
          }
        }
      }
    }
  }

  private void zoomedCamera() {
    if (call.video().isReceiving()) {
      videoConsumerView.updateCameraZoom();
    }
  }

  /**
   * The data must be exactly 4 hex digits, for example "00ff" gives 255, which
   * ViewUtils.intPercentToFloatPercent() converts before it is applied; any other length is
   * ignored.
   */
  private void zoomCamera(@Nullable String data) {
    float percent = 0f;
    if ((data != null) && (data.length() == 4)) {
      percent = ViewUtils.intPercentToFloatPercent(Integer.valueOf(data, 0x10));
      zoomCamera(percent);
    }
  }

  /**
   * Zoom applies only to a running built-in camera that supports it; paused cameras ignore the
   * request.
   */
  private void zoomCamera(float percent) {
    VideoModule video = call.video();
    if (video.isSending()) {
      VideoProducer videoProducer = getVideoProducer();
      if (videoProducer instanceof MyVideoProducerCameraView) {
        MyVideoProducerCameraView videoProducerCameraView = (MyVideoProducerCameraView) videoProducer;
        if (videoProducerCameraView.isPaused() || !videoProducerCameraView.isZoomAvailable()) {
          return;
        }
        videoProducerCameraView.setZoom(percent);
      }
      if (videoProducer instanceof UvcProducer) {
        // Zoom is not applied to UVC cameras
      }
    }
  }

  /**
   * The offset is a signed decimal integer and is applied relative to the current position; text
   * that does not parse is logged and dropped.
   */
  private void seekPlayer(String data) {
    if (!TextUtils.isEmpty(data)) {
      int offset = 0;
      try {
        offset = Integer.parseInt(data);
      } catch (NumberFormatException e) {
        Trace.e(e);
        return;
      }

      VideoModule videoModule = call.video();
      if (videoModule.isSending()) {
        VideoProducer videoProducer = getVideoProducer();
        if (videoProducer instanceof MyVideoProducerPlayerView) {
          MyVideoProducerPlayerView videoProducerPlayerView = (MyVideoProducerPlayerView) videoProducer;
          videoProducerPlayerView.seekToRelative(offset);
          videoProducerPlayerView.showBar();
        }
      }
    }
  }

  /**
   * Once the video URI and its state are removed, updateAll() lets updateVideoProducer() fall back
   * to the camera or UVC producer.
   */
  private void stopPlayer() {
    VideoModule video = call.video();
    if (video.isSending()) {
      VideoProducer videoProducer = getVideoProducer();
      if (videoProducer instanceof MyVideoProducerPlayerView) {
        Bundle extras = parameters.extras();
        extras.remove(PARAMETER_VIDEO_URI);
        extras.remove(PARAMETER_VIDEO_URI_SEEK);
        extras.remove(PARAMETER_VIDEO_URI_PAUSED);
        MyVideoProducerPlayerView videoProducerPlayerView = (MyVideoProducerPlayerView) videoProducer;
        videoProducerPlayerView.unloadUri();
        updateAll();
      }
    }
  }

  private void pausePlayer() {
    VideoModule video = call.video();
    if (video.isSending()) {
      VideoProducer videoProducer = getVideoProducer();
      if (videoProducer instanceof MyVideoProducerPlayerView) {
        MyVideoProducerPlayerView videoProducerPlayerView = (MyVideoProducerPlayerView) videoProducer;
        videoProducerPlayerView.pause();
      }
    }
  }

  private void resumePlayer() {
    VideoModule video = call.video();
    if (video.isSending()) {
      VideoProducer videoProducer = getVideoProducer();
      if (videoProducer instanceof MyVideoProducerPlayerView) {
        MyVideoProducerPlayerView videoProducerPlayerView = (MyVideoProducerPlayerView) videoProducer;
        videoProducerPlayerView.resume();
      }
    }
  }

  /**
   * After a location grant the whole service check runs again; a refusal is reported to the peer
   * as LOCATION_SERVICES_DENY.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case RequestCodes.GRANT_GPS: {
        if (LocationService.checkPermissions(this)) {
          DataChannelAction.LOCATION_SERVICES_ACCEPT.send(dc);
          startLocationService();
        } else {
          Trace.e(Manifest.permission.ACCESS_FINE_LOCATION + " denied!");
          DataChannelAction.LOCATION_SERVICES_DENY.send(dc);
        }
        break;
      }
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case RequestCodes.ENABLE_GPS : onActivityResultEnableGps(resultCode); break;
      case RequestCodes.MEDIA_PROJECTION : onActivityResultMediaProjection(resultCode, data); break;
      case RequestCodes.OVERLAY_PERMISSION: onActivityResultDrawOverlayPermission(); break;
      case RequestCodes.SHARE_CAMERA_FILE: onActivityResultCamera(resultCode, data); break;
      case RequestCodes.SHARE_IMAGE_FILE: onActivityResultImage(resultCode, data); break;
      case RequestCodes.SHARE_VIDEO_FILE: onActivityResultVideo(resultCode, data); break;
    }
  }

  /**
   * The peer learns the result first. A cancel unloads the image and drops the stored URI. On
   * success the photo is loaded from the URI saved in onRequestPhoto(), and the write grant is
   * then revoked.
   */
  private void onActivityResultCamera(int resultCode, Intent data) {
    (resultCode == RESULT_OK ? DataChannelAction.SELECTED_PHOTO : DataChannelAction.CANCELLED_PHOTO).send(dc);
    CallParameters.setShareViewFinderDisplayed(call, false);

    Bundle extras = parameters.extras();
    if (resultCode != RESULT_OK) {
      screenshareProducerImageView.unloadUri();
      extras.remove(PARAMETER_SCREENSHARE_URI);
      resumePendingScreenshareOrStop();
    } else {
      Uri uri = extras.getParcelable(PARAMETER_SCREENSHARE_URI);
      onActivityResultPicture(uri, ScreenshareProducerMode.IMAGE_CAMERA);
      UniversalFileProvider.revokeReadWritePermission(this, uri);
    }
  }

  /**
   * Shared pictures are ignored while the peer's screen-share is received. If the configuration
   * forbids video during a picture share, video is stopped and both flags are set, so
   * updateVideoProducer() keeps it off and the video can restart when the share ends.
   */
  private void onActivityResultPicture(@Nullable Uri uri, @NonNull ScreenshareProducerMode mode) {
    if (uri != null) {
      ScreenshareModule screenshare = call.screenshare();
      boolean isReceiving = screenshare.isReceiving();
      if (!isReceiving) {
        Bundle extras = parameters.extras();
        screenshareProducerImageView.loadUri(uri, true);
        extras.putSerializable(PARAMETER_SCREENSHARE_MODE, mode);
        extras.putParcelable(PARAMETER_SCREENSHARE_URI, uri);
        if (!configuration.videoOutWhilePictureOrDefault() && call.video().isSending()) {
          extras.putBoolean(PARAMETER_RESTART_VIDEO_AFTER_PICTURE, true);
          call.video().releaseProducer();
          extras.putBoolean(PARAMETER_VIDEO_STOP_PENDING, true);
          call.video().stop();
        }
        // An idle screen-share is started from scratch; a running one only has its views refreshed
        // to show the new picture.
        if (!screenshare.isSending()) {
          screenshare.releaseProducer();
          screenshare.start();
        } else {
          updateAll();
        }
      }
    }
  }

  private void onActivityResultImage(int resultCode, Intent data) {
    (resultCode == RESULT_OK ? DataChannelAction.SELECTED_PICTURE : DataChannelAction.CANCELLED_PICTURE).send(dc);
    CallParameters.setSharePictureGalleryDisplayed(call, false);
    if (resultCode == RESULT_OK) {
      onActivityResultPicture(data.getData(), ScreenshareProducerMode.IMAGE_GALLERY);
    }
  }

  /**
   * The earlier seek and paused state are cleared before the new URI is loaded. Video is started
   * if idle; otherwise updateAll() switches the running producer to the player.
   */
  private void onActivityResultVideo(int resultCode, Intent data) {
    (resultCode == RESULT_OK ? DataChannelAction.SELECTED_VIDEO : DataChannelAction.CANCELLED_VIDEO).send(dc);
    CallParameters.setShareVideoGalleryDisplayed(call, false);
    if (resultCode == RESULT_OK) {
      Uri uri = data.getData();
      if (uri != null) {
        Bundle extras = parameters.extras();
        extras.remove(PARAMETER_VIDEO_URI_PAUSED);
        extras.remove(PARAMETER_VIDEO_URI_SEEK);
        videoProducerPlayerView.resetState();
        videoProducerPlayerView.loadUri(uri);
        extras.putParcelable(PARAMETER_VIDEO_URI, uri);
        VideoModule video = call.video();
        if (!video.isSending()) {
          video.releaseProducer();
          video.start();
        } else {
          updateAll();
        }
      }
    }
  }

  /**
   * Any result code other than OK or CANCELED is ignored, and nothing is sent to the peer.
   */
  private void onActivityResultEnableGps(int resultCode) {
    switch (resultCode) {
      case RESULT_OK:
        DataChannelAction.LOCATION_SERVICES_ACCEPT.send(dc);
        startLocationService();
        break;
      case RESULT_CANCELED:
        DataChannelAction.LOCATION_SERVICES_DENY.send(dc);
        break;
      default:
        break;
    }
  }

  /**
   * OK reports acceptance and passes the capture grant on; CANCELED reports denial.
   */
  private void onActivityResultMediaProjection(int resultCode, Intent data) {
    switch (resultCode) {
      case RESULT_OK:
        DataChannelAction.SCREENCAST_ACCEPT.send(dc);
        startScreencast(resultCode, data);
        break;
      case RESULT_CANCELED:
        DataChannelAction.SCREENCAST_DENY.send(dc);
        break;
      default:
        break;
    }
  }

  /**
   * Reached when the user comes back from the system settings page; whether the permission is now
   * held decides between starting the screen-cast flow again and denying it.
   */
  private void onActivityResultDrawOverlayPermission() {
    if (Util.canDrawOverlays(this)) {
      startScreencast();
    } else {
      DataChannelAction.SCREENCAST_DENY.send(dc);
    }
  }

  @Nullable private VideoProducer getVideoProducer() {
    return call.video().producer();
  }

  /**
   * Recycles the bitmap only after the base task finishes with it, which is why saveMedia() never
   * recycles its snapshot.
   */
  private static class SaveMediaAndRecycleTask extends SaveMediaTask {

    private SaveMediaAndRecycleTask(@NonNull Context context, @NonNull Bitmap bitmap, @NonNull Metadata metadata) {
      super(context, bitmap, metadata);
    }

    @Override protected void onPostExecute(Media media) {
      super.onPostExecute(media);
      bitmap.recycle();
    }
  }

  @Override public void onDeviceAttached(@NonNull Device device) {
    Log.d("CallActivity", "onDeviceAttached() called with: device = [" + device + "]");
    Util.requestUsbCameraIfNeeded(this);
  }

  /**
   * The view update is posted to Universal.uiHandler() rather than run in the callback, so it runs
   * on that handler's thread.
   */
  @Override public void onDeviceDetached(@NonNull Device device) {
    Universal.uiHandler().post(new Runnable() {
      @Override public void run() {
        updateAll();
      }
    });
  }

  @Override public void onDevicePermissionGranted(@NonNull Device device) {
    Log.d("CallActivity", "onDevicePermissionGranted() called with: device = [" + device + "]");
    Universal.uiHandler().post(new Runnable() {
      @Override public void run() {
        updateAll();
      }
    });
  }

  @Override public void onDevicePermissionDenied(@NonNull Device device) {
    // Ignore
  }

  /**
   * Only a proposition in the CREATED state opens the dialog; other states are ignored here.
   */
  private void handleProposition(Proposition proposition) {
    if (proposition.is(Proposition.State.CREATED)) {
      PropositionDialogFragment.show(getFragmentManager(), proposition);
    }
  }

  /**
   * Orientation is locked while the proposition dialog is up and returned to the sensor when it
   * closes.
   */
  @Override public void onPropositionDialogShown() {
    Trace.d("onPropositionDialogShown()");
    Ui.lockOrientation(this);
  }

  @Override public void onPropositionDialogDismissed() {
    Trace.d("onPropositionDialogDismissed()");
    Ui.requestOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
  }

  /**
   * True when the service has no configuration, the client is DISCONNECTING or IDLE, or the given
   * call is null or ENDED.
   */
  private boolean shouldFinish(Call call) {
    return (UniversalService.getConfiguration() == null) ||
        ((Rtcc.instance().status()) == Rtcc.Status.DISCONNECTING ||
            (Rtcc.instance().status()) == Rtcc.Status.IDLE ||
            ((call == null) || (call.status() == Call.Status.ENDED)));
  }

  /**
   * True only for an active call with no video or screen-share in either direction and no pending
   * hangup request; it keeps the controls visible and shows the no-media label.
   */
  private boolean noMediaStream() {
    if (call == null) {
      return false;
    }
    if (call.status() != Call.Status.ACTIVE) {
      return false;
    }
    VideoModule videoModule = call.video();
    ScreenshareModule screenshareModule = call.screenshare();
    if (videoModule.isSending() || videoModule.isReceiving()) {
      return false;
    }
    if (screenshareModule.isSending() || screenshareModule.isReceiving()) {
      return false;
    }
    if (Util.hasRequestHangup(call)) {
      return false;
    }
    return true;
  }
}
