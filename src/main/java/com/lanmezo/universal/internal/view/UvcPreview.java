/*
 * Shows a UVC camera preview in a TextureView whose surface texture can be held by a UvcProducer.
 * restore binds a producer and either sets the producer's existing surface texture on this view
 * or, through trigger, hands over this view's texture once it is available, then remeasures and
 * recomputes the transform. On destruction the texture is kept alive while the producer is
 * started, so a later restore can reattach it. The view sizes itself to the producer's preview
 * size, or to 640x480 before one is known, and maps the stream into its bounds with a matrix
 * chosen by the scale type.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;

import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;

public class UvcPreview extends TextureView
        implements TextureView.SurfaceTextureListener, DeviceListener {

    private static final Logger log = Logger.VIDEO_PRODUCER;
    private static final String TAG = "UvcPreview";

    @NonNull
    final OnScreenDebug debug = new OnScreenDebug();
    private UvcProducer producer;
    /**
     * Default mode passed to ViewUtils.applyScalingTo when the preview transform is computed.
     */
    private ScaleType scaleType = ScaleType.FIT;
    /**
     * Reused by every updateScaling call; src is only ever given a right and bottom, so its left
     * and top stay 0.
     */
    private final Matrix matrix = new Matrix();
    private final RectF src = new RectF();
    private final RectF dst = new RectF();

    @NonNull
    private final Dimension measureDim = new Dimension();

    public UvcPreview(Context context) {
        super(context);
        init();
    }

    public UvcPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UvcPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Layout editor previews skip listener registration and debug setup.
        if (isInEditMode()) return;
        setSurfaceTextureListener(this);
        debug.init(this);
    }

    public void restore(UvcProducer producer) {
        Log.d(TAG, "restore() called with: producer = [" + producer + "]");
        // Binding the same producer again does nothing, so a repeated restore does not reset the
        // texture; passing null only unbinds the current producer.
        if (this.producer == producer) {
            Log.d(TAG, "restore: ignore same producer");
            return;
        }
        this.producer = producer;
        if (producer == null) {
            return;
        }
        // A producer that already holds a texture, for example one kept alive by
        // onSurfaceTextureDestroyed returning false, has it set on this view; setSurfaceTexture
        // exists only from API 16, and below that nothing is done.
        final SurfaceTexture surfaceTexture = this.producer.surfaceTexture();
        if (surfaceTexture != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Log.d(TAG, "restore: override texture [" + surfaceTexture + "]");
                setSurfaceTexture(surfaceTexture);
            }
        } else {
            // Without a producer texture, this view's own texture is handed over, either now if it
            // is already available or later from onSurfaceTextureAvailable.
            trigger();
        }
    }

    public void trigger(){
        Log.d(TAG, "trigger() called");
        if (producer != null) {
            // Before the texture exists this does nothing; onSurfaceTextureAvailable calls back
            // here once it does.
            if (this.isAvailable()) {
                producer.onSurfaceTextureAvailable(this, this.getSurfaceTexture());
                // Layout is requested because the measured size depends on the producer's preview
                // size.
                requestLayout();
                updateScaling();
            }
        } else {
            Log.w(TAG, "onSurfaceTextureAvailable: producer == null");
        }
    }

    /* TextureView.SurfaceTextureListener */

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "onSurfaceTextureAvailable() called with: surface = [" + surface + "], width = [" + width + "], height = [" + height + "]");
        trigger();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureDestroyed() called with: surface = [" + surface + "]");
        // Returning false keeps the SurfaceTexture alive while the producer is started, so restore
        // can reattach it; with no producer, or a stopped one, the view lets the system release
        // the texture.
        boolean released = producer == null || !producer.isStarted();
        Log.d(TAG, "onSurfaceTextureDestroyed: release surface = " + released);
        return released;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /* Lifecycle */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow() called");
        if (isInEditMode()) return;
        // The listener is added to and removed from the application-wide DeviceManager with window
        // attach and detach, so a detached view does not stay registered; the device callbacks
        // below do nothing.
        DeviceManager.instance(getContext().getApplicationContext()).addDeviceListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG, "onDetachedFromWindow() called");
        if (isInEditMode()) return;
        DeviceManager.instance(getContext().getApplicationContext()).removeDeviceListener(this);
    }

    /* DeviceListener */

    @Override
    public void onDeviceAttached(@NonNull Device device) {

    }

    @Override
    public void onDeviceDetached(@NonNull Device device) {
    }

    @Override
    public void onDevicePermissionGranted(@NonNull Device device) {

    }

    @Override
    public void onDevicePermissionDenied(@NonNull Device device) {

    }

    /* Sizing */

    @Nullable
    public Size getPreviewSize() {
        // Falls back to 640x480 while there is no producer or the producer has no size yet, so
        // measuring and scaling always have a size.
        if (producer != null) {
            Size size = producer.getPreviewSize();
            if (size != null) {
                return size;
            }
        }
        return new Size(640, 480);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measureDim is reused, so no new object is created on each measure pass.
        ViewUtils.measureWithPreviewSize(measureDim, getPreviewSize(), widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measureDim.width, measureDim.height);
    }

    private void updateScaling() {
        final Size size = getPreviewSize();
        // src is the view's own bounds; dst is where ViewUtils places a preview of the given size
        // inside those bounds for the scale type, and the FILL matrix maps src onto dst for the
        // TextureView transform.
        src.right = getWidth();
        src.bottom = getHeight();

        final float matchPreviewW = size.width;
        final float matchPreviewH = size.height;
        ViewUtils.applyScalingTo(scaleType, dst, matchPreviewW, matchPreviewH, src.right, src.bottom);
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        setTransform(matrix);
    }
}
