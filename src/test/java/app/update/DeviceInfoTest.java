/*
 * Checks DeviceInfo.buildReport and the network helpers under Robolectric by stubbing settings,
 * build values, connectivity, telephony and manifest meta-data on one activity, then reading the
 * filled DeviceReport. The expected strings pin exact formats: model and board lose their spaces,
 * network type is "1" only on Wi-Fi, SDK level is text and app meta is JSON. Phone IDs appear only
 * once READ_PHONE_STATE is granted; without it the first test expects imei to equal the Android
 * ID.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.update.core.model.DeviceReport;
import app.update.device.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A negative type means no active network; any other value installs a connected NetworkInfo of
     * that ConnectivityManager type.
     */
    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void buildReportFillsAppAndDeviceValues() {
        // No phone-state permission is granted here, so a1b2 is later expected in both androidId
        // and imei.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // Leading, trailing and inner spaces; the report must have all of them removed.
        ShadowBuild.setModel(" Pixel 9 Pro ");
        ShadowBuild.setBoard("big board");
        setNetwork(ConnectivityManager.TYPE_WIFI);
        Bundle meta = new Bundle();
        meta.putInt("LEVEL", 3);
        // Puts meta-data on the stubbed package entry, so appMeta must be the JSON object with
        // LEVEL as a number.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("app.update").applicationInfo.metaData = meta;

        DeviceReport report = DeviceInfo.buildReport(activity, "key1", "store", "custom");

        DeviceReport.AppInfo app = report.appInfo;
        // The order is sdkVersion, appKey, channel, customInfo, packageName, appName, versionName,
        // appMeta; the leading 1.0.0 matches Constants.SDK_VERSION.
        assertEquals("1.0.0 key1 store custom app.update App Update 1.0.0 {\"LEVEL\":3}",
                String.join(" ", app.getSdkVersion(), app.getAppKey(), app.getChannel(), app.getCustomInfo(),
                        app.getPackageName(), app.getAppName(), app.getVersionName(), app.getAppMeta()));
        DeviceReport.DeviceInfo device = report.deviceInfo;
        // sdkInt and osVersion come straight from Build, and the network value 1 follows from the
        // Wi-Fi stub.
        assertEquals("Pixel9Pro bigboard " + Build.VERSION.SDK_INT + " " + Build.VERSION.RELEASE + " 1 a1b2 a1b2",
                String.join(" ", device.getModel(), device.getBoard(), device.getSdkInt(), device.getOsVersion(),
                        device.getNetworkType(), device.getImei(), device.getAndroidId()));
        assertEquals(1, device.getOsType());
        // A null context yields a null report rather than an exception.
        assertNull(DeviceInfo.buildReport(null, "key1", "store", "custom"));
    }

    @Test
    public void imeiAndImsiNeedPhoneStatePermission() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Stubbed device and subscriber IDs, which reach the report only because READ_PHONE_STATE
        // is granted below.
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        DeviceReport report = DeviceInfo.buildReport(activity, "key1", "store", "custom");

        assertEquals("356938035643809", report.deviceInfo.getImei());
        assertEquals("460001234567890", report.deviceInfo.getImsi());
    }

    @Test
    public void networkTypeIsOneOnWifiOnly() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals("1", DeviceInfo.getNetworkType(activity));
        assertTrue(DeviceInfo.isNetworkConnected(activity));

        // Mobile data is connected but still gives "0", so "0" alone does not mean offline;
        // isNetworkConnected tells the two apart.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals("0", DeviceInfo.getNetworkType(activity));
        assertTrue(DeviceInfo.isNetworkConnected(activity));

        setNetwork(-1);
        assertEquals("0", DeviceInfo.getNetworkType(activity));
        assertFalse(DeviceInfo.isNetworkConnected(activity));
    }
}
