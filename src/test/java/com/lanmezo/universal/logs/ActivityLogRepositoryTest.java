/*
 * Checks that ActivityLogRepository keeps each of six ActivityLog subtypes as JSON in the
 * "activity_logs" shared preferences, keyed by its timestamp, with exactly one "_t" tag in each
 * entry. It also checks that get() rebuilds each entry as its own class with the same field
 * values. A seventh entry tagged "faxInvite", a tag none of the six logs carry, is written
 * straight into the preferences. The test expects get() to leave that entry out and to delete it
 * from storage.
 */
package com.lanmezo.universal.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActivityLogRepositoryTest {

    @Test
    public void eachLogIsStoredWithOneTagAndReadBackAsItsOwnTypeWhileUnknownTagsAreDropped() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityLogRepository repository = new ActivityLogRepository(context);
        // The timestamps run 1 to 6, all distinct, so the preference keys "1".."6" never collide
        // and the map built from get() can be keyed on timestamp.
        ActivityLog[] logs = {
                new AcdCallLog.Builder(1).duration(5).reference("ref").success(true).build(),
                new GuestCallLog.Builder(2).duration(7).invitee("bob").suffix("g1").build(),
                new SmsInviteLog.Builder(3, "+33600000000").name("Bob").suffix("s1").success(true).build(),
                new EmailInviteLog.Builder(4, "bob@example.org").name("Bob").suffix("e1").build(),
                new UrlInviteLog.Builder(5).suffix("u1").success(true).build(),
                new AgentCallLog.Builder(6).duration(9).agent("alice").inbound(true).build()};
        for (ActivityLog log : logs) {
            repository.add(log);
        }
        SharedPreferences prefs = context.getSharedPreferences("activity_logs", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the foreign entry is in storage before get() runs; key
        // "7" clashes with none of the six logs.
        prefs.edit().putString("7", "{\"_t\":\"faxInvite\",\"t\":7}").commit();

        Map<Long, ActivityLog> read = new HashMap<>();
        for (ActivityLog log : repository.get()) {
            read.put(log.timestamp(), log);
        }
        Gson plain = new Gson();
        for (ActivityLog log : logs) {
            String stored = prefs.getString(String.valueOf(log.timestamp()), null);
            // With limit -1, split keeps trailing empty pieces, so pieces minus one counts the
            // "_t" occurrences; one tag gives two pieces, so 1. The stored JSON doubles as the
            // failure message.
            assertEquals(stored, 1, stored.split("\"_t\"", -1).length - 1);
            ActivityLog back = read.get(log.timestamp());
            assertEquals(log.getClass(), back.getClass());
            // every field, the tag among them, comes back
            assertEquals(plain.toJson(log), plain.toJson(back));
        }
        // Six entries read back, one per stored log, so the "faxInvite" entry yielded no log.
        assertEquals(logs.length, read.size());
        assertFalse("an unreadable entry is deleted", prefs.contains("7"));
    }
}
