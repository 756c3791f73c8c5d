/*
 * Groups integer protocol codes into nested classes, one per code family. Each family has a static
 * valueOf that maps a code back to its constant's name for logging. Every valueOf is a switch over
 * that family's constants, so the values within one family are distinct. Different families reuse
 * the same numbers, for example 0x80 is ERROR in both MeetingPointControl and MeetingPointConfig.
 * Every lookup except DataChannelType returns null for an unknown code, while DataChannelType
 * falls back to hex digits.
 */
package net.midanex.sdk.internal;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class Constants {
  // The three codes step by 0x10 and then by 0x20, so 0x2020 lies between them with no name.
  public static final class DataChannelType {
    public static final int OUT_OF_BAND = 0x2000;
    public static final int IN_BAND = 0x2010;
    public static final int ACK = 0x2030;

    /**
     * Switch case labels must be distinct compile-time constants, so adding a code equal to an
     * existing one in the same family fails to compile.
     */
    public static String valueOf(int value) {
      switch (value) {
        case OUT_OF_BAND:
          return "OUT_OF_BAND";
        case IN_BAND:
          return "IN_BAND";
        case ACK:
          return "ACK";
      }

      // Unknown codes never yield null here. Integer.toHexString gives lowercase digits with no 0x
      // prefix, so 0x20AB becomes "20ab" and -1 becomes "ffffffff".
      return Integer.toHexString(value);
    }
  }

  // Uses the small contiguous codes 0..2, so valueOf(3) returns null.
  public static final class RegistrationStatus {
    public static final int UNREGISTERED = 0;
    public static final int REGISTERED = 1;
    public static final int ALREADY_REGISTERED = 2;

    public static String valueOf(int value) {
      switch (value) {
        case UNREGISTERED:
          return "UNREGISTERED";
        case REGISTERED:
          return "REGISTERED";
        case ALREADY_REGISTERED:
          return "ALREADY_REGISTERED";
      }

      // Returns null for anything else. String concatenation of that result prints "null".
      return null;
    }
  }

  // The codes run 0..10 and then jump to 17. The values 11 through 16 have no name, and valueOf
  // returns null for them.
  public static final class MeetingPointAction {
    public static final int HOST = 0;
    public static final int JOIN = 1;
    public static final int ACCEPT = 2;
    public static final int DENY = 3;
    public static final int CANCEL = 4;
    public static final int STOP = 5;
    public static final int INVITE = 6;
    public static final int LOCK = 7;
    /**
     * AUTOACCEPT and DEFAULT are 8 and 9 here, one below the same names in MeetingPointControl.
     * Passing a code from one family to the other's valueOf therefore gives the wrong name.
     */
    public static final int AUTOACCEPT = 8;
    public static final int DEFAULT = 9;
    public static final int LIST = 10;
    public static final int JOIN_WITH_HASH = 17;

    public static String valueOf(int value) {
      switch (value) {
        case HOST:
          return "HOST";
        case JOIN:
          return "JOIN";
        case ACCEPT:
          return "ACCEPT";
        case DENY:
          return "DENY";
        case CANCEL:
          return "CANCEL";
        case STOP:
          return "STOP";
        case INVITE:
          return "INVITE";
        case LOCK:
          return "LOCK";
        case AUTOACCEPT:
          return "AUTOACCEPT";
        case DEFAULT:
          return "DEFAULT";
        case LIST:
          return "LIST";
        case JOIN_WITH_HASH:
          return "JOIN_WITH_HASH";
      }

      return null;
    }
  }

  // Starts at 1, so 0 maps to null. ERROR sits apart at 0x80 (128), which leaves 11..127 unnamed.
  public static final class MeetingPointControl {
    public static final int HOSTED = 1;
    public static final int ACCEPTED = 2;
    public static final int DENIED = 3;
    public static final int CANCELLED = 4;
    public static final int STOPPED = 5;
    public static final int REQUESTED = 6;
    public static final int INVITED = 7;
    public static final int LOCKED = 8;
    public static final int AUTOACCEPT = 9;
    public static final int DEFAULT = 10;
    public static final int ERROR = 0x80;

    public static String valueOf(int value) {
      switch (value) {
        case HOSTED:
          return "HOSTED";
        case ACCEPTED:
          return "ACCEPTED";
        case DENIED:
          return "DENIED";
        case CANCELLED:
          return "CANCELLED";
        case STOPPED:
          return "STOPPED";
        case REQUESTED:
          return "REQUESTED";
        case INVITED:
          return "INVITED";
        case LOCKED:
          return "LOCKED";
        case AUTOACCEPT:
          return "AUTOACCEPT";
        case DEFAULT:
          return "DEFAULT";
        case ERROR:
          return "ERROR";
      }

      return null;
    }
  }

  // Uses the same layout as MeetingPointControl: 1..5 and then ERROR at 0x80. As a result, 0 and
  // 6..127 map to null.
  public static final class MeetingPointConfig {
    public static final int CREATED = 1;
    public static final int UPDATED = 2;
    public static final int URL = 3;
    public static final int DELETED = 4;
    public static final int DETAILS = 5;
    public static final int ERROR = 0x80;

    public static String valueOf(int value) {
      switch (value) {
        case CREATED:
          return "CREATED";
        case UPDATED:
          return "UPDATED";
        case URL:
          return "URL";
        case DELETED:
          return "DELETED";
        case DETAILS:
          return "DETAILS";
        case ERROR:
          return "ERROR";
      }

      return null;
    }
  }

  // Shares its simple name with the MeetingPointEvent class that the meeting-point events extend.
  // Code that uses both must qualify one of them.
  public static final class MeetingPointEvent {
    public static final int CONFIG = 0x3000;
    public static final int CONTROL = 0x3010;

    public static String valueOf(int value) {
      switch (value) {
        case CONFIG:
          return "CONFIG";
        case CONTROL:
          return "CONTROL";
      }

      return null;
    }
  }

  // Uses the codes 0..2. Any other value, including a negative one, returns null.
  public static final class MeetingPointType {
    public static final int PERMANENT = 0;
    public static final int SCHEDULED = 1;
    public static final int ADHOC = 2;

    public static String valueOf(int value) {
      switch (value) {
        case PERMANENT:
          return "PERMANENT";
        case SCHEDULED:
          return "SCHEDULED";
        case ADHOC:
          return "ADHOC";
      }

      return null;
    }
  }

  // SIX_DIGITS is 6, so 3, 4 and 5 fall through to null.
  public static final class UserType {
    public static final int INTERNAL = 0;
    public static final int EXTERNAL = 1;
    public static final int SUFFIX = 2;
    public static final int SIX_DIGITS = 6;

    public static String valueOf(int value) {
      switch (value) {
        case INTERNAL:
          return "INTERNAL";
        case EXTERNAL:
          return "EXTERNAL";
        case SUFFIX:
          return "SUFFIX";
        case SIX_DIGITS:
          return "SIX_DIGITS";
      }

      return null;
    }
  }

  // The codes are contiguous from 0 to 9, so any value of 10 or more, or any negative value,
  // returns null. ERROR is an ordinary code here at 7, in the middle of the range.
  public static final class DeviceType {
    public static final int UNKNOWN = 0;
    public static final int PC = 1;
    public static final int MAC = 2;
    public static final int IPAD = 3;
    public static final int IPHONE = 4;
    public static final int APAD = 5;
    public static final int APHONE = 6;
    public static final int ERROR = 7;
    public static final int CONVERSATIONS = 8;
    public static final int LINUX = 9;

    public static String valueOf(int value) {
      switch (value) {
        case UNKNOWN:
          return "UNKNOWN";
        case PC:
          return "PC";
        case MAC:
          return "MAC";
        case IPAD:
          return "IPAD";
        case IPHONE:
          return "IPHONE";
        case APAD:
          return "APAD";
        case APHONE:
          return "APHONE";
        case ERROR:
          return "ERROR";
        case CONVERSATIONS:
          return "CONVERSATIONS";
        case LINUX:
          return "LINUX";
      }

      return null;
    }
  }

  // Uses the codes 0..3. valueOf maps nothing else and returns null for any other value.
  public static final class Profile {
    public static final int SD = 0;
    public static final int MD = 1;
    public static final int MHD = 2;
    public static final int HD = 3;

    public static String valueOf(int value) {
      switch (value) {
        case SD:
          return "SD";
        case MD:
          return "MD";
        case MHD:
          return "MHD";
        case HD:
          return "HD";
      }

      return null;
    }
  }

  // The codes 0x9201..0x9203 lie just below Call.VIDEO_PROFILE (0x9210) and equal none of the Call
  // codes.
  public static final class Direction {
    public static final int SEND = 0x9201;
    public static final int RECV = 0x9202;
    public static final int BOTH = 0x9203;

    public static String valueOf(int value) {
      switch (value) {
        case SEND:
          return "SEND";
        case RECV:
          return "RECV";
        case BOTH:
          return "BOTH";
      }

      return null;
    }
  }

  // All values fall between 0x7110 and 0x71B0, above Call.CALL_STATUS (0x7100), and none equals a
  // Call code. For example, valueOf(0x7131) gives "ACTIVE_WEBRTC" and valueOf(0x7100) gives null.
  public static final class CallStatus {
    public static final int INCOMING = 0x7110;
    public static final int RINGING = 0x7120;
    public static final int ACTIVE = 0x7130;
    public static final int ACTIVE_WEBRTC = 0x7131;
    public static final int ACTIVE_DRIVER = 0x7132;
    public static final int ENDED = 0x7140;
    public static final int LOCAL_ENDED = 0x7141;
    public static final int DEAD_PARTY = 0x7142;
    public static final int PROCEEDING = 0x7150;
    public static final int PAUSED = 0x7160;
    public static final int RECORD_STARTED = 0x71A0;
    public static final int RECORD_PAUSED = 0x71A1;
    public static final int RECORD_STOPPED = 0x71B0;

    public static String valueOf(int value) {
      switch (value) {
        case INCOMING:
          return "INCOMING";
        case RINGING:
          return "RINGING";
        case ACTIVE:
          return "ACTIVE";
        case ACTIVE_WEBRTC:
          return "ACTIVE_WEBRTC";
        case ACTIVE_DRIVER:
          return "ACTIVE_DRIVER";
        case ENDED:
          return "ENDED";
        case LOCAL_ENDED:
          return "LOCAL_ENDED";
        case DEAD_PARTY:
          return "DEAD_PARTY";
        case PROCEEDING:
          return "PROCEEDING";
        case PAUSED:
          return "PAUSED";
        case RECORD_STARTED:
          return "RECORD_STARTED";
        case RECORD_PAUSED:
          return "RECORD_PAUSED";
        case RECORD_STOPPED:
          return "RECORD_STOPPED";
      }

      return null;
    }
  }

  // Counts down from 0xFFFF and skips 0xFFFC, so valueOf(0xFFFC) returns null. These are positive
  // ints, so a 16-bit value that was sign-extended, such as (short) 0xFFFF read as -1, does not
  // match PHONE.
  public static final class CallType {
    public static final int PHONE = 0xFFFF;
    public static final int HOST = 0xFFFE;
    public static final int ATTENDEE = 0xFFFD;
    public static final int SIX_DIGITS = 0xFFFB;

    public static String valueOf(int value) {
      switch (value) {
        case PHONE:
          return "PHONE";
        case HOST:
          return "HOST";
        case ATTENDEE:
          return "ATTENDEE";
        case SIX_DIGITS:
          return "SIX_DIGITS";
      }

      return null;
    }
  }

  // Shares its simple name with net.midanex.sdk.Call, which SipEvent imports. A file that needs
  // both must qualify one of them.
  public static final class Call {
    public static final int SIP_ID = 0x7300;
    public static final int CALL_STATUS = 0x7100;
    public static final int CALL_CREATED = 0x6100;
    public static final int VIDEO_PROFILE = 0x9210;
    public static final int VIDEO_START = 0x9230;
    public static final int VIDEO_STOP = 0x9240;
    public static final int SHARE_START = 0x9303;
    public static final int SHARE_STOP = 0x9304;
    /**
     * The three list codes are consecutive, 0x7200..0x7202, and sit apart from the 0x61xx, 0x71xx,
     * 0x73xx and 0x92xx-0x93xx codes above.
     */
    public static final int FLOORLIST = 0x7200;
    public static final int PARTICIPANTLIST = 0x7201;
    public static final int PARTICIPANTCHANGE = 0x7202;

    public static String valueOf(int value) {
      switch (value) {
        case SIP_ID:
          return "SIP_ID";
        case CALL_STATUS:
          return "CALL_STATUS";
        case CALL_CREATED:
          return "CALL_CREATED";
        case VIDEO_PROFILE:
          return "VIDEO_PROFILE";
        case VIDEO_START:
          return "VIDEO_START";
        case VIDEO_STOP:
          return "VIDEO_STOP";
        case SHARE_START:
          return "SHARE_START";
        case SHARE_STOP:
          return "SHARE_STOP";
        case FLOORLIST:
          return "FLOORLIST";
        case PARTICIPANTLIST:
          return "PARTICIPANTLIST";
        case PARTICIPANTCHANGE:
          return "PARTICIPANTCHANGE";
      }

      return null;
    }
  }

  // All values lie between 0x1110 and 0x11C1, just above Event.CONNECTION_STATUS (0x1100). For
  // example, valueOf(0x11C1) gives "SIP_NOK".
  public static final class ConnectionStatus {
    public static final int DISCONNECTED = 0x1110;
    public static final int CONNECTED = 0x1120;
    public static final int SERVERUNREACHABLE = 0x1150;
    public static final int AUTHENTICATED = 0x1160;
    public static final int HAP_ERROR = 0x11A3;
    public static final int SPEEDTEST_ERROR = 0x11A4;
    public static final int SPEEDTEST_OK = 0x11A7;
    public static final int SIP_OK = 0x11C0;
    public static final int SIP_NOK = 0x11C1;

    public static String valueOf(int value) {
      switch (value) {
        case DISCONNECTED:
          return "DISCONNECTED";
        case CONNECTED:
          return "CONNECTED";
        case SERVERUNREACHABLE:
          return "SERVERUNREACHABLE";
        case AUTHENTICATED:
          return "AUTHENTICATED";
        case HAP_ERROR:
          return "HAP_ERROR";
        case SPEEDTEST_ERROR:
          return "SPEEDTEST_ERROR";
        case SPEEDTEST_OK:
          return "SPEEDTEST_OK";
        case SIP_OK:
          return "SIP_OK";
        case SIP_NOK:
          return "SIP_NOK";
      }

      return null;
    }
  }

  // Shares its simple name with net.midanex.sdk.event.Event, which the presence events extend. A
  // file that uses both must qualify one of them.
  public static final class Event {
    public static final int CONNECTION_STATUS = 0x1100;
    public static final int AUTHENTICATION_NEEDED = 0x1200;
    public static final int URISIPSTATUS = 0x1500;

    public static String valueOf(int value) {
      switch (value) {
        case CONNECTION_STATUS:
          return "CONNECTION_STATUS";
        case AUTHENTICATION_NEEDED:
          return "AUTHENTICATION_NEEDED";
        case URISIPSTATUS:
          return "URISIPSTATUS";
      }

      return null;
    }
  }
}
