/*
 * Builds a snapshot of the device's battery, Wi-Fi and mobile-data state, plus identifiers taken
 * from the SDK user, and sends it as JSON with the DEVICE_STATUS data-channel action. The
 * constructor takes the first snapshot. startMonitoring registers two broadcast receivers and a
 * telephony listener, and each callback rebuilds one part through that part's fetch or extract
 * method. The matching static update method stores the new part and reports whether it differs
 * from the stored one. Only a reported change leads to trigger, which sends only while the current
 * call is active and the SDK is connected.
 */
package com.lanmezo.universal.internal.model;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

public class DeviceMonitoring {
    //**********************************************************************************************
    // region Private Static Properties
    private static final Gson GSON = new Gson();
    // endregion

    //**********************************************************************************************
    // region Private Properties
    private final transient BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // extract rebuilds a Battery from the broadcast's extras. Battery.update stores it and
            // returns true only when it differs from the stored value, so identical repeated
            // broadcasts send nothing.
            if(Battery.update(DeviceMonitoring.this, Battery.extract(intent))) {
                trigger();
            }
        }
    };
    private final transient BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Parcelable networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // An intent whose NetworkInfo extra describes another network type, such as a mobile
            // connectivity change, is ignored. An intent without that extra, or with a Wi-Fi one,
            // refetches the connection. Because of the && short-circuit, Wifi.update only runs
            // when that check passes.
            if((!(networkInfo instanceof NetworkInfo) || ((NetworkInfo)networkInfo).getType() == ConnectivityManager.TYPE_WIFI) && Wifi.update(DeviceMonitoring.this, Wifi.fetch(context, networkInfo instanceof NetworkInfo ? (NetworkInfo)networkInfo : null))) {
                trigger();
            }
        }
    };
    private final transient PhoneStateListener simListener = new PhoneStateListener() {
        // Last reported signal strength, kept so that service-state and data-connection callbacks
        // can rebuild Sim with it. It stays null until the first strength callback, and until then
        // findSignalStrength falls back to 4.
        SignalStrength signalStrength;
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            this.signalStrength = signalStrength;
            if(Sim.update(DeviceMonitoring.this, Sim.fetch(context, signalStrength))) {
                trigger();
            }
        }
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            // The ServiceState argument itself is not read; the change only prompts a full refetch
            // with the cached strength.
            if(Sim.update(DeviceMonitoring.this, Sim.fetch(context, signalStrength))) {
                trigger();
            }
        }
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
            if(Sim.update(DeviceMonitoring.this, Sim.fetch(context, signalStrength))) {
                trigger();
            }
        }
    };
    /**
     * Built once in the constructor; null when no SDK user was given.
     */
    @SerializedName("user")
    @Nullable
    private final User user;
    /**
     * Application context, so the receivers are registered on a context that outlives any single
     * screen.
     */
    @NonNull
    private final transient Context context;
    /**
     * Each part is null when its source reports nothing usable: no sticky battery intent, no Wi-Fi
     * connection, or no connected mobile data.
     */
    @SerializedName("battery")
    @Nullable
    private Battery battery;
    @SerializedName("wifi")
    @Nullable
    private Wifi wifi;
    @SerializedName("sim")
    @Nullable
    private Sim sim;
    /**
     * Makes repeated start or stop calls no-ops, so receivers are registered and unregistered at
     * most once per cycle.
     */
    private transient boolean isMonitoring;
    // endregion

    //**********************************************************************************************
    // region Private Constructor
    private DeviceMonitoring(Context context, final net.midanex.sdk.User user) {
        this.context = context.getApplicationContext();
        // Each SDK user kind fills different fields. Internal users, and any other non-null kind,
        // give only the "uid" extra. External users give suffix and uid, and SixDigits users give
        // suffix and pin. The remaining User fields stay null.
        if(user instanceof net.midanex.sdk.User.Internal) {
            this.user = new User();
            this.user.uid = user.extras().getString("uid");
        } else if(user instanceof net.midanex.sdk.User.External) {
            this.user = new User();
            this.user.suffix = ((net.midanex.sdk.User.External) user).suffix();
            this.user.uid = ((net.midanex.sdk.User.External) user).uid();
        } else if(user instanceof net.midanex.sdk.User.SixDigits) {
            this.user = new User();
            this.user.suffix = ((net.midanex.sdk.User.SixDigits) user).suffix();
            this.user.pin = ((net.midanex.sdk.User.SixDigits) user).pin();
        } else if(user != null) {
            this.user = new User();
            this.user.uid = user.extras().getString("uid");
        } else {
            this.user = null;
        }
        // Takes an initial snapshot so a trigger before startMonitoring already has data; no
        // receiver or listener is active yet.
        refresh();
    }
    // endregion

    //**********************************************************************************************
    // region Public Static Methods
    public static DeviceMonitoring create(Context context, final net.midanex.sdk.User user) {
        return new DeviceMonitoring(context, user);
    }

    /**
     * Null-tolerant entry points: a null monitor is ignored, so callers need not check before
     * starting, stopping or triggering.
     */
    public static void start(DeviceMonitoring deviceMonitoring) {
        if(deviceMonitoring != null) {
            deviceMonitoring.startMonitoring();
        }
    }

    public static void stop(DeviceMonitoring deviceMonitoring) {
        if(deviceMonitoring != null) {
            deviceMonitoring.stopMonitoring();
        }
    }

    public static void trigger(DeviceMonitoring deviceMonitoring) {
        if(deviceMonitoring != null) {
            deviceMonitoring.trigger();
        }
    }
    // endregion

    //**********************************************************************************************
    // region Private Methods
    private void refresh() {
        // Overwrites all three parts without the change check and never triggers, so callers
        // decide whether to send.
        this.battery = Battery.fetch(context);
        this.sim = Sim.fetch(context);
        this.wifi = Wifi.fetch(context);
    }

    private void trigger() {
        // Requires a current call whose status is ACTIVE and an SDK status of CONNECTED. Otherwise
        // nothing is sent, but the stored state is kept and goes out whole with the next
        // successful trigger.
        Rtcc rtcc = Rtcc.instance();
        Call call = rtcc.call().get();
        if(call != null && call.status() == Call.Status.ACTIVE && rtcc.status() == Rtcc.Status.CONNECTED) {
            // The whole object is serialized each time, so the peer receives every part, not only
            // the one that changed.
            DataChannelAction.DEVICE_STATUS.send(GSON.toJson(this));
        }
    }

    private void startMonitoring() {
        if(!this.isMonitoring) {
            context.registerReceiver(batteryReceiver, Battery.INTENT_FILTER);
            context.registerReceiver(wifiReceiver, Wifi.INTENT_FILTER);
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Subscribes to exactly the three events the listener overrides.
            telephonyManager.listen(simListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
            this.isMonitoring = true;
            // Refreshing after registration and then triggering unconditionally sends a full
            // snapshot at start, even if no callback reports a change.
            refresh();
            trigger();
        }
    }

    private void stopMonitoring() {
        if(isMonitoring) {
            // The isMonitoring guard matters here because unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            context.unregisterReceiver(batteryReceiver);
            context.unregisterReceiver(wifiReceiver);
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE detaches the listener from all events.
            telephonyManager.listen(simListener, PhoneStateListener.LISTEN_NONE);
            isMonitoring = false;
        }
    }
    //endregion

    //**********************************************************************************************
    // region Overrided Methods
    @Override
    public String toString() {
        return "DeviceMonitoring{" +
                "wifi=" + wifi +
                ", user=" + user +
                ", battery=" + battery +
                ", sim=" + sim +
                ", isMonitoring=" + isMonitoring +
                '}';
    }
    // endregion

    //**********************************************************************************************
    // region Private Static Nested Classes
    private enum Type {
        /**
         * The JSON type field carries these serialized names, not the constant names.
         */
        @SerializedName("2G")
        _2G,
        @SerializedName("3G")
        _3G,
        @SerializedName("4G")
        _4G,
        @SerializedName("3G")
        MOBILE_UNKNOWN,
        @SerializedName("WIFI")
        WIFI
    }

    /**
     * Mobile-data part: carrier name, network generation and a signal level from 0 to 4.
     */
    private static class Sim {
        /**
         * Used when no SignalStrength is known or getLevel throws, so an unknown strength reports
         * as the top level.
         */
        private static final int DEFAULT_SIGNAL_STRENGTH_VALUE = 4;
        static final int LISTEN = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE;
        @SerializedName("carrier")
        @Nullable
        final String carrier;
        @SerializedName("type")
        @NonNull
        final Type type;
        @SerializedName("strength")
        @IntRange(from = 0, to = 4)
        final int strength;

        static Sim fetch(Context context) {
            return fetch(context, null);
        }

        /**
         * Returns null unless mobile data is DATA_CONNECTED. The stored sim then becomes null and
         * Gson leaves the sim key out of the JSON.
         */
        static Sim fetch(Context context, SignalStrength signalStrength) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Type type = findMobileType(telephonyManager);
            if (type == null) {
                return null;
            }
            if(telephonyManager.getDataState() != TelephonyManager.DATA_CONNECTED) {
                return null;
            }
            String carrier = telephonyManager.getNetworkOperatorName();
            int strength = findSignalStrength(signalStrength);
            return new Sim(type, carrier, strength);
        }

        @TargetApi(Build.VERSION_CODES.M)
        static int findSignalStrength(SignalStrength signalStrength) {
            // Example: a SignalStrength whose getLevel returns 2 gives 2. A null argument, or any
            // Exception from getLevel, keeps 4.
            int strength = DEFAULT_SIGNAL_STRENGTH_VALUE;
            if(signalStrength != null) {
                try {
                    strength = signalStrength.getLevel();
                } catch(Exception ignored) {}
            }
            return strength;
        }
        private static Type findMobileType(TelephonyManager telephonyManager) {
            Type type;
            // Groups the reported network type into a generation; any type not listed becomes
            // MOBILE_UNKNOWN.
            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    type = Type._2G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    type = Type._3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                case 19: // LTE carrier aggregation (not part of the public API)
                    type = Type._4G;
                    break;
                default:
                    type = Type.MOBILE_UNKNOWN;
                    break;
            }
            return type;
        }
        private Sim(@NonNull Type type, @Nullable String carrier, int strength) {
            this.carrier = carrier;
            this.type = type;
            this.strength = strength;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Sim sim = (Sim) o;

            // update relies on this equality to tell a real change from a repeated callback.
            return strength == sim.strength && (carrier != null ? carrier.equals(sim.carrier) : sim.carrier == null) && type == sim.type;
        }

        @Override
        public int hashCode() {
            int result = carrier != null ? carrier.hashCode() : 0;
            result = 31 * result + type.hashCode();
            result = 31 * result + strength;
            return result;
        }

        @Override
        public String toString() {
            return "Sim{" +
                    "carrier='" + carrier + '\'' +
                    ", type=" + type +
                    ", strength=" + strength +
                    '}';
        }

        /**
         * Stores the new value and returns true when exactly one of old and new is null, or when
         * they differ by equals; both null returns false. Example: a stored 4G Sim followed by
         * null after data drops stores null and returns true, so the peer learns the part is gone.
         */
        public static boolean update(DeviceMonitoring that, Sim sim) {
            boolean updated = false;
            if(that.sim != null || sim != null) {
                if(that.sim == null || !that.sim.equals(sim)) {
                    that.sim = sim;
                    updated = true;
                }
            }
            return updated;
        }
    }

    /**
     * Wi-Fi part: network name, link speed text and a signal level from 0 to 4.
     */
    private static class Wifi {
        private static final IntentFilter INTENT_FILTER;
        static {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            INTENT_FILTER = filter;
        }
        @SerializedName("ssid")
        final String ssid;
        @SerializedName("speed")
        final String speed;
        @SerializedName("strength")
        @IntRange(from = 0, to = 4)
        final int strength;

        /**
         * Both strings count as a missing SSID; the constructor turns either into an empty ssid.
         */
        private static boolean isUnknownSsid(String ssid) {
            return "<unknown ssid>".equals(ssid) || "0x".equals(ssid);
        }

        static Wifi fetch(Context context) {
            return fetch(context, null);
        }

        /**
         * Returns null unless Wi-Fi is enabled and in WIFI_STATE_ENABLED, and the manager returns
         * connection info. A given NetworkInfo must also be connected or connecting.
         */
        static Wifi fetch(Context context, NetworkInfo info) {
            WifiManager manager = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            Wifi wifi = null;
            final boolean enabled = manager.isWifiEnabled();
            final int wifiState = manager.getWifiState();
            if(enabled) {
                if(wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    // info is null when called from refresh or for broadcasts without a
                    // NetworkInfo extra; the current connection info is then used as is.
                    if(info == null || info.isConnectedOrConnecting()) {
                        WifiInfo wifiInfo = manager.getConnectionInfo();
                        if(wifiInfo != null) {
                            String ssid = wifiInfo.getSSID();
                            int speed = wifiInfo.getLinkSpeed();
                            // A Wifi is built unless the SSID is unknown and the speed is also
                            // LINK_SPEED_UNKNOWN. calculateSignalLevel with 5 levels yields 0 to
                            // 4, matching the Sim scale.
                            wifi = (!isUnknownSsid(ssid) || speed != WifiInfo.LINK_SPEED_UNKNOWN) ? new Wifi(ssid, speed, WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5)) : null;
                        }
                    }
                }
            }
            return wifi;
        }

        private Wifi(String ssid, int speed, @IntRange(from = 0, to = 4) int strength) {
            // Strips one pair of surrounding double quotes, so "\"Home\"" becomes Home. Unknown
            // SSIDs become an empty string.
            this.ssid = ssid == null ? null : (isUnknownSsid(ssid) ? "" : ssid.replaceAll("^\"(.*)\"$", "$1"));
            // A speed of 54 becomes "54 Mbps"; zero or negative speeds give null, which Gson
            // leaves out.
            this.speed = speed > 0 ? (speed + " Mbps") : null;
            this.strength = strength;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Wifi wifi = (Wifi) o;

            return strength == wifi.strength && (ssid != null ? ssid.equals(wifi.ssid) : wifi.ssid == null) && (speed != null ? speed.equals(wifi.speed) : wifi.speed == null);
        }

        @Override
        public int hashCode() {
            int result = ssid != null ? ssid.hashCode() : 0;
            result = 31 * result + (speed != null ? speed.hashCode() : 0);
            result = 31 * result + strength;
            return result;
        }

        @Override
        public String toString() {
            return "Wifi{" +
                    "ssid='" + ssid + '\'' +
                    ", speed='" + speed + '\'' +
                    ", strength=" + strength +
                    '}';
        }

        /**
         * Same change rule as Sim.update: a switch between null and non-null, or an unequal value,
         * stores and returns true.
         */
        public static boolean update(DeviceMonitoring that, Wifi wifi) {
            boolean updated = false;
            if(that.wifi != null || wifi != null) {
                if(that.wifi == null || !that.wifi.equals(wifi)) {
                    that.wifi = wifi;
                    updated = true;
                }
            }
            return updated;
        }
    }

    /**
     * Battery part: charge percentage, charging flag and power source.
     */
    private static class Battery {
        private static final IntentFilter INTENT_FILTER = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        @SerializedName("level")
        @IntRange(from = 0, to = 100)
        final int level;
        @SerializedName("charging")
        final boolean charging;
        @SerializedName("plugged")
        @Nullable
        final Plugged plugged;
        @SuppressLint("InlinedApi")
        @Nullable
        static Battery fetch(Context context) {
            // Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
            // without registering anything. A null result makes extract return null.
            Intent batteryStatusIntent = context.registerReceiver(null, INTENT_FILTER);
            return extract(batteryStatusIntent);
        }

        @SuppressLint("InlinedApi")
        @Nullable
        static Battery extract(Intent intent) {
            if(intent != null) {
                // Missing extras default to level 0 and scale 100, and status and plugged to -1,
                // which matches no known value.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery still counts as charging.
                boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // Percentage uses integer division: level 37 at scale 50 gives 74, and level 1 at
                // scale 3 gives 33. Plugged maps USB and AC directly. WIRELESS is matched only on
                // API 17 and later, and any other value gives null.
                return new Battery(level * 100 / scale, charging, plugged == BatteryManager.BATTERY_PLUGGED_USB ? Plugged.USB : (plugged == BatteryManager.BATTERY_PLUGGED_AC ? Plugged.AC : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS ? Plugged.WIRELESS : null)));
            }
            return null;
        }

        private Battery(@IntRange(from = 0, to = 100) int level, boolean charging, @Nullable Plugged plugged) {
            this.level = level;
            this.charging = charging;
            this.plugged = plugged;
        }

        /**
         * Same change rule as the other parts: returns true when the stored battery is replaced by
         * a different or null value.
         */
        public static boolean update(@NonNull DeviceMonitoring that, Battery battery) {
            boolean updated = false;
            if(that.battery != null || battery != null) {
                if(that.battery == null || !that.battery.equals(battery)) {
                    that.battery = battery;
                    updated = true;
                }
            }
            return updated;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Battery battery = (Battery) o;

            // Plugged is an enum, so comparing by identity also handles null.
            return level == battery.level && charging == battery.charging && plugged == battery.plugged;
        }

        @Override
        public int hashCode() {
            int result = level;
            result = 31 * result + (charging ? 1 : 0);
            result = 31 * result + (plugged != null ? plugged.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Battery{" +
                    "level=" + level +
                    ", charging=" + charging +
                    ", plugged=" + plugged +
                    '}';
        }

        private enum Plugged {
            AC,USB,WIRELESS
        }
    }

    /**
     * Identifiers sent under the user key. Fields left null are omitted by Gson's default
     * settings.
     */
    private static class User {
        @SerializedName("uid")
        String uid;
        @SerializedName("suffix")
        String suffix;
        @SerializedName("pin")
        String pin;

        @Override
        public String toString() {
            return "User{" +
                    "uid='" + uid + '\'' +
                    ", suffix='" + suffix + '\'' +
                    ", pin='" + pin + '\'' +
                    '}';
        }
    }
    // endregion
}
