/*
 * Converts a launch URI's query string into an immutable Configuration by copying each recognised
 * parameter into a Configuration.Builder and then building it. Plain text parameters are copied as
 * they are. Numeric ones are parsed, and enumerated ones are matched against fixed case-sensitive
 * literals. A value that cannot be parsed or matched is logged or skipped, and the builder keeps
 * whatever it had for that field. The invitation block runs last, so it is applied after the role
 * and mode parameters.
 */
package com.lanmezo.universal.internal.model;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;
import com.lanmezo.universal.util.Trace;

public class ConfigurationParser {

    /**
     * Convenience overload: the text goes through Uri.parse, and all interpretation happens in the
     * Uri overload.
     */
    @NonNull
    public static Configuration parse(String rawUri) {
        return parse(Uri.parse(rawUri));
    }

    @NonNull
    public static Configuration parse(@NonNull Uri uri) {
        Configuration.Builder builder = new Configuration.Builder();
        // The referrer and the raw URI both receive the same full string form of the input URI.
        builder.rawReferrer(uri.toString());
        builder.rawUri(uri.toString());
        String host = uri.getHost();
        if (!TextUtils.isEmpty(host)) {
            builder.host(host);
        }
        String path = uri.getPath();
        // Leading slashes collapse to one and a missing one is added, e.g. "//a/b" becomes "/a/b"
        // and "a" becomes "/a"; an empty or null path leaves the builder's path unset.
        if (!TextUtils.isEmpty(path)) {
            if (path.startsWith("/"))
                builder.path(path.replaceAll("^/+", "/"));
            else
                builder.path("/" + path);
        }

        // An unrecognised mode string leaves validMode null, and builder.mode(null) is still
        // called; the builder's mode is left untouched only when the parameter is missing
        // altogether.
        String mode = uri.getQueryParameter("mode");
        if (mode != null) {
            Input.Mode validMode = null;
            switch (mode) {
                case "phone":
                    validMode = Input.Mode.PHONE;
                    break;
                case "host":
                    validMode = Input.Mode.HOST;
                    break;
                case "internal":
                    validMode = Input.Mode.INTERNAL;
                    break;
                case "sixdigits":
                    validMode = Input.Mode.SIX_DIGITS;
                    break;
                // "join" is an alias that maps to the same mode as "joinexternal".
                case "joinexternal":
                case "join":
                    validMode = Input.Mode.JOIN_EXTERNAL;
                    break;
                case "joininternal":
                    validMode = Input.Mode.JOIN_INTERNAL;
                    break;
                case "waitinternal":
                    validMode = Input.Mode.WAIT_INTERNAL;
                    break;
                case "waitexternal":
                    validMode = Input.Mode.WAIT_EXTERNAL;
                    break;
                case "acdexternal":
                    validMode = Input.Mode.ACD_EXTERNAL;
                    break;
                case "appregister":
                    validMode = Input.Mode.AGENT_REGISTER;
                    break;
            }
            builder.mode(validMode);
        }

        // From here, string parameters are copied only when the key is present; an empty value
        // such as "appid=" is still copied as an empty string.
        String appid = uri.getQueryParameter("appid");
        if (appid != null) {
            builder.appid(appid);
        }
        String uid = uri.getQueryParameter("uid");
        if (uid != null) {
            builder.uid(uid);
        }
        String pin = uri.getQueryParameter("pin");
        if (pin != null) {
            builder.pin(pin);
        }
        String tokenString = uri.getQueryParameter("token");
        if (tokenString != null) {
            builder.token(tokenString);
        }
        String suffix = uri.getQueryParameter("suffix");
        if (suffix != null) {
            builder.suffix(suffix);
        }
        String hash = uri.getQueryParameter("hash");
        if (hash != null) {
            builder.hash(hash);
        }
        String displayname = uri.getQueryParameter("displayname");
        if (displayname != null) {
            builder.displayName(displayname);
        }
        String lanmezo = uri.getQueryParameter("lanmezo");
        if (lanmezo != null) {
            builder.lanmezo(lanmezo);
        }
        String calleeid = uri.getQueryParameter("calleeid");
        if (calleeid != null) {
            builder.calleeId(calleeid);
        }
        String calleeidtype = uri.getQueryParameter("calleeidtype");
        if (calleeidtype != null) {
            // Decimal only: "calleeidtype=3" sets 3, while "abc" or "3.0" is logged through
            // Trace.e and calleeType stays unset.
            try {
                builder.calleeType(Integer.valueOf(calleeidtype));
            } catch (NumberFormatException ex) {
                Trace.e(ex);
            }
        }
        String externaltoken = uri.getQueryParameter("externaltoken");
        if (externaltoken != null) {
            builder.externalToken(externaltoken);
        }
        String sendtext = uri.getQueryParameter("sendtext");
        // The "sendtext" parameter is stored as the builder's extra data, not under its own name.
        if (sendtext != null) {
            builder.extraData(sendtext);
        }
        String mpid = uri.getQueryParameter("mpid");
        if (mpid != null) {
            builder.mpid(mpid);
        }
        String timeout = uri.getQueryParameter("timeout");

        if (timeout != null) {
            try {
                builder.timeout(Integer.valueOf(timeout));
            } catch (NumberFormatException ex) {
                Trace.e(ex);
            }
        }
        String acdmask = uri.getQueryParameter("acdmask");
        if (acdmask != null) {
            try {
                // The ACD mask and value are read as base-16 longs, so "ff" gives 255. A "0x"
                // prefix, or sixteen F digits (above Long.MAX_VALUE), throws and is only logged.
                builder.acdMask(Long.parseLong(acdmask, 16));
            } catch (NumberFormatException ex) {
                Trace.e(ex);
            }
        }
        String acdvalue = uri.getQueryParameter("acdvalue");
        if (acdvalue != null) {
            try {
                builder.acdValue(Long.parseLong(acdvalue, 16));
            } catch (NumberFormatException ex) {
                Trace.e(ex);
            }
        }

        String tokenvalue = uri.getQueryParameter("tokenlivesight");
        if (tokenvalue != null) {
            builder.tokenLiveSight(tokenvalue);
        }

        String environmentLivesight = uri.getQueryParameter("env");
        if (environmentLivesight != null) {
            builder.envLiveSight(environmentLivesight);
        }

        String videoprofile = uri.getQueryParameter("videoprofile");
        if (videoprofile != null) {

            // These switches are case-sensitive, and values they do not list, such as "HD" or
            // "On", leave the field unset.
            switch (videoprofile) {
                case "md":
                    builder.videoProfile(Input.VideoProfile.MD);
                    break;
                case "sd":
                    builder.videoProfile(Input.VideoProfile.SD);
                    break;
            }
        }

        String videoout = uri.getQueryParameter("videoout");
        if (videoout != null) {

            switch (videoout) {
                case "front":
                    builder.videoOut(Input.VideoOut.FRONT);
                    break;
                case "no":
                    builder.videoOut(Input.VideoOut.NO);
                    break;
                case "rear":
                    builder.videoOut(Input.VideoOut.REAR);
                    break;
            }
        }

        String videoOutStartup = uri.getQueryParameter("videooutstartup");
        if (videoOutStartup != null) {

            switch (videoOutStartup) {
                case "on":
                    builder.videoOutStartup(true);
                    break;
                case "off":
                    builder.videoOutStartup(false);
                    break;
            }
        }

        String videoPointerOut = uri.getQueryParameter("videoptrout");
        if (videoPointerOut != null) {

            switch (videoPointerOut) {
                case "on":
                    builder.videoOutPointer(true);
                    break;
                case "off":
                    builder.videoOutPointer(false);
                    break;
            }
        }

        String mute = uri.getQueryParameter("mute");
        if (mute != null) {

            switch (mute) {
                case "on":
                    builder.mute(true);
                    break;
                case "off":
                    builder.mute(false);
                    break;
            }
        }

        String sharedurl = uri.getQueryParameter("sharedurl");
        if (sharedurl != null) {
            builder.sharedUrl(sharedurl);
        }

        // This key is camelCase and later keys use snake_case, unlike the all-lowercase keys
        // above; lookups must match exactly.
        String caseId = uri.getQueryParameter("caseId");
        if (caseId != null) {
            builder.caseId(caseId);
        }

        String role = uri.getQueryParameter("role");
        if (role == null) {
            // A switch on a null String throws NullPointerException, so a missing role becomes "",
            // which matches no case and leaves the role unset.
            role = "";
        }
        switch (role) {
            case "host":
                builder.role(Input.Role.HOST);
                break;
            case "guest":
                builder.role(Input.Role.GUEST);
                break;
        }

        String customerId = uri.getQueryParameter("customer_id");
        if (customerId != null) {
            builder.customerId(customerId);
        }
        String phoneNumber = uri.getQueryParameter("phone_number");
        if (phoneNumber != null) {
            builder.phoneNumber(phoneNumber);
        }

        String invitation = uri.getQueryParameter("invitation");
        if (invitation != null) {
            // Integer.valueOf runs first, so if it throws, role and mode keep the values parsed
            // above.
            try {
                builder.invitation(Integer.valueOf(invitation));
                // For a valid invitation number, role ATTENDEE and mode JOIN_EXTERNAL are set
                // after any "role" and "mode" query values, so this block must stay after those
                // two.
                builder.role(Input.Role.ATTENDEE);
                builder.mode(Input.Mode.JOIN_EXTERNAL);
            } catch (NumberFormatException ex) {
                Trace.e(ex);
            }
        }

        return builder.build();
    }

}
