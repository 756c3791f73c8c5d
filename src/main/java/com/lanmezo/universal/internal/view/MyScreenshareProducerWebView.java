/*
 * Shows a web page as screenshare content and draws remote pointer and drawing marks over it. The
 * call lifecycle runs onBind (stores call and sink and registers for pointer events), then onStart
 * (creates the ScreenshareProducerHandler that feeds the sink), then onStop and onUnbind, which
 * undo those steps in reverse. The handler reports back through the send and size callbacks, which
 * update the on-screen debug overlay. Every URL change is mirrored into the call's parameter
 * extras under "SCREENSHARE_URL", so restore(Call.Parameters) can reload the page that was being
 * shared.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.model.Configuration;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.util.Logger;

@Keep
public class MyScreenshareProducerWebView extends WebView implements ScreenshareProducerHandler.ScreenshareProducerHandlerCallback, ScreenshareModule.PointerReceiver, ScreenshareProducer {

  public static final String BLANK = "about:blank";

  // region [log/who]

  private final static Logger log = Logger.SCREENSHARE_PRODUCER;

  /**
   * Identifier used only in debug log lines; it stays null in edit mode because init skips it
   * there.
   */
  private String who;

  @NonNull private final OnScreenDebug debug = new OnScreenDebug();

  /**
   * Overlay for remote pointer and draw marks; it is created in init, so in edit mode it stays
   * null and configure or drawing calls would fail.
   */
  @NonNull private Drawing drawing;

  /**
   * Exists only between onStart and onStop; onStop tears it down and clears it.
   */
  private ScreenshareProducerHandler handler;

  // endregion

  // region [screenshare]

  private Sink.Screenshare sink;

  private ScreenshareModule screenshare;

  /**
   * Set by onBind and cleared by onUnbind; while it is null, updateUrl does not write the URL to
   * the call.
   */
  @Nullable private Call call;

  // endregion

  // region

  private boolean isStarted;

  @Nullable private View progressBar;

  /**
   * Last URL recorded by updateUrl, or null after blank or unload.
   */
  @Nullable private String internalUrl;

  // endregion

  // region [constructors]

  public MyScreenshareProducerWebView(Context context) {
    super(context);
    init();
  }

  public MyScreenshareProducerWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public MyScreenshareProducerWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  // endregion

  // region [init/configure]

  private void init() {
    // Skipped in the layout editor, leaving who and drawing unset.
    if (!isInEditMode()) {
      who = ViewUtils.whoami(this);
      debug.init(this);
      drawing = new Drawing(getContext());
    }
  }

  public void configure(@NonNull Configuration configuration) {
    drawing.configure(configuration.role());
  }

  // endregion

  // region [debug]

  @UiThread
  public void setDebugEnabled(boolean enabled) {
    infoDebugEnabled(enabled);
    debug.enable(enabled);
    invalidate();
  }

  public boolean isDebugEnabled() {
    return debug.isEnabled();
  }

  // endregion

  // region [Screenshare]

  @Override
  public void onBind(@NonNull Call call, @NonNull Sink.Screenshare sink) {
    // onUnbind expects this to have run first, since it releases the pointer receiver on the
    // screenshare module stored here.
    infoOnBind();
    this.call = call;
    this.screenshare = call.screenshare();
    this.screenshare.pointerReceiver(this);
    this.sink = sink;
    this.debug.bind(call);
  }

  @Override
  public void onStart() {
    infoOnStart();
    isStarted = true;
    debug.start();
    // The handler captures this view into the sink bound in onBind, so onBind must come before
    // onStart.
    handler = new ScreenshareProducerHandler(this, sink);
    handler.setCallback(this);
    DataChannelAction.STARTED_SHARE.send();
  }

  @Override
  public boolean isStarted() {
    return isStarted;
  }

  @Override
  public void onStop() {
    infoOnStop();
    isStarted = false;
    debug.stop();
    // Relies on onStart having created the handler; the field is cleared right after so the
    // stopped handler is not kept.
    handler.teardown();
    handler = null;
    DataChannelAction.STOPPED_SHARE.send();
    postInvalidate();
  }

  @Override
  public void onUnbind() {
    infoOnUnbind();
    sink = null;
    call = null;
    // Stops onPointer calls from the module before the reference is dropped.
    screenshare.releasePointerReceiver();
    screenshare = null;
    debug.unbind();
    postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save();
    // The canvas arrives shifted into page content coordinates; undoing the scroll keeps the
    // overlays fixed to the visible area while the page scrolls under them.
    canvas.translate(getScrollX(), getScrollY());
    drawing.draw(canvas);
    debug.draw(canvas);
    canvas.restore();
  }

  @NonNull
  public Bitmap snapshot() {
    Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.save();
    // View.draw paints from the content origin, so shifting by the negative scroll captures the
    // part of the page that is currently visible, at the view's own size.
    canvas.translate(-getScrollX(), -getScrollY());
    draw(canvas);
    canvas.restore();
    return bitmap;
  }

  // endregion

  // region [ScreenshareProducerHandlerCallback]

  @Override
  public void onScreenshareProducerSend(boolean success) {
    debug.hit(success);
    postInvalidate();
  }

  @Override
  public void onScreenshareProducerSize(int sourceWidth, int sourceHeight, int sharedWidth, int sharedHeight) {
    debug.updateSourceSize(sourceWidth, sourceHeight);
    debug.updateSharedSize(sharedWidth, sharedHeight, true);
  }

  @Override
  public void onScreenshareProducerSize(int screenWidth, int screenHeight) {
    debug.updateSourceSize(screenWidth, screenHeight);
  }

  // endregion

  // region

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    // Hiding the page also hides its progress indicator, which would otherwise stay on screen.
    if (visibility==View.GONE && progressBar!=null) {
      progressBar.setVisibility(View.GONE);
    }
  }

  public void setProgressBar(@Nullable View view) {
    progressBar = view;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    drawing.onSizeChanged(w, h);
    debug.updateScreenSize(w, h);
  }

  @SuppressLint("SetJavaScriptEnabled")
  public void restore(@Nullable Bundle savedWebViewInstanceState) {
    // History is restored first; the settings and clients below are applied either way.
    if (savedWebViewInstanceState!=null) {
      restoreState(savedWebViewInstanceState);
    }
    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(false);
    WebSettings settings = getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccess(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      settings.setAllowFileAccessFromFileURLs(false);
      settings.setAllowUniversalAccessFromFileURLs(false);
    }
    settings.setDomStorageEnabled(true);
    settings.setSupportMultipleWindows(false);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (progressBar!=null) {
          if (getVisibility()==View.VISIBLE) {
            // The indicator stays visible until loading reaches 100, and only while this view is
            // visible.
            progressBar.setVisibility((newProgress==100) ? View.GONE : View.VISIBLE);
          }
          else {
            progressBar.setVisibility(View.GONE);
          }
        }
      }
    });
    setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Marks drawn on the old page no longer line up once a new page loads, so they are cleared
        // first.
        erase();
        if (BLANK.equalsIgnoreCase(url)) {
          updateUrl(null);
          // Navigating to blank counts as unloading: the stored URL is removed and Back cannot
          // return to earlier pages.
          clearHistory();
        }
        else {
          updateUrl(url);
        }
        // Returning false lets the WebView load the URL itself; only the bookkeeping above runs
        // here.
        return false;
      }
    });
  }

  public void restore(Call.Parameters parameters) {
    String url = parameters.extras().getString("SCREENSHARE_URL");
    // When there is no saved URL, the current page is left as it is.
    if (!TextUtils.isEmpty(url)) {
      loadUrl(url);
    }
  }

  @AnyThread
  public void erase() {
    drawing.erase();
    postInvalidate();
  }

  @Override
  public void loadUrl(String url) {
    erase();
    updateUrl(url);
    super.loadUrl(url);
  }

  public void unloadUrl() {
    erase();
    // The overridden loadUrl briefly records BLANK; the updateUrl(null) after it removes that
    // entry from the call extras.
    loadUrl(BLANK);
    clearHistory();
    updateUrl(null);
  }

  public void onBackPressed() {
    if (canGoBack()) {
      try {
        WebBackForwardList history = copyBackForwardList();
        // The entry before the current one is the page goBack will show; its URL is recorded in
        // advance so the call extras follow the navigation.
        int item = history.getCurrentIndex() - 1;
        if (item < history.getSize()) {
          updateUrl(history.getItemAtIndex(item).getUrl());
        }
      }
      catch (Exception e) {
      }
      // Any failure while reading the history is ignored, so going back still happens.
      goBack();
    }
  }

  private void updateUrl(@Nullable String url) {
    internalUrl = url;
    if (call!=null) {
      Bundle extras = call.parameters().extras();
      // An empty or null URL removes the key instead of storing an empty value.
      if (TextUtils.isEmpty(url)) {
        extras.remove("SCREENSHARE_URL");
      }
      else {
        extras.putString("SCREENSHARE_URL", url);
      }
    }
  }

  // endregion

  // region [ScreenshareModule.PointerReceiver]

  @AnyThread
  @Override
  public void onPointer(float x, float y, int flag) {
    float w = getWidth();
    float h = getHeight();
    switch (flag) {
      case Flags.FLAG_POINTER:
        // Coordinates are scaled by the view size, so x 0.5 and y 0.25 on a 1080x1920 view become
        // 540 and 480; each flag redraws through postInvalidate because this may run off the UI
        // thread.
        drawing.performRemotePointer(w * x, h * y);
        postInvalidate();
        break;
      case Flags.FLAG_DRAW:
        drawing.performRemoteDraw(w * x, h * y);
        postInvalidate();
        break;
      case Flags.FLAG_DROP:
        drawing.performRemoteDrop(w * x, h * y);
        postInvalidate();
        break;
      case Flags.FLAG_ERASE:
        erase();
        postInvalidate();
        break;
    }
  }

  // endregion

  // region [log]

  private void infoDebugEnabled(boolean enabled) {
    if (log.d) {
      log.d("setDebugEnabled(%b) %s", enabled, who);
    }
  }

  private void infoOnBind() {
    if (log.d) {
      log.d("onBind() %s", who);
    }
  }

  private void infoOnStart() {
    if (log.d) {
      log.d("onStart() %s", who);
    }
  }

  private void infoOnStop() {
    if (log.d) {
      log.d("onStop() %s", who);
    }
  }

  private void infoOnUnbind() {
    if (log.d) {
      log.d("onUnbind() %s", who);
    }
  }

  // endregion

}
