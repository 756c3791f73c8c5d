/*
 * Tracks one remote pointer position plus an integer flag and draws it as a stroked circle over
 * the view. Callers store a point with set, and draw maps it into view coordinates through
 * ViewUtils, using either the remote frame size or a destination rectangle. Teardown restores the
 * -1 sentinels, which stops drawing.
 */
package net.midanex.sdk.internal.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.TypedValue;

import net.midanex.sdk.util.ViewUtils;

public class RemotePointer {

  public final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
  public       float x     = -1.0f;
  public       float y     = -1.0f;
  public int flag = -1;

  private float       radius;
  private final float[] coordinates = new float[ 2 ];

  public RemotePointer( @NonNull final Resources resources ) {
    radius = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10.0f,
        resources.getDisplayMetrics() );
    paint.setStyle( Paint.Style.STROKE );
    paint.setStrokeWidth( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 2.0f,
        resources.getDisplayMetrics() ) );
  }

  public void set( final float x, final float y, final int flag ) {
    this.x = x;
    this.y = y;
    this.flag = flag;
  }

  public boolean isValid() {
    // A point counts only when both coordinates are non-negative, so the -1 set at construction
    // and by teardown reads as invalid.
    return x >= 0 && y >= 0;
  }

  public void teardown() {
    flag = -1;
    x = y = -1;
  }

  public void draw( @NonNull final Canvas canvas, final int remoteWidth, final int remoteHeight ) {
    // Nothing is drawn while either coordinate is negative, which covers the initial state and any
    // point after teardown.
    if ( x < 0 || y < 0 ) return;

    ViewUtils.remapRemoteCoordinates( coordinates, x, y, remoteWidth, remoteHeight );

    // The radius grows by 10% per flag step: flag 0 gives the base 10dp, and flag 2 gives 10dp ×
    // 1.2 = 12dp.
    canvas.drawCircle( coordinates[ 0 ], coordinates[ 1 ], radius * ( 1.0f + flag * 0.1f ), paint );
  }

  public void draw( @NonNull final Canvas canvas, @NonNull final RectF destination ) {
    if ( x < 0 || y < 0 ) return;

    ViewUtils.remapRemoteCoordinates( coordinates, x, y, destination );

    canvas.drawCircle( coordinates[ 0 ], coordinates[ 1 ], radius * ( 1.0f + flag * 0.1f ), paint );
  }

}
