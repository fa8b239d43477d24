/*
 * Builds a DeviceReport describing the host app and the device for a given context. buildReport is
 * the entry point and pulls app values (SDK version, key, channel, package, label, version,
 * metadata, custom info) and device values (identifiers, model, board, OS, network type) from the
 * static helpers here plus AppMeta and SimInfo. It returns null for a null context; failed lookups
 * mostly yield empty strings.
 */
package app.update.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.mobi.mobiadsdk.config.Constants;

import app.update.core.model.DeviceReport;

public class DeviceInfo {

    public static DeviceReport buildReport(Context context, String appKey, String appChannel, String customInfo) {
        if (context == null) {
            return null;
        }

        DeviceReport deviceReport = new DeviceReport();
        deviceReport.appInfo.setSdkVersion(Constants.SDK_VERSION);
        deviceReport.appInfo.setAppKey(appKey);
        deviceReport.appInfo.setChannel(appChannel);
        deviceReport.appInfo.setPackageName(getPackageName(context));
        deviceReport.appInfo.setAppName(getAppName(context));
        deviceReport.appInfo.setVersionName(getVersionName(context));
        deviceReport.appInfo.setAppMeta(AppMeta.getAppMeta(context));
        deviceReport.appInfo.setCustomInfo(customInfo);

        String model = "";
        String board = "";
        String osVersion = "";
        String sdk_int = "";
        String networkType = "";

        // Read once here; the same value is also the fallback for imei, so both fields can hold
        // the same identifier.
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String imsi = "";
        try {
            // A failed SIM lookup is only printed and leaves imsi as an empty string.
            imsi = SimInfo.getImsi(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String imei = "";
        // The device ID is queried only when a telephony service exists; otherwise imei stays
        // empty.
        if (context.getSystemService(Context.TELEPHONY_SERVICE) != null) {
            imei = getDeviceId(context);
            if (imei == null || imei.length() == 0) {
                imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } else
            imei = "";

        model = Build.MODEL.trim();
        board = Build.BOARD.trim();
        // Removes inner spaces, so a model "Pixel 7 Pro" is reported as "Pixel7Pro".
        model = model.replaceAll(" ", "");
        board = board.replaceAll(" ", "");
        sdk_int = "" + Build.VERSION.SDK_INT;
        osVersion = Build.VERSION.RELEASE;

        networkType = getNetworkType(context);

        deviceReport.deviceInfo.setImei(imei);
        deviceReport.deviceInfo.setAndroidId(android_id);
        deviceReport.deviceInfo.setImsi(imsi);
        deviceReport.deviceInfo.setModel(model);
        deviceReport.deviceInfo.setBoard(board);
        deviceReport.deviceInfo.setNetworkType(networkType);
        deviceReport.deviceInfo.setSdkInt(sdk_int);
        deviceReport.deviceInfo.setOsVersion(osVersion);
        deviceReport.deviceInfo.setOsType(1);

        return deviceReport;
    }

    public static String getDeviceId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // Without READ_PHONE_STATE, ANDROID_ID is returned in place of the device ID. Any
            // exception from the lookup yields an empty string.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }

            // Assertions are off by default on Android, so a null manager throws
            // NullPointerException on the next line, and the catch below turns that into "".
            assert telephonyManager != null;
            return telephonyManager.getDeviceId();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppName(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info.applicationInfo.loadLabel(context.getPackageManager())
                .toString();

    }

    /**
     * Reads the name through PackageManager rather than returning context.getPackageName()
     * directly, and yields "" on any failure.
     */
    public static String getPackageName(Context context) {
        String pName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            pName = info.packageName;
        } catch (Exception e) {
            pName = "";
        }
        return pName;
    }

    /**
     * Falls back to "" only on NameNotFoundException; the versionName field itself may be null and
     * is returned as is.
     */
    public static String getVersionName(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
        }
        return versionName;

    }

    /**
     * True whenever an active network exists, whether or not it is currently connected;
     * buildReport does not call it.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetworkInfo() != null;
    }

    // 1: wifi, 0: 其他或无网络
    public static String getNetworkType(Context context) {
        // Only TYPE_WIFI yields "1"; mobile, ethernet, no active network or a missing manager all
        // give "0".
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "1";
            }
        }
        return "0";
    }
}
