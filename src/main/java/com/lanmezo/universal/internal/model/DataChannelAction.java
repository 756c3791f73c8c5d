/*
 * Defines the control messages exchanged over the real-time SDK's in-band data channel. Each one
 * is an ASCII command that starts with "RTCC", optionally followed by a payload from a format
 * string. The send overloads format the command when needed and pass the bytes to a
 * DataChannelModule. They all return false without sending while
 * UniversalService.ignoreAndFilterInbandDatachannel is set. valueOf goes the other way, matching
 * received bytes against each constant's base bytes in declaration order and passing any payload
 * back through a Wrapper.
 */
package com.lanmezo.universal.internal.model;

import android.support.annotation.Nullable;

import com.lanmezo.universal.internal.service.UniversalService;

import java.util.Locale;

import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.Rtcc;

public enum DataChannelAction {

    /**
     * The coordinates are two four-digit uppercase hex fields, so POINTER.send(16, 32) sends
     * "RTCCPTR00100020".
     */
    POINTER("RTCCPTR", "%04X%04X"),
    DRAW("RTCCDRAW", "%04X%04X"),
    DROP("RTCCDROP", "%04X%04X"),
    /**
     * This adds two two-digit hex fields after "|". Because it shares "RTCCPTR" with POINTER,
     * which is declared earlier, valueOf returns POINTER for either form, and the whole suffix
     * ends up in Wrapper.extra.
     */
    POINTER2("RTCCPTR", "%04X%04X|%02X|%02X"),
    DRAW2("RTCCDRAW", "%04X%04X|%02X|%02X"),
    DROP2("RTCCDROP", "%04X%04X|%02X|%02X"),
    ERASE("RTCCERASE"),
    TORCH_AVAILABLE("RTCCTORCHAVAILABLE"),
    TORCH_UNAVAILABLE("RTCCTORCHUNAVAILABLE"),
    START_LIGHT("RTCCSTARTLIGHT"),
    STARTED_LIGHT("RTCCSTARTEDLIGHT"),
    STOP_LIGHT("RTCCSTOPLIGHT"),
    STOPPED_LIGHT("RTCCSTOPPEDLIGHT"),
    START_MUTE("RTCCSTARTMUTE"),
    STARTED_MUTE("RTCCSTARTEDMUTE"),
    STOP_MUTE("RTCCSTOPMUTE"),
    STOPPED_MUTE("RTCCSTOPPEDMUTE"),
    CHANGED_SOUND_TO_SPEAKER("RTCCLOUDSPEAKER"),
    CHANGED_SOUND_TO_HEADSET("RTCCEARSPEAKER"),
    START_HOLD("RTCCSTARTHOLD"),
    STARTED_HOLD("RTCCSTARTEDHOLD"),
    STOP_HOLD("RTCCSTOPHOLD"),
    STOPPED_HOLD("RTCCSTOPPEDHOLD"),
    START_CAMERA("RTCCSTARTCAMERA"),
    STARTED_CAMERA("RTCCSTARTEDCAMERA"),
    STOP_CAMERA("RTCCSTOPCAMERA"),
    STOPPED_CAMERA("RTCCSTOPPEDCAMERA"),
    SET_CAMERA_FRONT("RTCCSETCAMERAFRONT"),
    SETTED_CAMERA_FRONT("RTCCSETTEDCAMERAFRONT"),
    SET_CAMERA_REAR("RTCCSETCAMERAREAR"),
    SETTED_CAMERA_REAR("RTCCSETTEDCAMERAREAR"),
    ZOOM_CAMERA("RTCCZOOMCAMERA", "%04X"),
    ZOOMED_CAMERA("RTCCZOOMEDCAMERA", "%04X"),
    FOCUS("RTCCFOCUS"),
    START_LOCATION("RTCCSTARTLOCATION"),
    /**
     * The payload format is shared with DataChannelParser.Location, so format and parse there
     * match what is sent here.
     */
    LOCATION("RTCCLOCATION", DataChannelParser.Location.FORMAT),
    STOP_LOCATION("RTCCSTOPLOCATION"),
    LOCATION_POPUP_ACCEPT("RTCCMSGLOCATION12"),
    LOCATION_POPUP_DENY("RTCCMSGLOCATION11"),
    LOCATION_SERVICES_ENTER("RTCCMSGLOCATION20"),
    LOCATION_SERVICES_ACCEPT("RTCCMSGLOCATION22"),
    LOCATION_SERVICES_DENY("RTCCMSGLOCATION21"),
    START_SCREENCAST("RTCCSTARTSCREENCAST"),
    SCREENCAST_ENTER("RTCCSCREENCAST0"),
    SCREENCAST_ACCEPT("RTCCSCREENCAST2"),
    SCREENCAST_DENY("RTCCSCREENCAST1"),
    STARTED_SCREENCAST("RTCCSTARTEDSCREENCAST"),
    STOP_SCREENCAST("RTCCSTOPSCREENCAST"),
    STOPPED_SCREENCAST("RTCCSTOPPEDSCREENCAST"),
    START_SNAPSHOT("RTCCSTARTSNAPSHOT"),
    STARTED_SNAPSHOT("RTCCSTARTEDSNAPSHOT"),
    SNAPSHOT("RTCCSNAPSHOT"),
    STOP_SNAPSHOT("RTCCSTOPSNAPSHOT"),
    STOPPED_SNAPSHOT("RTCCSTOPPEDSNAPSHOT"),
    START_COLLIMATOR("RTCCSTARTCOLLIMATOR"),
    STARTED_COLLIMATOR("RTCCSTARTEDCOLLIMATOR"),
    STOP_COLLIMATOR("RTCCSTOPCOLLIMATOR"),
    STOPPED_COLLIMATOR("RTCCSTOPPEDCOLLIMATOR"),
    /**
     * These come before OCR because valueOf takes the first constant whose base bytes match, and
     * "RTCCOCR" is a prefix of both.
     */
    OCR_SUCCESS("RTCCOCRSUCCESS"),
    OCR_ERROR("RTCCOCRERROR"),
    OCR("RTCCOCR", "%s"),
    GET_IP_ADDRESS("RTCCGETIP"),
    IP_ADDRESS("RTCCIP", "%s"),
    GET_PROPERTIES("RTCCGETPROPERTIES"),
    PROPERTIES("RTCCPROPERTIES", "%s"),
    GET_STATE("RTCCGETSTATE"),
    STATE("RTCCSTATE", "%s"),
    GET_DEVICE_STATUS("RTCCGETSTATUS"),
    DEVICE_STATUS("RTCCSTATUS", "%s"),
    START_PICTURE("RTCCSTARTPICTURE"),
    STARTED_PICTURE("RTCCSTARTEDPICTURE"),
    SELECT_MEDIA("RTCCSELECTMEDIA"),
    SELECTING_MEDIA("RTCCSELECTINGMEDIA"),
    CANCELLED_MEDIA("RTCCCANCELLEDMEDIA"),
    SELECT_PHOTO("RTCCSELECTPHOTO"),
    SELECTING_PHOTO("RTCCSELECTINGPHOTO"),
    SELECTED_PHOTO("RTCCSELECTEDPHOTO"),
    CANCELLED_PHOTO("RTCCCANCELLEDPHOTO"),
    SELECT_PICTURE("RTCCSELECTPICTURE"),
    SELECTING_PICTURE("RTCCSELECTINGPICTURE"),
    SELECTED_PICTURE("RTCCSELECTEDPICTURE"),
    CANCELLED_PICTURE("RTCCCANCELLEDPICTURE"),
    STOP_PICTURE("RTCCSTOPPICTURE"),
    STOPPED_PICTURE("RTCCSTOPPEDPICTURE"),
    SELECT_VIDEO("RTCCSELECTVIDEO"),
    SELECTING_VIDEO("RTCCSELECTINGVIDEO"),
    SELECTED_VIDEO("RTCCSELECTEDVIDEO"),
    CANCELLED_VIDEO("RTCCCANCELLEDVIDEO"),
    SEEK_PLAYER("RTCCSEEKPLAYER", "%d"),
    STARTED_PLAYER("RTCCSTARTEDPLAYER"),
    STOP_PLAYER("RTCCSTOPPLAYER"),
    STOPPED_PLAYER("RTCCSTOPPEDPLAYER"),
    RESUME_PLAYER("RTCCRESUMEPLAYER"),
    RESUMED_PLAYER("RTCCRESUMEDPLAYER"),
    PAUSE_PLAYER("RTCCPAUSEPLAYER"),
    PAUSED_PLAYER("RTCCPAUSEDPLAYER"),
    START_SHARE("RTCCSTARTSHARE","%s"),
    STARTED_SHARE("RTCCSTARTEDSHARE"),
    STOP_SHARE("RTCCSTOPSHARE"),
    STOPPED_SHARE("RTCCSTOPPEDSHARE"),
    PROPOSITION("RTCCPROPOSITION", "%s"),
    MESSAGING("RTCCMSGCHAT", "%s");

    /**
     * Common prefix checked once before any constant is tried; every base string starts with it.
     */
    private static final byte[] RTCC = "RTCC".getBytes();
    private final byte[] baseBytes;
    /**
     * Full format string (base command plus payload pattern), or null for commands without a
     * payload.
     */
    private final String parameter;

    DataChannelAction(String string) {
        this.baseBytes = string.getBytes();
        this.parameter = null;
    }

    DataChannelAction(String string, String parameter) {
        this.baseBytes = string.getBytes();
        this.parameter = string + parameter;
    }

    /**
     * Sends the bare command through the SDK's global data channel.
     */
    public boolean send() {
        if (UniversalService.ignoreAndFilterInbandDatachannel) {
            return false;
        }
        DataChannelModule datachannel = Rtcc.instance().dataChannel();
        return datachannel.sendInBand(baseBytes);
    }

    /**
     * A null module or the ignore flag gives false without sending.
     */
    public boolean send(@Nullable DataChannelModule datachannel) {
        return !UniversalService.ignoreAndFilterInbandDatachannel &&
                datachannel != null && datachannel.sendInBand(baseBytes);
    }

    /**
     * Only for constants built with a parameter; on the others the format string is null and
     * String.format throws. Locale.US keeps hex and decimal digits in ASCII.
     */
    public boolean send(Object... args) {
        if (UniversalService.ignoreAndFilterInbandDatachannel) {
            return false;
        }
        String msg = String.format(Locale.US, parameter, args);
        byte[] bytes = msg.getBytes();
        DataChannelModule datachannel = Rtcc.instance().dataChannel();
        return datachannel.sendInBand(bytes);
    }

    public boolean send(@Nullable DataChannelModule datachannel, Object... args) {
        if (UniversalService.ignoreAndFilterInbandDatachannel) {
            return false;
        }
        String msg = String.format(Locale.US, parameter, args);
        byte[] bytes = msg.getBytes();
        return datachannel != null && datachannel.sendInBand(bytes);
    }

    @Nullable
    public static DataChannelAction valueOf(byte[] bytes, Wrapper wrapper) {
        DataChannelAction result = null;
        if (startWith(bytes, RTCC, 0)) {
            int from = RTCC.length;
            for (DataChannelAction value : values()) {
                if (startWith(bytes, value.baseBytes, from)) {
                    if (value.parameter == null) {
                        wrapper.extra = null;
                    } else {
                        wrapper.extra = new String(bytes, value.baseBytes.length,
                                bytes.length - value.baseBytes.length);
                    }
                    result = value;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Compares bytes[i] to prefix[i] only from offset to prefix.length - 1, so positions before
     * offset must already be known to match. Either array being null, or bytes being shorter than
     * prefix, gives false.
     */
    private static boolean startWith(byte[] bytes, byte[] prefix, int offset) {
        boolean result = false;
        if (bytes != null && prefix != null && bytes.length >= prefix.length) {
            for (int i = offset, length = prefix.length; i < length; i++) {
                if (bytes[i] != prefix[i]) {
                    return false;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Out-parameter that valueOf fills with the text after the matched command.
     */
    public static final class Wrapper {
        public String extra;
    }

}
