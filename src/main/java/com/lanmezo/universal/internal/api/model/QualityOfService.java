/*
 * Models a device and call quality report sent as JSON under "serviceQuality", and the reply that
 * carries back a URL. The outer class is itself the payload: the device model and OS version are
 * filled in at construction, and each measured value is paired with a success, warning or failure
 * Status that the caller sets. Nqi and Fps copy per-sample call statistics from the SDK's
 * Call.StatsHistory. NetworkType.find classifies the current connection from Android's
 * connectivity and telephony services.
 */
package com.lanmezo.universal.internal.api.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.midanex.sdk.Call;

public class QualityOfService
{
  public static class Request
  {
    /**
     * Gson writes the whole QualityOfService object, including both sample lists, under this key.
     */
    @SerializedName("serviceQuality") public final QualityOfService qos;

    public Request(QualityOfService qos)
    {
      this.qos = qos;
    }
  }

  public static class Response
  {
    @SerializedName("serviceQuality") public final Data data;

    public Response(Data data)
    {
      this.data = data;
    }

    /**
     * Requires a non-null data object; a reply without "serviceQuality" makes this throw
     * NullPointerException.
     */
    public String url()
    {
      return data.url;
    }

    public static class Data
    {
      @SerializedName("url") public final String url;

      public Data(String url)
      {
        this.url = url;
      }
    }
  }

  /**
   * Build.MODEL and Build.VERSION.RELEASE are read when each instance is created, so reports carry
   * the running device's values without the caller setting them.
   */
  @SerializedName("device_name") public String deviceName = Build.MODEL;

  @SerializedName("device_os") public String deviceOs = "android";

  @SerializedName("device_version") public String deviceVersion = Build.VERSION.RELEASE;

  @SerializedName("status") public Status status;

  @SerializedName("call_status") public Status callStatus;

  /**
   * Each *_status field grades the value beside it. Nothing here derives them, so whoever builds
   * the report must set each one or it stays null.
   */
  @SerializedName("camera_status") public Status cameraStatus;

  @SerializedName("camera_autofocus") public boolean cameraAutofocus;

  @SerializedName("camera_flashlight") public boolean cameraFlashlight;

  @SerializedName("camera_usb_host") public boolean cameraUsb;

  @SerializedName("camera_zoom") public double cameraZoom;

  @SerializedName("hardware_battery_status") public Status hardwareBatteryLevelStatus;

  @SerializedName("hardware_battery_value") public int hardwareBatteryLevel;

  @SerializedName("hardware_cpu_count_status") public Status hardwareCpuCoreCountStatus;

  @SerializedName("hardware_cpu_count_value") public int hardwareCpuCoreCount;

  @SerializedName("hardware_cpu_khz_status") public Status hardwareCpuCoreSpeedKHzStatus;

  @SerializedName("hardware_cpu_khz_value") public long hardwareCpuCoreSpeedKHz;

  @SerializedName("hardware_ram_status") public Status hardwareTotalRamStatus;

  @SerializedName("hardware_ram_value") public long hardwareTotalRam;

  @SerializedName("hardware_status") public Status hardwareStatus;

  @SerializedName("network_latency_status") public Status networkLatencyStatus;

  @SerializedName("network_latency_value") public long networkLatency;

  @SerializedName("network_platform") public String networkPlatform;

  @SerializedName("network_type_status") public Status networkTypeStatus;

  @SerializedName("network_type_value") public NetworkType networkType;

  @SerializedName("network_status") public Status networkStatus;

  /**
   * Going by their keys, the call link fields hold a standard deviation, not a throughput figure.
   */
  @SerializedName("call_downlink_standard_deviation") public double callDownlink;

  @SerializedName("call_downlink_status") public Status callDownlinkStatus;

  @SerializedName("call_uplink_standard_deviation") public double callUplink;

  @SerializedName("call_uplink_status") public Status callUplinkStatus;

  /**
   * These stay null unless the caller fills them, and Gson then leaves the keys out by default.
   */
  @SerializedName("nqi") public List<Nqi> nqi;

  @SerializedName("fps") public List<Fps> fps;

  public static class Nqi
  {
    /**
     * Short keys keep each sample small; the values are copied field by field from the SDK sample,
     * so later changes to that sample do not reach this object.
     */
    @SerializedName("t") public final int timestamp;

    @SerializedName("la") public final int localAudio;

    @SerializedName("lv") public final int localVideo;

    @SerializedName("ra") public final int remoteAudio;

    @SerializedName("rv") public final int remoteVideo;

    public Nqi(Call.StatsHistory.Nqi nqi)
    {
      this.timestamp = nqi.timestamp;
      this.localAudio = nqi.localAudio;
      this.localVideo = nqi.localVideo;
      this.remoteAudio = nqi.remoteAudio;
      this.remoteVideo = nqi.remoteVideo;
    }
  }

  public static class Fps
  {
    @SerializedName("t") public final int timestamp;

    @SerializedName("g") public final int gfps;

    @SerializedName("s") public final int sfps;

    @SerializedName("r") public final int rfps;

    public Fps(Call.StatsHistory.Fps fps)
    {
      this.timestamp = fps.timestamp;
      this.gfps = fps.gfps;
      this.sfps = fps.sfps;
      this.rfps = fps.rfps;
    }
  }

  public enum Status
  {
    @SerializedName("success") SUCCESS,
    @SerializedName("warning") WARNING,
    @SerializedName("failure") FAILURE
  }

  public enum NetworkType
  {
    /**
     * UNKNOWN and NO both serialize as an empty string, so the JSON does not tell no connection
     * apart from an unclassified one.
     */
    @SerializedName("") UNKNOWN,
    @SerializedName("") NO,
    @SerializedName("2G") MOBILE_2G,
    @SerializedName("3G") MOBILE_3G,
    @SerializedName("4G") MOBILE_4G,
    @SerializedName("WiFi") WIFI;

    /**
     * Returns UNKNOWN without the ACCESS_NETWORK_STATE permission and NO when there is no
     * connected active network. Otherwise it maps the network and, for mobile data, the radio
     * technology to a generation: a connected LTE link gives MOBILE_4G and an HSPA+ link gives
     * MOBILE_3G.
     */
    @NonNull
    public static NetworkType find(@NonNull Context context)
    {
      NetworkType type = NetworkType.UNKNOWN;

      // The permission is checked first because getActiveNetworkInfo throws a SecurityException
      // without it.
      int permissionResult = context.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE,
                                                     Process.myPid(),
                                                     Process.myUid());

      boolean granted = permissionResult == PackageManager.PERMISSION_GRANTED;

      if (granted)
      {
        ConnectivityManager cn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cn.getActiveNetworkInfo();
        if (ni != null && ni.isConnected())
        {
          switch (ni.getType())
          {
            // Wired and WiMAX links are reported as WIFI, the only non-mobile value.
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_ETHERNET:
              return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
              TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
              switch (tm.getNetworkType())
              {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_GSM:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                  return MOBILE_2G;

                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                  return MOBILE_3G;

                // IWLAN is grouped with LTE as 4G.
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                case TelephonyManager.NETWORK_TYPE_LTE:
                  return MOBILE_4G;

                // Any radio code not listed above falls through to UNKNOWN; the break below then
                // leaves the outer switch and the method returns type.
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                  type = NetworkType.UNKNOWN;
              }
              break;
            default:
              type = NetworkType.UNKNOWN;
          }
        }
        else
        {
          type = NetworkType.NO;
        }
      }

      return type;
    }
  }
}
