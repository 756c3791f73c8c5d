/*
 * Shows the ongoing call as a small floating window drawn over other apps, built from two
 * WindowManager windows: an invisible full-screen root view that serves only to measure the screen
 * and notice size changes, and a draggable call view holding the remote video, a fullscreen button
 * and a hang-up button. A single lazily created instance holds all state, and the static show,
 * hide and terminate calls drive doShow and doHide. doShow and doHide register and unregister that
 * instance on the SDK event bus. While it is registered, audio, video and participant events
 * refresh the video view, an ended call hides the overlay, and LocationEvent moves it. Positions
 * are kept as fractions of the screen so they survive hiding and rotation.
 */
package com.lanmezo.universal.internal.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.internal.service.UniversalServiceNotification;
import com.lanmezo.universal.internal.util.Ui;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.util.Trace;

import net.midanex.sdk.Call;
import net.midanex.sdk.Event;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.internal.view.VideoConsumerView;
import net.midanex.sdk.util.ScaleType;

public class CallOverlay implements View.OnClickListener {

    /**
     * Position of the call view's centre as fractions of the root view's width and height, where
     * 0.5 is the screen centre. margin raises the lower clamp bound on each axis by 8 dp when
     * moving there.
     */
    public class Coordinates {
        // between 0.0 and 1.0
        private float percentX;
        private float percentY;
        private boolean margin;
        public Coordinates(float x, float y, boolean margin){
            this.percentX = x;
            this.percentY = y;
            this.margin = margin;
        }
    }

    /**
     * Only instance, created by instance() from the application context and kept for the life of
     * the process.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static volatile CallOverlay singleton;

    /**
     * Milliseconds within which a second tap on hang-up ends the call; see onClick.
     */
    private static final int HANGUP_TAP_TIMEOUT = 5 * 1000;

    private final Context context;
    private final LayoutInflater inflater;
    private final WindowManager windowManager;

    @Nullable
    private View rootView;
    @Nullable
    private View callView;

    /**
     * Time of the tap that showed the "tap again" toast. It starts at 0, so the first tap always
     * shows the toast.
     */
    private long lastHangupTry;

    /**
     * True only between a successful doShow and doHide. Touch, animation and update code checks it
     * to ignore work that arrives after hiding.
     */
    private boolean isShown = false;

    @Nullable
    private VideoConsumerView consumerView;

    /**
     * Set from show() arguments or saved in removeCallView, and cleared by terminate. Null means
     * the default spot in the top-left corner with margin.
     */
    private Coordinates coordinates;  // last known position of the call view

    private CallOverlay(@NonNull Context context) {
        this.context = context.getApplicationContext();
        // The inflater carries the library theme so the call layout gets its styled attributes
        // even though the context is the application one.
        this.inflater = LayoutInflater.from(new ContextThemeWrapper(context, R.style.universal_Theme));
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @NonNull
    private static CallOverlay instance(@NonNull Context context) {
        if (singleton == null) {
            synchronized (ScreenCastOverlay.class) {
                if (singleton == null) {
                    singleton = new CallOverlay(context.getApplicationContext());
                }
            }
        }
        return singleton;
    }

    /**
     * If the overlay is already visible, this only moves the call view, with animation, when
     * coordinates are given. Otherwise it builds the windows, then refreshes the service
     * notification and asks the screen-cast overlay to take focus; those two calls run whether or
     * not doShow had the overlay permission.
     */
    public static void show(@NonNull Context context, @Nullable Coordinates coordinates) {
        final CallOverlay overlay = instance(context);
        if (overlay.isShown) {
            // Call overlay is already shown, we just move it
            if (coordinates != null) {
                overlay.moveCallViewTo(coordinates.percentX, coordinates.percentY, true, coordinates.margin);
            }
        } else {
            // Display call overlay
            overlay.doShow(coordinates);
            UniversalServiceNotification.show(UniversalService.instance());
            ScreenCastOverlay.forceFocus();

        }
    }

    public static void show(@NonNull Context context) {
        show(context, null);
    }

    /**
     * Tests the field first so hiding never creates an instance. The windows are removed and the
     * service notification refreshed only if the overlay is shown.
     */
    public static void hide(@NonNull Context context) {
        if (singleton != null) {
            final CallOverlay overlay = instance(context);
            if (overlay.isShown) {
                overlay.doHide();
                UniversalServiceNotification.show(UniversalService.instance());
            }
        }
    }

    /**
     * Hiding saves the current position in removeCallView, so coordinates are cleared afterwards
     * to make the next show start at the default corner.
     */
    public static void terminate(@NonNull Context context) {
        if (singleton != null) {
            hide(context);
            singleton.coordinates = null;
        }
    }

    public static boolean isShown() {
        return singleton != null && singleton.isShown;
    }

    /**
     * Without the draw-over-apps permission, this posts a notification asking for it and leaves
     * isShown false. Otherwise the root view is added before the call view because addCallView
     * positions the call view from the root view's size.
     */
    private void doShow(@Nullable Coordinates coordinates) {
        if (!Util.canDrawOverlays(context)) {
            Trace.w("Manifest.permission.SYSTEM_ALERT_WINDOW not granted");
            UniversalNotification.OVERLAY_PERMISSION_REQUIRED.show(context);
        } else {
            if (coordinates != null) {
                this.coordinates = coordinates;
            }
            // Cancel potential shown notification
            UniversalNotification.OVERLAY_PERMISSION_REQUIRED.cancel(context);

            Rtcc.instance().bus().register(this);

            addRootView();
            addCallView();

            // Must be set before updateConsumerView, which does nothing while isShown is false.
            isShown = true;

            updateConsumerView();
        }
    }

    private void addRootView() {
        this.rootView = new View(context) {
            {
                setWillNotDraw(true);
            }
            @Override
            protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
                super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
                // Skips the first layout, where the old sizes are 0, and any zero size. On a later
                // change such as rotation, the call view is clamped back inside the new bounds.
                if (!(oldWidth == 0 || oldHeight == 0) && !(newWidth == 0 || newHeight == 0)) { // Not the first time we're ever called
                    fixCallViewPosition();
                }
            }
        };

        // Full-screen, not focusable and not touchable, so input passes through to the apps below
        // while its size still tracks the screen.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                getRootType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT);

        ViewUtils.addViewSilently(windowManager, rootView, params);
    }

    /**
     * Android O and later need TYPE_APPLICATION_OVERLAY for app overlays; older versions use the
     * system overlay type.
     */
    private static int getRootType() {
        return (com.lanmezo.universal.util.Util.hasO()) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    }

    @SuppressLint("InflateParams")
    private void addCallView() {
        // Inflated with no parent because it becomes its own window.
        callView = inflater.inflate(R.layout.universal_view_overlay_call, null);

        callView.findViewById(R.id.universal_overlay_fullscreen).setOnClickListener(this);
        callView.findViewById(R.id.universal_overlay_hangup).setOnClickListener(this);

        consumerView = callView.findViewById(R.id.universal_overlay_video_consumer);
        // The on-screen debug display follows the onScreenDisplay setting, and CROP scaling makes
        // the video fill the small view.
        consumerView.setDebugEnabled(Universal.settings().onScreenDisplay().get());
        consumerView.setScaleType(ScaleType.CROP);

        // NOT_TOUCH_MODAL lets touches outside the call view reach the windows behind it, while
        // touches on the view are handled here.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getViewType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSPARENT);

        // With the secureScreen setting on, FLAG_SECURE keeps the overlay out of screenshots and
        // non-secure displays.
        if (Universal.settings().secureScreen().get()) {
            params.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        }

        // We set image view scalex, scaley and alpha to 0 before we show it
        callView.setScaleX(0f);
        callView.setScaleY(0f);
        callView.setAlpha(0f);

        // And we scale it up to normal
        callView.animate()
                .scaleX(1f).scaleY(1f).alpha(1f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();

        // Drags the window. On down it stores the window offset and the raw touch point. On move,
        // up or cancel it adds the finger's travel to the stored offset and clamps the result so
        // the view stays fully inside the root view.
        callView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX, initialY;
            private float initialTouchX, initialTouchY;

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Ignores touches that arrive after hiding, when the views are gone.
                if (rootView == null || callView == null || !isShown) {
                    return false;
                }

                final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) v.getLayoutParams();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Remember the initial position.
                        initialX = layoutParams.x;
                        initialY = layoutParams.y;

                        // Get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        // Returning true on down is what makes the later move and up events
                        // arrive.
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_CANCEL:
                        // Example: a window at x=0, with the finger down at raw 500 and now at
                        // 620, gives moveX=120.
                        final int moveX = initialX + (int) (event.getRawX() - initialTouchX);
                        final int moveY = initialY + (int) (event.getRawY() - initialTouchY);

                        final int halfHeight = rootView.getHeight() / 2;
                        final int halfWidth = rootView.getWidth() / 2;
                        final int maxWidth = v.getWidth();
                        final int maxHeight = v.getHeight();

                        // Offsets are measured from the screen centre. With a 1080 px wide root
                        // and a 300 px wide view, x may range from -390 to 390, which keeps both
                        // edges on screen.
                        final int minX = -halfWidth + maxWidth / 2;
                        final int maxX = halfWidth - maxWidth / 2;
                        final int minY = -halfHeight + maxHeight / 2;
                        final int maxY = halfHeight - maxHeight / 2;

                        layoutParams.x = minMax(minX, moveX, maxX);
                        layoutParams.y = minMax(minY, moveY, maxY);

                        windowManager.updateViewLayout(v, layoutParams);

                        return true;
                    default:
                        break;

                }
                return false;
            }
        });
        ViewUtils.addViewSilently(windowManager, callView, params);

        if (coordinates != null) {
            moveCallViewTo(coordinates.percentX, coordinates.percentY, false, coordinates.margin);
        } else {
            moveCallViewTo(0f, 0f, true, true);
        }
    }

    private static int getViewType() {
        return (com.lanmezo.universal.util.Util.hasO()) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * Clamps value to [min, max]. If min exceeds max, as when the view is larger than the screen,
     * max wins.
     */
    private static int minMax(int min, int value, int max) {
        return Math.min(Math.max(min, value), max);
    }

    /**
     * Unregisters first so no event refreshes the views during removal. The call view goes before
     * the root view because removeCallView reads the root view's size to save the position.
     */
    private void doHide() {
        Rtcc.instance().bus().unregister(this);

        removeCallView();
        removeRootView();

        isShown = false;
    }

    /**
     * Releases the participant's video consumer before dropping the view reference, then saves the
     * position as fractions.
     */
    private void removeCallView() {
        if (consumerView != null) {
            // Unsubscribe from immediate updates then reset the consumer view
            Participant participant = consumerView.participant();
            if(participant != null) {
                participant.releaseVideoConsumer();
            }
            consumerView = null;
        }

        if (callView != null) {
            // Save coordinates before removing the view
            if (this.rootView != null) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) callView.getLayoutParams();
                float width = rootView.getWidth();
                float height = rootView.getHeight();
                // Inverse of the mapping in moveCallViewTo: offset -366 on a 1080 px root gives
                // (-366 + 540) / 1080 ≈ 0.16.
                float x = (params.x + width / 2) / width;
                float y = (params.y + height / 2) / height;
                // Saved without margin so the next show restores this exact spot instead of
                // re-applying the inset.
                coordinates = new Coordinates(x, y, false); 
                // The window is removed only when the shrink animation ends. callView is nulled at
                // once, so later code already treats it as gone.
                animateAndRemove(callView, windowManager);
            } else {
                // No root view pretty strange
                ViewUtils.removeViewSilently(windowManager, callView, false);
            }
            callView = null;
        }
    }

    /**
     * Shrinks and fades the view to nothing, then removes its window from the animation's end
     * callback.
     */
    private void animateAndRemove(final View view, final WindowManager windowManager) {
        // Using ViewPropertyAnimator removes the need for a separate AnimatorSet object
        view.animate().scaleX(0f).scaleY(0f).alpha(0)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        ViewUtils.removeViewSilently(windowManager, view, false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
    }

    private void removeRootView() {
        if (rootView != null) {
            ViewUtils.removeViewSilently(windowManager, rootView, false);
            rootView = null;
        }
    }

    /**
     * Fullscreen opens CallActivity only while Universal reports ACTIVE. Hang-up needs two taps
     * within HANGUP_TAP_TIMEOUT: the first shows a toast and records the time. A second tap 3 s
     * later stops the service, while one 6 s later just shows the toast again.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.universal_overlay_fullscreen) {
            if (Universal.is(Universal.Status.ACTIVE)) {
                CallActivity.start(context);
            }
        } else if (id == R.id.universal_overlay_hangup) {
            final long now = System.currentTimeMillis();
            if (now - lastHangupTry > HANGUP_TAP_TIMEOUT) {
                Toast.makeText(context, R.string.universal_call_hangup_again, Toast.LENGTH_LONG).show();
                lastHangupTry = now;
            } else {
                UniversalService.stop();
            }
        }
    }

    /**
     * Audio, video and participant events all refresh the video view, since any of them can change
     * who is shown or whether video is received.
     */
    @Event
    public void onAudioEvent(AudioEvent e) {
        updateConsumerView();
    }

    @Event
    public void onVideoEvent(VideoEvent e) {
        updateConsumerView();
    }

    @Event
    public void onParticipantEvent(ParticipantEvent e) {
        updateConsumerView();
    }

    @Event
    public void onParticipantsEvent(ParticipantsEvent e) {
        // Trigger an update of the consumer view
        updateConsumerView();
    }

    @Event
    public void onCallStatusEvent(StatusEvent e) {
        // Only an ended call hides the overlay; other statuses leave it as it is.
        if (e.status() == Call.Status.ENDED) {
            hide(context);
        }
    }

    /**
     * With no current call, the overlay hides itself. Otherwise the video view is visible only
     * while video is received. It is fed by the first conference participant or, in a one-to-one
     * call, the single participant. When video stops the view is only hidden; the consumer stays
     * attached until removeCallView.
     */
    private void updateConsumerView() {
        final Call call = Rtcc.instance().call().get();
        if (call == null) {
            hide(context);   
        } else if (callView != null && consumerView != null && isShown) {
            final boolean receiving = call.video().isReceiving();
            consumerView.setVisibility(receiving ? View.VISIBLE : View.GONE);

            Participant participant = null;
            // An empty conference leaves participant null, so nothing is attached.
            if (call.isConference()) {
                Participant[] participants = call.conference().participants();
                if(participants.length > 0) {
                    participant = participants[0];
                }
            } else {
                participant = call.participant();
            }

            if (receiving && participant != null) {
                participant.videoConsumer(consumerView);
            }
        }
    }

    /**
     * Re-clamps the current offset with the same bounds used while dragging; called after the
     * screen size changes.
     */
    private void fixCallViewPosition() {
        if (callView != null && rootView != null) {
            final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) callView.getLayoutParams();

            final int halfHeight = rootView.getHeight() / 2;
            final int halfWidth = rootView.getWidth() / 2;
            final int maxWidth = callView.getWidth();
            final int maxHeight = callView.getHeight();

            final int minX = -halfWidth + maxWidth / 2;
            final int maxX = halfWidth - maxWidth / 2;
            final int minY = -halfHeight + maxHeight / 2;
            final int maxY = halfHeight - maxHeight / 2;

            layoutParams.x = minMax(minX, layoutParams.x, maxX);
            layoutParams.y = minMax(minY, layoutParams.y, maxY);

            windowManager.updateViewLayout(callView, layoutParams);
        }
    }
    /**
     * Converts fractions to centre-based offsets: offset = (fraction - 0.5) × root size, clamped
     * between the lower bound (plus 8 dp when addMargin) and the upper bound. Example: fraction 0
     * on a 1080 px root with a 300 px view gives -540, which is clamped to -390, or to -366 with a
     * 24 px margin.
     */
    private void moveCallViewTo(final float percentX, final float percentY, final boolean animate, final boolean addMargin) {
        if (callView != null && rootView != null) {
            // A width of 0 means the view is not measured yet, so no bounds can be computed; the
            // else branch retries on the next pass of the UI loop.
            if (callView.getWidth() != 0 && callView.getHeight() != 0) {
                final WindowManager.LayoutParams params = (WindowManager.LayoutParams) callView.getLayoutParams();

                final int START_X = params.x;
                final int START_Y = params.y;

                final int halfHeight = rootView.getHeight() / 2;
                final int halfWidth = rootView.getWidth() / 2;
                final int maxWidth = callView.getWidth();
                final int maxHeight = callView.getHeight();

                final int minX = -halfWidth + maxWidth / 2;
                final int maxX = halfWidth - maxWidth / 2;
                final int minY = -halfHeight + maxHeight / 2;
                final int maxY = halfHeight - maxHeight / 2;

                final float MARGIN = addMargin ? Ui.dp2px(8f, inflater.getContext().getResources()) : 0;

                final int END_X = minMax((int) (minX + MARGIN), (int) ((percentX - 0.5f) * rootView.getWidth()), maxX);
                final int END_Y = minMax((int) (minY + MARGIN), (int) ((percentY - 0.5f) * rootView.getHeight()), maxY);

                if (!animate) {
                    params.x = END_X;
                    params.y = END_Y;
                    windowManager.updateViewLayout(callView, params);
                } else {
                    // Runs a fraction from 0 to 1 and blends the start and end offsets by it.
                    // Halfway through, with start 0 and end -366, the offset is -183.
                    final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            // Stops the animation if the overlay was hidden in the meantime, since
                            // its window may no longer exist.
                            if (callView == null || !isShown) {
                                valueAnimator.cancel();
                            } else {
                                float ratio = valueAnimator.getAnimatedFraction();
                                params.x = ((int) (START_X * (1f - ratio) + END_X * ratio));
                                params.y = ((int) (START_Y * (1f - ratio) + END_Y * ratio));
                                windowManager.updateViewLayout(callView, params);
                            }
                        }
                    });
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.start();
                }
            } else {
                // Hack to perform while view is not properly layed out
                callView.post(new Runnable() {
                    @Override
                    public void run() {
                        moveCallViewTo(percentX, percentY, animate, addMargin);
                    }
                });
            }
        }
    }

    /**
     * Event carrying target fractions for the call view. When it is posted on the SDK bus while
     * the overlay is shown, onLocationEvent moves the view there with animation and no margin.
     */
    public static class LocationEvent extends net.midanex.sdk.event.Event {

        private final float x, y;

        public LocationEvent(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "LocationEvent{" +
                    "x=" + x +
                    ", y=" + y +
                    '}';
        }
    }

    @Event
    public void onLocationEvent(LocationEvent e) {
        moveCallViewTo(e.x, e.y, true, false);
    }
}
