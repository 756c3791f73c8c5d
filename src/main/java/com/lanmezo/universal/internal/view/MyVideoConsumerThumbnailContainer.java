/*
 * Runs a horizontally scrolling strip of participant video thumbnails and positions it through a
 * FloatingListener. configure must run first; until then size and visibility changes do not
 * reposition the strip. The touch handlers stop horizontal scrolling once a gesture moves
 * vertically past the touch slop. updateConsumers keeps the strip's child views in line with a
 * participant array, reusing, adding or removing thumbnails and attaching each one as that
 * participant's video consumer.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.util.SystemUiHelper;
import com.lanmezo.universal.model.Configuration;

import net.midanex.sdk.Participant;
import net.midanex.sdk.util.Logger;

public class MyVideoConsumerThumbnailContainer extends HorizontalScrollView {

  // region [log]

  private final static Logger log = Logger.VIDEO_CONSUMER;

  // endregion

  // region [configuration]

  private SystemUiHelper systemUiHelper;

  private SystemBarConfig systemBarConfig;

  private VideoPlayerBar videoPlayerBar;

  // endregion

  // region [internal]

  private ViewGroup container;

  /**
   * Reused output rectangle that getSafeRect fills before the listener is started or restarted.
   */
  @NonNull private final Rect floatingRect = new Rect();

  private Configuration configuration;

  /**
   * Recomputed on each ACTION_DOWN from canScroll and cleared once a vertical drag starts.
   */
  private boolean scrollable = true;

  private boolean isDragging;

  private int touchSlop;

  /**
   * Y position of the last ACTION_DOWN, compared against each move to detect a vertical drag.
   */
  private int initialY;

  private boolean isConfigured = false;

  @Nullable private FloatingListener floatingListener;

  // endregion

  // region [constructors]

  public MyVideoConsumerThumbnailContainer(Context context) {
    super(context);
    init();
  }

  public MyVideoConsumerThumbnailContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public MyVideoConsumerThumbnailContainer(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  @SuppressLint("InflateParams")
  private void init() {
    if (!isInEditMode()) {
      touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }
  }

  public void configure(SystemUiHelper systemUiHelper,
                        SystemBarConfig systemBarConfig,
                        VideoPlayerBar videoPlayerBar,
                        Configuration configuration) {
    this.systemUiHelper = systemUiHelper;
    this.systemBarConfig = systemBarConfig;
    this.videoPlayerBar = videoPlayerBar;
    // Until this flag is set, onSizeChanged, updatePosition and onVisibilityChange do nothing.
    this.isConfigured = true;
    this.configuration = configuration;
  }

  // endregion

  // region [overrides]

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The first child must be a ViewGroup; it holds the thumbnails and is used by canScroll and
    // updateConsumers.
    container = (ViewGroup) getChildAt(0);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (isConfigured) {
      if (floatingListener!=null) {
        floatingListener.fixPosition(true);
      }
    }
  }

  // endregion

  // region [position & visibility hacks]

  public void updatePosition() {
    if (isConfigured) {
      if (floatingListener==null) {
        // The listener is created only once, on the first call after configure; later calls leave
        // it in place.
        floatingListener = new FloatingListener(this, configuration);
        FloatingListener.getSafeRect(floatingListener, floatingRect, 0, systemUiHelper, systemBarConfig, videoPlayerBar, getContext());
        floatingListener.start(floatingRect);
      }
    }
  }

  public void onVisibilityChange() {
    if (isConfigured) {
      if (floatingListener!=null) {
        FloatingListener.getSafeRect(floatingListener, floatingRect, 0, systemUiHelper, systemBarConfig, videoPlayerBar, getContext());
        // Only an existing listener is restarted, with a newly computed safe rectangle.
        floatingListener.restart(floatingRect);
      }
    }
  }

  // endregion

  // region [touch management/workaround]

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(@NonNull MotionEvent event) {
    if (isEnabled()) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // A down event is consumed only when the content can scroll and no vertical drag is
          // active; otherwise the press passes to other views.
          return scrollable && !isDragging && super.onTouchEvent(event);
        default:
          return super.onTouchEvent(event);
      }
    }
    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
    if (isEnabled()) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          scrollable = canScroll();
          initialY = (int) event.getY();
          break;
        case MotionEvent.ACTION_MOVE:
          // Vertical movement beyond the slop turns the gesture into a drag: scrolling stops until
          // the next down event, and isDragging is cleared on up or cancel.
          if (Math.abs(((int) event.getY()) - initialY) > touchSlop) {
            scrollable = false;
            isDragging = true;
          }
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          isDragging = false;
          break;
      }
      return scrollable && !isDragging && super.onInterceptTouchEvent(event);
    }
    return false;
  }

  private boolean canScroll() {
    boolean result = false;
    if (container != null) {
      int childWidth = container.getWidth();
      // This cast requires the view's parent to be a FrameLayout.
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
      // Scrolling is possible only when the row is wider than this view once padding is added and
      // margins are subtracted.
      result = getWidth() < childWidth + getPaddingLeft() + getPaddingRight() - params.leftMargin - params.rightMargin;
    }
    return result;
  }

  // endregion

  // region [consumer management]

  public void updateConsumers(@NonNull Participant[] participants, boolean canMainVideoConsumerGoThumbnail) {
    // When the main consumer cannot become a thumbnail, participants[0] is skipped: with 3
    // participants, p starts at 1 and k is 2.
    int p = canMainVideoConsumerGoThumbnail ? 0 : 1;
    int k = canMainVideoConsumerGoThumbnail ? participants.length : participants.length - 1;
    // The loop runs over whichever is larger, the existing thumbnails or the participants needing
    // one, so it can both add and remove views.
    int count = Math.max(container.getChildCount(), k);
    for (int i = 0; i < count; i++) {
      MyVideoConsumerThumbnailView thumbnail = (MyVideoConsumerThumbnailView) container.getChildAt(i);
      Participant participant = (p < participants.length) ? participants[p] : null;
      if (thumbnail != null || participant != null) {
        if (thumbnail == null) {
          // New views are appended at the end, so each later index still finds no child and adds
          // another one, in order.
          addThumbnail(participant);
        }
        else {
          if (participant == null) {
            // more thumbnails than participants: remove the extra ones
            removeThumbnails(i);
            return;
          }
          // A consumer is set only when it changed; a thumbnail that is already attached is just
          // redrawn.
          if (participant.videoConsumer() != thumbnail) {
            participant.videoConsumer(thumbnail);
          }
          else {
            thumbnail.postInvalidate();
          }
        }
        p++;
        continue;
      }
      break;
    }
  }

  private void removeThumbnails(int index) {
    // Removes every child from index to the end.
    container.removeViews(index, container.getChildCount() - index);
  }

  private void addThumbnail(@NonNull Participant participant) {
    MyVideoConsumerThumbnailView thumbnail = createThumbnail();
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    container.addView(thumbnail, params);
    participant.videoConsumer(thumbnail);
  }

  private MyVideoConsumerThumbnailView createThumbnail() {
    MyVideoConsumerThumbnailView thumbnail = new MyVideoConsumerThumbnailView(getContext());
    // Thumbnails start hidden; their debug display follows the global on-screen display setting.
    thumbnail.setVisibility(View.GONE);
    thumbnail.setDebugEnabled(Universal.settings().onScreenDisplay().get());
    return thumbnail;
  }

  // endregion

}
