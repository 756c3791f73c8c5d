/*
 * Draws a debug text overlay in green bold monospace at the top left of a view's canvas, one line
 * per available item. init prepares the paint and the view label, bind caches participant labels,
 * start and stop gate the live statistics, and enable gates the whole overlay. Callers count
 * frames with hit(); draw turns the counts into a frames-per-second line at most once per second,
 * with a spinner that advances on each hit. unbind clears counters and cached text but keeps the
 * label, the enabled flag and the started flag.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

public class OnScreenDebug {
    /**
     * Keeps the fps text in a builder and copies it into a fixed char array so draw can paint it
     * without creating a String each frame.
     */
    private static class StringHolder {
        final StringBuilder builder;
        final char[] chars;
        private StringHolder(int capacity) {
            this.builder = new StringBuilder(capacity);
            this.chars = new char[capacity];
        }
        void reset() { builder.setLength(0); }
        /**
         * Together with mark(), lets draw append the spinner temporarily and then cut the builder
         * back to the stored fps text.
         */
        void resetToMark() { builder.setLength(mark); }
        private int mark;
        int mark() { return mark = builder.length(); }
    }
    /**
     * Indexed by hits modulo its length of 30, so each hit moves one step, e.g. hits 31 selects
     * index 1.
     */
    private static final char[] SPINNER = {
            '\u2581', '\u2582', '\u2583', '\u2584', '\u2585', '\u2586', '\u2587', '\u2588', '\u2589',
            '\u258A', '\u258B', '\u258C', '\u258D', '\u258E', '\u258F', '\u258F', '\u258E', '\u258D',
            '\u258C', '\u258B', '\u258A', '\u2589', '\u2588', '\u2587', '\u2586', '\u2585', '\u2584',
            '\u2583', '\u2582', '\u2581' };
    private @NonNull final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float textSize;
    private String id;
    private Participant participant;
    private String participantId;
    private String participantUid;
    private int hits;
    private long hitsFps;
    private long hitsFpsSent;
    private long timeFps;
    private final StringHolder stringFps = new StringHolder(20);
    private String stringSourceSize = null;
    private String stringScreenSize = null;
    private String stringSharedSize = null;
    private boolean isEnabled;
    private boolean isStarted;

    public void init(@NonNull View component) {
        this.id = ViewUtils.whoami(component);
        // 10 sp converted to pixels; it also serves as the left inset and the line height, line n
        // having its baseline at textSize * (1 + n).
        this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, component.getResources().getDisplayMetrics());
        this.paint.setColor(Color.GREEN);
        this.paint.setTextSize(this.textSize);
        this.paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
    }

    public void bind(@NonNull Call call) {}
    public void bind(@NonNull Call call, @NonNull Participant participant) {
        this.participant = participant;
        String puid = participant.uid();
        // A participant without uid gets no uid line in draw.
        this.participantUid = puid != null ? "uid: " + puid : null;
        this.participantId = "pid: " + participant.id();
    }
    public void start() { isStarted = true; }
    public void enable(boolean enable) { this.isEnabled = enable; }
    public boolean isEnabled() { return this.isEnabled; }
    public void stop() { isStarted = false; }
    /**
     * isEnabled, isStarted and id are left as they are, so a rebind keeps the overlay visible.
     */
    public void unbind() {
        this.hits = 0;
        this.hitsFps = 0;
        this.hitsFpsSent = 0;
        this.timeFps = 0;
        this.stringSourceSize = null;
        this.stringScreenSize = null;
        this.stringSharedSize = null;
        this.stringFps.reset();
        this.participant = null;
        this.participantUid = null;
        this.participantId = null;
    }

    public void updateSourceSize(int sw, int sh) {
        this.stringSourceSize = "src: " + sw + "x" + sh;
    }

    public void updateScreenSize(int cw, int ch) {
        this.stringScreenSize = "scn: " + cw + "x" + ch;
    }

    public void updateSharedSize(int w, int h, boolean out) {
        this.stringSharedSize = (out ? "snd" : "rcv") + ": " + w + "x" + h;
    }

    public void hit() { this.hits++; this.hitsFps++; }
    public void hit(boolean sent) { hit(); if(sent) hitsFpsSent++; }
    /**
     * Recomputes only after more than 1000 ms. Rate is hits times 1000 over elapsed ms, e.g. 45
     * hits in 1500 ms gives 30. Sent hits go in brackets when nonzero. The first run after unbind
     * measures from time 0, so it shows 0.
     */
    private void computeFps() {
        long timeFpsNow = System.currentTimeMillis();
        long timeFpsDiff = timeFpsNow - timeFps;
        if(timeFpsDiff > 1L * 1000L) {
            stringFps.reset();
            stringFps.builder.append("fps: ").append(Math.round(hitsFps * 1000.0f / (float) timeFpsDiff));
            if(hitsFpsSent > 0) stringFps.builder.append(" [").append(Math.round(hitsFpsSent * 1000.0f / (float) timeFpsDiff)).append("]");
            hitsFps = 0;
            hitsFpsSent = 0;
            timeFps = timeFpsNow;
        }
    }
    /**
     * The view label is drawn even when stopped; all other lines need start().
     */
    public synchronized void draw(@NonNull Canvas canvas) {
        if(!this.isEnabled) return;
        int drawPosition = 0;
        if(this.id != null) canvas.drawText(this.id, this.textSize, textSize * (1 + drawPosition++), paint);
        if(this.isStarted) {
            computeFps();
            // A zero mark means no fps text exists yet, which holds during the first second after
            // unbind, so the line is skipped.
            if(stringFps.mark() > 0) {
                stringFps.builder.append(' ').append(SPINNER[hits % SPINNER.length]);
                stringFps.builder.getChars(0, stringFps.builder.length(), stringFps.chars, 0);
                canvas.drawText(stringFps.chars, 0, stringFps.builder.length(), textSize, this.textSize * (1 + drawPosition++), paint);
                stringFps.resetToMark();
            }
            if(this.stringScreenSize != null) canvas.drawText(this.stringScreenSize, textSize, this.textSize * (1 + drawPosition++), paint);
            if(this.stringSourceSize != null) canvas.drawText(this.stringSourceSize, textSize, this.textSize * (1 + drawPosition++), paint);
            if(this.stringSharedSize != null) canvas.drawText(this.stringSharedSize, textSize, this.textSize * (1 + drawPosition++), paint);
            Participant participant = this.participant;
            if(participant != null) {
                if(this.participantId != null) canvas.drawText(this.participantId, this.textSize, textSize * (1 + drawPosition++), paint);
                if(this.participantUid != null) canvas.drawText(this.participantUid, this.textSize, textSize * (1 + drawPosition++), paint);
                String p = participant.displayName();
                if(p != null) canvas.drawText(p, this.textSize, textSize * (1 + drawPosition++), paint);
                // A participant that is not sending video gets an extra "no video" line.
                if(!participant.isSendingVideo()) canvas.drawText("no video", this.textSize, this.textSize * (1 + drawPosition++), paint);
            }
        }
    }
}
