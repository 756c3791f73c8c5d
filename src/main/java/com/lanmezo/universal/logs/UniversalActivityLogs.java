/*
 * Keeps an in-memory list of logs mirrored to ActivityLogRepository, loaded from storage on first
 * use and re-sorted newest first after each insert. Every change goes to the list and the store
 * and is then announced on the Rtcc event bus taken at construction, so Rtcc.instance() must be
 * usable by then.
 */
package com.lanmezo.universal.logs;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.EventBus;

public class UniversalActivityLogs {

  private final List<ActivityLog> logs = new ArrayList<>();
  @NonNull
  private final Context context;
  private final EventBus bus;
  private ActivityLogRepository repository;

  public UniversalActivityLogs(@NonNull Context context) {
    this.context = context;
    this.bus = Rtcc.instance().bus();
  }

  /**
   * Loads stored logs only once, since the repository stays non-null afterwards.
   */
  private synchronized void initRepository() {
    if (repository == null) {
      this.repository = new ActivityLogRepository(context);
      List<? extends ActivityLog> saved = repository.get();
      logs.clear();
      logs.addAll(saved);
      Collections.sort(logs);
    }
  }

  /**
   * Returns a copy, so callers can't change the cached list.
   */
  public List<ActivityLog> get() {
    initRepository();
    return new ArrayList<>(logs);
  }

  public void add(@NonNull ActivityLog log) {
    initRepository();
    logs.add(log);
    repository.add(log);
    Collections.sort(logs);
    bus.post(new UniversalActivityLogsEvent(log, UniversalActivityLogsEvent.Type.ADDED));
  }

  public void remove(@NonNull ActivityLog log) {
    initRepository();
    // The list is matched with equals, which no shown log class overrides, so by identity, while
    // the store is matched by timestamp.
    logs.remove(log);
    repository.remove(log);
    bus.post(new UniversalActivityLogsEvent(log, UniversalActivityLogsEvent.Type.REMOVED));
  }

  public void update(@NonNull ActivityLog log) {
    initRepository();
    // Replaces any stored entry with the same timestamp key.
    repository.add(log);
    // invalidate log if it already exists
    for (ActivityLog existing: new ArrayList<>(logs)) {
      if (existing.timestamp() == log.timestamp()) {
        logs.remove(existing);
        break;
      }
    }
    logs.add(log);
    Collections.sort(logs);
    bus.post(new UniversalActivityLogsEvent(log, UniversalActivityLogsEvent.Type.UPDATED));
  }

  public void clear() {
    initRepository();
    logs.clear();
    repository.invalidate();
    bus.post(new UniversalActivityLogsClearEvent());
  }
}
