/*
 * Turns call outcomes and denied requests into activity logs and adds them to the store returned
 * by Universal.logs(). Each entry point picks the log type from the configuration's mode, use case
 * and mobile-agent flag. A guest call is linked to an earlier SMS, email or URL invite by
 * comparing the text after the last underscore of the callee id with each invite's suffix, and the
 * invitee and suffix are taken from that invite.
 */
package com.lanmezo.universal.logs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.event.UniversalAgentCallRequestEvent;
import com.lanmezo.universal.agent.event.UniversalAgentGuestReadyEvent;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.internal.model.ConfigurationParser;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;

import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

public final class ActivityLogDetector {

  private ActivityLogDetector() {
    // No Op
  }

  public static void onCallStatusEnded(@NonNull Configuration configuration,
                                       @NonNull Call call,
                                       @Nullable User other) {
    Input.Mode mode = configuration.mode();
    if (mode == null) return;
    Reference.Usecase usecase = configuration.usecase();
    // The timestamp is moved back by the full duration, while the stored duration and success come
    // from the active duration only; for example, duration 60 and active duration 0 give a failed
    // log stamped 60 before now.
    long duration = call.duration();
    long activeDuration = call.activeDuration();
    long timestamp = System.currentTimeMillis() - duration;
    boolean success = activeDuration > 0;
    UniversalActivityLogs logs = Universal.logs();
    switch (mode) {
      case INTERNAL:
        if (configuration.isMobileAgentOrDefault()) {
          // Agent-to-agent calls are logged as inbound and successful whatever the active
          // duration.
          if (usecase != null && usecase.isAgentToAgent)
            Universal.logs().add(new AgentCallLog(timestamp, activeDuration, configuration.calleeId(), true, true));
          else {
            // With no matching invite, invitee and suffix both stay null.
            ActivityLog inviteLog = findInviteLog(logs.get(), configuration.calleeId());
            String invitee = extractInviteeFromInvite(inviteLog, null);
            String suffix = extractSuffixFromInvite(inviteLog, null);
            logs.add(new GuestCallLog(timestamp, activeDuration, invitee, suffix, success));
          }
        }
        break;
      case ACD_EXTERNAL:
        String reference = other != null ? other.displayName() : configuration.displayName();
        logs.add(new AcdCallLog(timestamp, activeDuration, reference, success));
        break;
      case WAIT_INTERNAL:
        if (configuration.isMobileAgentOrDefault() && usecase != null && usecase.isAgentToAgent)
          Universal.logs().add(new AgentCallLog(timestamp, activeDuration, configuration.calleeId(), false, true));
        break;
    }
  }

  /**
   * Logs a failed, zero-duration attempt stamped now and returns true only if a log was added.
   */
  public static boolean onTerminateRequested(Configuration configuration,
                                             Call currentCall,
                                             @Nullable User other,
                                             Rtcc.Status rtccStatus,
                                             Universal.Status universalStatus) {
    if (configuration == null) return false;
    Input.Mode mode = configuration.mode();
    if (mode == null) return false;
    // Goes on only when Universal is initializing or connecting and Rtcc is IDLE or CONNECTING, or
    // is CONNECTED or NETWORK_LOST with no current call; every other combination returns false
    // without logging.
    if (universalStatus == Universal.Status.INITIALIZING || universalStatus == Universal.Status.CONNECTING) {
      if (rtccStatus == Rtcc.Status.CONNECTED || rtccStatus == Rtcc.Status.NETWORK_LOST) {
        if (currentCall != null) return false;
      } else if (!(rtccStatus == Rtcc.Status.IDLE || rtccStatus == Rtcc.Status.CONNECTING)) return false;
    } else return false;
    UniversalActivityLogs logs = Universal.logs();
    switch (mode) {
      case INTERNAL:
        if (configuration.isMobileAgentOrDefault()) {
          String inviteeWithSuffix = configuration.calleeId();
          ActivityLog inviteLog = findInviteLog(logs.get(), inviteeWithSuffix);
          // Unlike onCallStatusEnded, the invitee falls back to the full callee id when no SMS or
          // email invite matches, which includes a matched URL invite.
          String invitee = extractInviteeFromInvite(inviteLog, inviteeWithSuffix);
          String suffix = extractSuffixFromInvite(inviteLog, null);
          logs.add(new GuestCallLog(System.currentTimeMillis(), 0L, invitee, suffix, false));
          return true;
        }
        break;
      case ACD_EXTERNAL:
        String reference = other != null ? other.displayName() : configuration.displayName();
        logs.add(new AcdCallLog(System.currentTimeMillis(), 0L, reference, false));
        return true;
      case WAIT_INTERNAL:
        if (configuration.isMobileAgentOrDefault()) {
          Reference.Usecase usecase = configuration.usecase();
          if (usecase != null && usecase.isAgentToAgent) {
            Universal.logs().add(new AgentCallLog(System.currentTimeMillis(), 0L, configuration.calleeId(), false, false));
            return true;
          }
        }
        break;
    }
    return false;
  }

  /**
   * Records a failed guest call at the message's time, using the callee id parsed from the message
   * URL and matched against invites.
   */
  public static void onGuestReadyDenied(@NonNull UniversalAgentGuestReadyEvent.Message message) {
    String originalUri = message.url();
    String inviteeWithSuffix = ConfigurationParser.parse(originalUri).calleeId();
    ActivityLog inviteLog = findInviteLog(Universal.logs().get(), inviteeWithSuffix);
    String invitee = extractInviteeFromInvite(inviteLog, inviteeWithSuffix);
    String suffix = extractSuffixFromInvite(inviteLog, null);
    Universal.logs().add(new GuestCallLog(message.timestamp(), 0L, invitee, suffix, false));
  }

  /**
   * Records a failed inbound agent call at the message's time for the callee id parsed from the
   * message URL.
   */
  public static void onAgentCallDenied(@NonNull UniversalAgentCallRequestEvent.Message message) {
    String originalUri = message.url();
    String agent = ConfigurationParser.parse(originalUri).calleeId();
    Universal.logs().add(new AgentCallLog(message.timestamp(), 0L, agent, true, false));
  }

  /**
   * Returns the first invite in list order whose suffix equals the text after the last '_'; for
   * "abc_42" the suffix is "42". With no underscore, suffixStart is 0 and null is returned. Given
   * the newest-first list from UniversalActivityLogs.get(), the newest match wins.
   */
  @Nullable
  private static ActivityLog findInviteLog(List<ActivityLog> logs, String calleeidWithSuffix) {
    int suffixIndex = calleeidWithSuffix.lastIndexOf('_');
    int suffixStart = suffixIndex + 1;
    if (suffixStart > 0) {
      String suffix = calleeidWithSuffix.substring(suffixStart);
      // && binds tighter than ||, so each type test pairs with its own suffix check.
      for (ActivityLog log : logs)
        if (log instanceof SmsInviteLog && suffix.equals(((SmsInviteLog) log).suffix()) ||
          log instanceof EmailInviteLog && suffix.equals(((EmailInviteLog) log).suffix()) ||
          log instanceof UrlInviteLog && suffix.equals(((UrlInviteLog) log).suffix()))
          return log;
    }
    return null;
  }

  /**
   * Suffix of any of the three invite types, else the default, which every caller passes as null.
   */
  @Nullable
  private static String extractSuffixFromInvite(ActivityLog invite, String defaultSuffix) {
    return invite instanceof SmsInviteLog ? ((SmsInviteLog) invite).suffix() : invite instanceof EmailInviteLog ?
      ((EmailInviteLog) invite).suffix() : invite instanceof UrlInviteLog ? ((UrlInviteLog) invite).suffix() : defaultSuffix;
  }

  /**
   * Phone for SMS invites, email for email invites; URL invites and null fall back to the default.
   */
  @Nullable
  private static String extractInviteeFromInvite(ActivityLog invite, String defaultInvitee) {
    return invite instanceof SmsInviteLog ? ((SmsInviteLog) invite).phone() : invite instanceof EmailInviteLog ?
      ((EmailInviteLog) invite).email() : defaultInvitee;
  }
}
