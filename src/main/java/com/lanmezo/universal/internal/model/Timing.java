/*
 * Records wall-clock timestamps for the phases of a session: start, connection, reference fetch,
 * call progress, ACD queue and meeting point. Each phase is logged through Trace with the time
 * elapsed since its matching request. Each request method stores a timestamp and its completion
 * callback measures from it, so the request must be called first for a meaningful duration. An
 * unset timestamp stays 0, and duration() then reports 0 instead of a huge difference.
 */
package com.lanmezo.universal.internal.model;

import com.lanmezo.universal.util.Trace;

public class Timing {

    private long start;
    private long connect;
    private long connected;
    private long started;
    private long fetchReference;
    private long referenceFetched;
    private long call;
    private long callProceeding;
    private long callRinging;
    private long callActive;
    private long callEnded;
    private long requestAcd;
    private long acdUpdate;
    private long acdReady;
    private long hostMeetingPoint;
    private long meetingPointHosted;
    private long joinMeetingPoint;
    private long meetingPointJoined;
    private long meetingPointAccepted;

    /**
     * These are wall-clock milliseconds, so a durations can shift if the device clock changes
     * mid-session.
     */
    private static long time() {
        return System.currentTimeMillis();
    }

    /**
     * Splits milliseconds into the largest units needed. 850 gives "[850ms]", 1500 gives "[1s
     * 500ms]", and 61234 gives "[1min 1s 234ms]".
     */
    private static String prettyPrint(long duration) {
        if (duration < 1000) {
            return "[" + duration + "ms]";
        } else if (duration < 60 * 1000) {
            return "[" + (duration / 1000) + "s " + (duration % 1000) + "ms]";
        } else {
            return "[" + (duration / (1000 * 60)) + "min " + (duration % (1000 * 60)) / 1000 + "s " + (duration % (1000 * 60)) % 1000 + "ms]";
        }
    }

    /**
     * Zero on either side means that phase was never recorded. For example, onConnected() without
     * a prior connect() logs "[0ms]".
     */
    private static long duration(long start, long end) {
        return start == 0 || end == 0 ? 0 : end - start;
    }

    private static void log(String string) {
        Trace.i("TIMING: " + string);
    }

    public void start() {
        start = time();
        log("start() @" + start);
    }

    public void onStarted() {
        started = time();
        log("started() in " + prettyPrint(duration(start, started)) + " @" + started);
    }

    public void connect() {
        connect = time();
        log("connect() @" + connect);
    }

    public void onConnected() {
        connected = time();
        log("connected() in " + prettyPrint(duration(connect, connected)) + " @" + connected);
    }

    public void fetchReference() {
        fetchReference = time();
        log("fetch() @" + fetchReference);
    }

    public void onReferenceFetched() {
        referenceFetched = time();
        log("fetched() in " + prettyPrint(duration(fetchReference, referenceFetched)) + " @" + referenceFetched);
    }

    public void call() {
        call = time();
        log("call() @" + call);
    }

    /**
     * Measured from call(); onCallRinging() later moves that timestamp to the ringing time.
     */
    public void onCallProceeding() {
        callProceeding = time();
        log("callProceeding() in " + prettyPrint(duration(call, callProceeding)) + " @" + callProceeding);
    }

    public void onCallRinging() {
        callRinging = time();
        log("callRinging() in " + prettyPrint(duration(call, callRinging)) + " @" + callRinging);
        // The active and ended durations count from ringing.
        call = callRinging;
    }

    public void onCallActive() {
        callActive = time();
        log("callActive() in " + prettyPrint(duration(call, callActive)) + " @" + callActive);
    }

    public void onCallEnded() {
        callEnded = time();
        log("callEnded() in " + prettyPrint(duration(call, callEnded)) + " @" + callEnded);
    }

    public void requestAcd() {
        requestAcd = time();
        log("requestAcd() @" + requestAcd);
    }

    /**
     * Each queue update and the final ready state are measured from the same requestAcd()
     * timestamp. Repeated updates therefore show a growing wait, not the time between updates.
     */
    public void onAcdUpdate(int position, int total) {
        acdUpdate = time();
        log("acdUpdated(" + position + "/" + total + ") in " + prettyPrint(duration(requestAcd, acdUpdate)) + " @" + acdUpdate);
    }

    public void onAcdReady() {
        acdReady = time();
        log("acdReady() in " + prettyPrint(duration(requestAcd, acdReady)) + " @" + acdReady);
    }

    public void hostMeetingPoint() {
        hostMeetingPoint = time();
        log("hostMeetingPoint() @" + hostMeetingPoint);
    }

    public void onMeetingPointHosted() {
        meetingPointHosted = time();
        log("meetingPointHosted() in " + prettyPrint(duration(hostMeetingPoint, meetingPointHosted)) + " @" + meetingPointHosted);
    }

    public void joinMeetingPoint() {
        joinMeetingPoint = time();
        log("joinMeetingPoint() @" + joinMeetingPoint);
    }

    public void onMeetingPointJoined() {
        meetingPointJoined = time();
        log("meetingPointJoined() in " + prettyPrint(duration(joinMeetingPoint, meetingPointJoined)) + " @" + meetingPointJoined);
    }

    /**
     * Acceptance is measured from joinMeetingPoint(), the same timestamp that joining uses.
     */
    public void onMeetingPointAccepted() {
        meetingPointAccepted = time();
        log("meetingPointAccepted() in " + prettyPrint(duration(joinMeetingPoint, meetingPointAccepted)) + " @" + meetingPointAccepted);
    }
}
