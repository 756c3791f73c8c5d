package net.midanex.sdk.internal.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.util.ViewUtils;

/**
 * {@link OnScreenDebug} is a general-purpose class for {@link android.view.View View}s
 * to display statistical information about rendered, consumed or produced
 * {@link net.midanex.sdk.Frame Frames}.
 */
public class OnScreenDebug {

  @NonNull private final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
  private boolean isEnabled;
  private boolean isStarted;

  private Participant participant;
  private String  id;
  private String  participantUid;
  private String  participantId;

  private String stringSourceSize = null;
  private String stringScreenSize = null;

  private String stringSharedSize = null;

  /**
   * Sized to 20 chars, which holds "fps: NNN [NNN]" plus the space and spinner glyph appended in
   * draw(); a longer text would overflow the chars array in getChars.
   */
  private final StringHolder stringFps = new StringHolder( 20 );

  private float textSize;
  private int   hits;
  private long  hitsFps;
  private long  hitsFpsSent;
  private long  timeFps;

  /**
   * Block glyphs cycled by the hit count so each drawn frame visibly changes the indicator, even
   * while the fps figure stays the same.
   */
  private static final char[] SPINNER = {
    0x2581, 0x2582, 0x2583, 0x2584, 0x2585, 0x2586, 0x2587, 0x2588,
    0x2589, 0x258A, 0x258B, 0x258C, 0x258D, 0x258E, 0x258F, 0x258F,
    0x258E, 0x258D, 0x258C, 0x258B, 0x258A, 0x2589, 0x2588, 0x2587,
    0x2586, 0x2585, 0x2584, 0x2583, 0x2582, 0x2581 };

  /**
   * Called (once) during the View's constructor on the U/I thread
   *
   * @param view the non-null view
   */
  public void init( @NonNull final View view ) {
    id = ViewUtils.whoami( view );
    textSize = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 10.0f,
        view.getResources().getDisplayMetrics() );
    paint.setColor( Color.GREEN );
    paint.setTextSize( textSize );
    paint.setTypeface( Typeface.create( Typeface.MONOSPACE, Typeface.BOLD ) );
  }

  public void bind( @NonNull final Call call ) {
  }

  /**
   * @param call        the non-null call
   * @param participant the non-null participant
   */
  public void bind( @NonNull final Call call, @NonNull final Participant participant ) {
    this.participant = participant;

    final String uid = participant.uid();
    participantUid = uid != null ? "uid: " + uid : null;
    participantId = "pid: " + participant.id();
  }

  /**
   * Marks the debug output as started
   */
  public void start() {
    isStarted = true;
  }

  /**
   * Enable diagnostics
   *
   * @param enabled true to enable diagnostics; false—default—to disable diagnostics
   */
  public void enable( final boolean enabled ) {
    isEnabled = enabled;
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  /**
   * Marks the debug output as stopped
   */
  public void stop() {
    isStarted = false;
  }

  /**
   * Resets all counters and bound state
   */
  public void unbind() {
    hits = 0;
    // Zeroing timeFps makes the next computeFps see a delay far above one second, so the first fps
    // line after a rebind is refreshed right away.
    hitsFps = hitsFpsSent = timeFps = 0L;
    stringSourceSize = stringScreenSize = stringSharedSize = null;
    stringFps.reset();
    participant = null;
    participantUid = participantId = null;
  }

  /**
   * Called upon source size change
   *
   * @param width  pixel width
   * @param height pixel height
   */
  public void updateSourceSize( final int width, final int height ) {
    stringSourceSize = "src: " + width + 'x' + height;
  }

  /**
   * Called upon screen size change
   *
   * @param width  pixel width
   * @param height pixel height
   */
  public void updateScreenSize( final int width, final int height ) {
    stringScreenSize = "scn: " + width + 'x' + height;
  }

  /**
   * Called upon shared size change
   *
   * @param width  pixel width
   * @param height pixel height
   * @param sent   true if sent; false if received
   */
  public void updateSharedSize( final int width, final int height, final boolean sent ) {
    // The prefix tells whether the size is what this side sends or what it receives.
    stringSharedSize = ( sent ? "snd" : "rcv" ) + ": " + width + 'x' + height;
  }

  /**
   * Mark incoming cycle
   */
  public void hit() {
    // hits only ever grows (until unbind) and drives the spinner; hitsFps is cleared each time the
    // fps is computed.
    hits++;
    hitsFps++;
  }

  /**
   * Mark incoming or outgoing cycle
   *
   * @param sent true if sent; false if received
   */
  public void hit( final boolean sent ) {
    hit();
    if ( sent )
      hitsFpsSent++;
  }

  /**
   * Recomputes the rates at most once per second. For example, 45 hits over a 1500 ms delay gives
   * round(1000 * 45 / 1500) = 30 fps. The text stays unchanged in between, so the counters keep
   * adding up.
   */
  private void computeFps() {
    final long timeNow = System.currentTimeMillis();
    final long delay = timeNow - timeFps;

    // With timeFps at 0 the first call always passes, and it shows a near-zero rate built from the
    // few hits so far.
    if ( delay > 1000L ) {
      stringFps.reset();
      stringFps.builder.append( "fps: " ).append( Math.round( 1000.0f * hitsFps / delay ) );
      // The bracketed sent rate is shown only when some hits were marked as sent, so a consumer
      // shows just "fps: N".
      if ( hitsFpsSent > 0 )
        stringFps.builder.append( " [" ).append( Math.round( 1000.0f * hitsFpsSent / delay ) ).append(
            ']' );
      hitsFps = hitsFpsSent = 0L;
      timeFps = timeNow;
    }
  }

  /**
   * Draws the current debug state onto the given canvas
   *
   * @param canvas a non-null valid canvas
   */
  public synchronized void draw( @NonNull final Canvas canvas ) {
    // The id line is drawn whenever the overlay is enabled, even before start(); all other lines
    // need isStarted.
    if ( !isEnabled )
      return;

    // Line counter: each drawn line sits one textSize lower, and the left margin is also textSize.
    int i = 0;

    if ( id != null )
      canvas.drawText( id, textSize, textSize * ( ++i ), paint );

    if ( !isStarted )
      return;

    computeFps();

    // mark() records the length of the fps text so the spinner glyph added below can be removed
    // again once it is drawn.
    if ( stringFps.mark() > 0 ) {
      stringFps.builder.append( ' ' ).append( SPINNER[ hits % SPINNER.length ] );
      // The text is copied into the reusable char array so no String is built on each draw.
      stringFps.builder.getChars( 0, stringFps.builder.length(), stringFps.chars, 0 );
      canvas.drawText( stringFps.chars, 0, stringFps.builder.length(), textSize, textSize * ++i,
          paint
      );
      // Removes the spinner glyph so the next draw starts again from the bare fps text.
      stringFps.resetToMark();
    }

    if ( stringScreenSize != null )
      canvas.drawText( stringScreenSize, textSize, textSize * ++i, paint );

    if ( stringSourceSize != null )
      canvas.drawText( stringSourceSize, textSize, textSize * ++i, paint );

    if ( stringSharedSize != null )
      canvas.drawText( stringSharedSize, textSize, textSize * ++i, paint );

    // Read into a local once so that an unbind() on another thread cannot turn it null between the
    // check and its use.
    final Participant participant = this.participant;
    if ( participant != null ) {
      if ( participantId != null )
        canvas.drawText( participantId, textSize, textSize * ++i, paint );

      if ( participantUid != null )
        canvas.drawText( participantUid, textSize, textSize * ++i, paint );

      final String name = participant.displayName();
      if ( name != null )
        canvas.drawText( name, textSize, textSize * ++i, paint );

      if ( !participant.isSendingVideo() )
        canvas.drawText( "no video", textSize, textSize * ++i, paint );
    }
  }

  /**
   * Reusable text buffer: builder holds the text and chars is a same-sized copy for
   * Canvas.drawText. The text must stay within the capacity given at construction.
   */
  private static class StringHolder {

    final StringBuilder builder;
    final char[] chars;
    private int mark;

    private StringHolder( int length ) {
      builder = new StringBuilder( length );
      chars = new char[ length ];
    }

    void reset() {
      builder.setLength( 0 );
    }

    void resetToMark() {
      builder.setLength( mark );
    }

    int mark() {
      return ( mark = builder.length() );
    }
  }

}
