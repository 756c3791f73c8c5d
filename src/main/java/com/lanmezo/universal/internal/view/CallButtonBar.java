/*
 * Builds a strip of call buttons from a comma-separated list of button ordinals, and keeps them in
 * step with a live call. `build` stores the configuration, picks the local or remote list and
 * inflates one `CallButtonImageView` per type. `update` then reads the call's audio, video,
 * screenshare and recording modules, or the stored remote state, and sets each button's enabled
 * and activated flags. A disabled button collapses through its own animation. `update` does
 * nothing until `build` has run. Every button's clicks come back here and go to the listener
 * together with `isRemote`.
 */
package com.lanmezo.universal.internal.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.util.Ui;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;

public class CallButtonBar extends LinearLayout implements View.OnClickListener {

    /**
     * `show` fades in with the decelerating curve and `hide` fades out with the accelerating one.
     * The 1.5 factor makes both curves steeper than the default of 1.
     */
    public static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator(1.5f);
    public static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    private TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String localLabel;
    private String remoteLabel;
    /**
     * Set by `build`. It chooses which button list is inflated, whether `update` reads remote
     * state or local modules, which label is drawn, and is passed with every click.
     */
    private boolean isRemote;

    @Nullable
    private Listener listener;
    @Nullable
    private Configuration configuration;
    /**
     * Taken once from the configuration in `build`. `update` reads the remote flags from this
     * object and does not fetch it again.
     */
    @Nullable
    private RemoteState remoteState;

    public CallButtonBar(Context context) {
        super(context);
        init();
    }

    public CallButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CallButtonBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout editor has no `Configuration`, so a fixed preview list is inflated. The
        // ordinals give "0,3,1,4,2,6,5,17,", and the trailing separator adds no entry because
        // `String.split` drops trailing empty strings.
        if (isInEditMode()) {
            StringBuilder sb = new StringBuilder();
            sb.append(CallButtonImageView.Type.MICRO.ordinal()).append(CallButtonImageView.Type.SEPARATOR);
            sb.append(CallButtonImageView.Type.AUDIO_SOURCE.ordinal()).append(CallButtonImageView.Type.SEPARATOR);
            sb.append(CallButtonImageView.Type.VIDEO.ordinal()).append(CallButtonImageView.Type.SEPARATOR);
            sb.append(CallButtonImageView.Type.VIDEO_PAUSE_RESUME.ordinal()).append(CallButtonImageView.Type.SEPARATOR);
            sb.append(CallButtonImageView.Type.VIDEO_SOURCE.ordinal()).append(CallButtonImageView.Type.SEPARATOR);
            sb.append(CallButtonImageView.Type.FLASH.ordinal()).append(CallButtonImageView.Type.SEPARATOR);
            sb.append(CallButtonImageView.Type.SHARE_MEDIA.ordinal()).append(CallButtonImageView.Type.SEPARATOR);
            sb.append(CallButtonImageView.Type.HANGUP.ordinal()).append(CallButtonImageView.Type.SEPARATOR);
            inflate(sb.toString());
        }

        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // 14 dp is converted to pixels so the label has the same physical size on every screen
        // density.
        labelPaint.setTextSize(Ui.dp2px(14f, getResources()));
        localLabel = getContext().getString(R.string.universal_call_local_bar_label);
        remoteLabel = getContext().getString(R.string.universal_call_remote_bar_label);
    }

    /**
     * Must be called before `update`, which returns at once while `configuration` is null.
     */
    public void build(@NonNull Configuration configuration, boolean isRemote) {
        this.configuration = configuration;
        this.remoteState = configuration.remoteStateOrDefault();
        this.isRemote = isRemote;
        // Drawing is switched on only for the remote bar. The label itself is still drawn from
        // `dispatchDraw`.
        this.setWillNotDraw(!isRemote);
        inflate(isRemote ? configuration.buttonsRemote() : configuration.buttons());
    }

    private void inflate(String buttons) {
        Context context = getContext();
        EnumSet<CallButtonImageView.Type> share = EnumSet.of(CallButtonImageView.Type.SHARE_MEDIA,
                                                             CallButtonImageView.Type.SHARE_PHOTO,
                                                             CallButtonImageView.Type.SHARE_PICTURE,
                                                             CallButtonImageView.Type.SCREENCAST,
                                                             CallButtonImageView.Type.SNAPSHOT);
        // `valuesOf` leaves null for entries that are not numbers or not known ordinals. The
        // `LinkedHashSet` keeps the first-seen order and drops repeats, so "0,0,17" gives MICRO
        // then HANGUP.
        LinkedHashSet<CallButtonImageView.Type> types = new LinkedHashSet<>(Arrays.asList(CallButtonImageView.Type.valuesOf(buttons)));
        CallButtonImageView view;
        boolean inflatedStop = false;
        for (CallButtonImageView.Type type: types) {
            if (type == null) {
                continue;
            }
            // One shared stop button is put just before the first sharing button, unless the list
            // already has SHARE_STOP. For example, "5,10" inflates SHARE_STOP, SHARE_MEDIA,
            // SHARE_PHOTO.
            if (!inflatedStop && share.contains(type) && !types.contains(CallButtonImageView.Type.SHARE_STOP)) {
                inflatedStop = true;
                this.addView(CallButtonImageView.Type.SHARE_STOP.inflate(context,this));
            }
            view = type.inflate(context,this);
            // A type may decline to inflate. VIDEO_SOURCE does so on a local bar with fewer than
            // two cameras.
            if (view != null) {
                this.addView(view);
            }
        }
    }

    public boolean isRemote() {
        return isRemote;
    }

    public void update(@Nullable Call call) {
        // Button state is only meaningful for an active call. In any other status the buttons keep
        // whatever state they last had.
        if (call == null || call.status() != Call.Status.ACTIVE || configuration == null) {
            return;
        }
        final AudioModule audio = call.audio();
        final VideoModule video = call.video();
        final VideoProducer producer = video.producer();
        final boolean usbProducer = producer instanceof UvcProducer;
        final MyVideoProducerCameraView cameraProducer = producer instanceof MyVideoProducerCameraView ? (MyVideoProducerCameraView)producer : null;
        final ScreenshareModule screenshare = call.screenshare();
        final RecordingModule recordingModule = call.conference().recording();
        final boolean isConference = call.isConference();
        final boolean mediaSend = video.isSending();
        final boolean isRecording = recordingModule.isRecording();
        final boolean shareSend = screenshare.isSending();
        final boolean shareReceive = screenshare.isReceiving();
        final boolean mediaReceive = video.isReceiving();
        final boolean playerProducer = producer instanceof MyVideoProducerPlayerView;
        // With no remote state, every remote flag is false, so remote-side buttons show inactive
        // and, where a flag gates them, disabled.
        final boolean has_remote = remoteState != null;
        final boolean remote_muted = has_remote && remoteState.isMuted();
        final boolean remote_cameraEnabled = has_remote && remoteState.isCameraEnabled();
        final boolean remote_cameraPaused = has_remote && remoteState.isCameraPaused();
        final boolean remote_flashAvailable = has_remote && remoteState.isFlashAvailable();
        final boolean remote_playerEnabled = has_remote && remoteState.isPlayerEnabled();
        final boolean remote_playerPaused = has_remote && remoteState.isPlayerPaused();
        final boolean remote_flashEnabled = has_remote && remoteState.isFlashEnabled();
        // "Sharing" also counts sending video from a player producer. Receiving counts when remote
        // video arrives while the remote player is on. Any one of these disables the share-start
        // buttons below.
        final boolean shareSendGlobal = shareSend || (mediaSend && playerProducer);
        final boolean shareReceivedGlobal = shareReceive || (mediaReceive && remote_playerEnabled);
        final boolean shareDisableGlobal = shareSendGlobal || shareReceivedGlobal;
        final boolean mediaGlobal = mediaSend || mediaReceive || shareSend || shareReceive;
        CallButtonImageView view;
        View child;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if (!(child instanceof CallButtonImageView)) {
                continue;
            }
            view = (CallButtonImageView) child;
            switch (view.getType()) {
                // Covers GEOLOCATION and any other type without its own case: always enabled.
                default:
                    view.setEnabled(true);
                    break;
                case FLASH:
                    if (isRemote) {
                        view.setActivated(remote_flashEnabled);
                        view.setEnabled(remote_flashAvailable && !remote_cameraPaused);
                    } else {
                        view.setEnabled(cameraProducer != null && cameraProducer.isFlashAvailable() && !cameraProducer.isPaused());
                        view.setActivated(cameraProducer != null && cameraProducer.isFlashEnabled());
                    }
                    break;
                case MICRO:
                    view.setActivated(isRemote ? !remote_muted : !audio.isRecorderMuted());
                    view.setEnabled(true);
                    break;
                case SAVE_MEDIA:
                    view.setEnabled(mediaGlobal);
                    break;
                case AUDIO_SOURCE:
                    // The image level picks the icon variant: 0 when audio goes to the headset, 1
                    // for any other route. The remote side cannot switch the local audio route.
                    view.setImageLevel(audio.route() == AudioModule.AudioRoute.HEADSET ? 0 : 1);
                    view.setEnabled(!isRemote);
                    break;
                case VIDEO:
                    view.setActivated(isRemote ? remote_cameraEnabled : mediaSend);
                    // On the local bar, the camera toggle is disabled while a player producer
                    // supplies the video.
                    view.setEnabled(isRemote || !playerProducer);
                    break;
                case VIDEO_SOURCE:
                    view.setEnabled(isRemote ? remote_cameraEnabled : (mediaSend && cameraProducer != null));
                    break;
                case VIDEO_PAUSE_RESUME:
                    if (isRemote) {
                        view.setActivated(remote_cameraPaused);
                        view.setEnabled(remote_cameraEnabled);
                    } else {
                        // Pause/resume needs a camera or USB producer. The paused flag is read
                        // through `MyVideoProducer`.
                        boolean supportPauseResume = cameraProducer != null || usbProducer;
                        view.setActivated(supportPauseResume && producer instanceof MyVideoProducer && ((MyVideoProducer) producer).isPaused());
                        view.setEnabled(supportPauseResume && mediaSend);
                    }
                    break;
                case SHARE_MEDIA:
                    view.setEnabled(!shareDisableGlobal);
                    if (isRemote) {
                        view.setActivated(shareReceive);
                    } else {
                        view.setActivated(shareSend);
                    }
                    break;
                case SCREENCAST:
                case SHARE_PICTURE:
                case SHARE_PHOTO:
                case SNAPSHOT:
                    view.setEnabled(!shareDisableGlobal);
                    break;
                case MESSAGES:
                case HANGUP:
                    view.setEnabled(true);
                    break;
                case ERASE:
                    // Enabled while a screen share runs either way, while the local producer is
                    // paused, or, for a host, while the remote camera or player is on and paused.
                    view.setEnabled(shareSend || shareReceive || (producer instanceof MyVideoProducer && ((MyVideoProducer) producer).isPaused()) ||
                                    (configuration.role() == Input.Role.HOST && ((remote_cameraEnabled && remote_cameraPaused) || (remote_playerEnabled && remote_playerPaused))));
                    break;
                case SHARE_STOP:
                    // The stop button is always drawn activated. Its enabled flag alone decides
                    // whether it shows, which is only while the matching send or receive share is
                    // running.
                    view.setActivated(true);
                    if (isRemote) {
                        view.setEnabled(shareReceivedGlobal);
                    } else {
                        view.setEnabled(shareSendGlobal);
                    }
                    break;
                case RECORDING_PAUSE_RESUME:
                    view.setActivated(isConference && isRecording);
                    // Recording controls work only in a conference whose recording has started and
                    // not stopped.
                    view.setEnabled(isConference && !recordingModule.isStopped() && recordingModule.isStarted());
                    break;
            }
        }
    }

    public void setOnCallButtonClickListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Each button's click listener is this bar (set in `Type.inflate`), so one handler reports
        // the button type and which side the bar controls.
        if (v instanceof CallButtonImageView && listener != null) {
            this.listener.onCallButtonClick(((CallButtonImageView) v).getType(), isRemote);
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    public interface Listener {
        void onCallButtonClick(@NonNull CallButtonImageView.Type type, boolean isRemote);
    }

    public void show() {
        // Clearing the listener stops a hide that is still running from setting the bar GONE when
        // it ends. Visibility is set right away so the fade-in can be seen.
        this.animate()
            .setListener(null)
            .alpha(1)
            .setInterpolator(DECELERATE_INTERPOLATOR)
            .start();
        this.setVisibility(VISIBLE);
    }

    public void hide() {
        // GONE is set only when the fade ends, so the bar stays visible while it fades out.
        this.animate().alpha(0).setInterpolator(ACCELERATE_INTERPOLATOR).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // With centre alignment on the paint, the x position is the middle of the canvas. The text
        // height is descent minus ascent.
        int centerx = canvas.getWidth() / 2;
        float txtHeight = labelPaint.descent() - labelPaint.ascent();
        if (isRemote) {
            if (!TextUtils.isEmpty(remoteLabel)) {
                // The remote label's baseline sits one text height past the canvas bottom. The
                // local label's baseline is at y = 0.
                canvas.drawText(remoteLabel, centerx, txtHeight + canvas.getHeight(), labelPaint);
            }
        } else if (!TextUtils.isEmpty(localLabel)) {
            canvas.drawText(localLabel, centerx, 0, labelPaint);
        }
    }
}
