/*
 * Drives the activity-log store through one lifecycle. Two invite logs are added, one is replaced
 * by an updated copy and the other is removed. The SDK is then restarted to check that the
 * surviving log was persisted. Finally the store is cleared and restarted again, to check that the
 * clear persists too.
 */
package com.lanmezo.universal.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.logs.ActivityLog;
import com.lanmezo.universal.logs.SmsInviteLog;
import com.lanmezo.universal.logs.UniversalActivityLogsClearEvent;
import com.lanmezo.universal.logs.UniversalActivityLogsEvent;
import com.lanmezo.universal.logs.UrlInviteLog;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Universal.logs(). */
public class ActivityLogsTest extends CloudTestCase {

    @Test
    public void logsAreAddedUpdatedRemovedClearedAndKeptAcrossARestart() throws Exception {
        final ActivityLog sms = new SmsInviteLog.Builder(1000, "+33612345678").name("Mr Smith").suffix("s1").success(false).build();
        final ActivityLog url = new UrlInviteLog.Builder(2000).suffix("s2").success(true).build();
        Universal.logs().add(sms);
        Universal.logs().add(url);
        // Newest first.
        assertEquals(Arrays.asList(url, sms), Universal.logs().get());
        // Same timestamp, phone, name and suffix as the first log, with success turned to true;
        // after update and remove, the list holds exactly this log.
        final ActivityLog resent = new SmsInviteLog.Builder(1000, "+33612345678").name("Mr Smith").suffix("s1").success(true).build();
        Universal.logs().update(resent);
        Universal.logs().remove(url);
        assertEquals(Collections.singletonList(resent), Universal.logs().get());
        // Events come asynchronously, so the test waits for all four before reading their types in
        // order: two adds, one update, one removal.
        until(() -> events.of(UniversalActivityLogsEvent.class).size() == 4);
        final List<UniversalActivityLogsEvent.Type> changes = new ArrayList<>();
        for (UniversalActivityLogsEvent event : events.of(UniversalActivityLogsEvent.class)) changes.add(event.type());
        assertEquals(Arrays.asList(UniversalActivityLogsEvent.Type.ADDED, UniversalActivityLogsEvent.Type.ADDED,
                UniversalActivityLogsEvent.Type.UPDATED, UniversalActivityLogsEvent.Type.REMOVED), changes);

        // After a restart only stored state is left, so the one log read back must be the updated
        // SMS invite with success true.
        restartSdk();
        final List<ActivityLog> kept = Universal.logs().get();
        assertEquals(1, kept.size());
        final SmsInviteLog log = (SmsInviteLog) kept.get(0);
        assertEquals(1000, log.timestamp());
        assertEquals("+33612345678", log.phone());
        assertTrue(log.success());

        Universal.logs().clear();
        // The clear is signalled by its own event type, and the test waits for it before
        // restarting.
        until(() -> events.of(UniversalActivityLogsClearEvent.class).size() == 1);
        restartSdk();
        assertTrue(Universal.logs().get().isEmpty());
    }
}
