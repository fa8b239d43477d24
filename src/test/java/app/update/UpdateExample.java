/*
 * Runs the SDK flow by hand against a URL given as -Durl: it builds and prints a device report,
 * prints the network state, then downloads and tries to install the APK through ApkUpdater. Each
 * message reaching the main-looper Handler is printed, and the latest code of 0, 1 or 2 is kept in
 * result. The loop pumps the looper until a result arrives or about 30 s of wall time pass. Then,
 * under the updater's monitor, it stops the progress timer and drains the looper before looking
 * for an install intent. It asserts nothing; the printed output is the check.
 */
package app.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mobi.mobiadsdk.model.MobiAdSdkInside;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.update.core.download.ApkUpdater;
import app.update.core.model.DeviceReport;
import app.update.device.DeviceInfo;

/**
 * 示例：像接入 SDK 的 app 那样运行，Robolectric 作为 Android 宿主。
 * mvn -q test -Dtest=UpdateExample -Durl=http://127.0.0.1:8000/app.apk
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

    /**
     * Stays -1 until the handler sees a code of 0, 1 or 2; the polling loop stops on any
     * non-negative value.
     */
    private int result = -1;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobiAdSdkInside.aContext = activity.getApplicationContext();

        DeviceReport report = DeviceInfo.buildReport(activity, "demo-key", "demo-channel", "demo-custom");
        DeviceReport.AppInfo app = report.appInfo;
        System.out.println("sdkVersion=" + app.getSdkVersion() + " appKey=" + app.getAppKey()
                + " channel=" + app.getChannel() + " packageName=" + app.getPackageName()
                + " appName=" + app.getAppName() + " versionName=" + app.getVersionName()
                + " appMeta=" + app.getAppMeta() + " customInfo=" + app.getCustomInfo());
        DeviceReport.DeviceInfo device = report.deviceInfo;
        System.out.println("imei=" + device.getImei() + " androidId=" + device.getAndroidId()
                + " imsi=" + device.getImsi() + " model=" + device.getModel() + " board=" + device.getBoard()
                + " networkType=" + device.getNetworkType() + " sdkInt=" + device.getSdkInt()
                + " osVersion=" + device.getOsVersion() + " osType=" + device.getOsType());
        System.out.println("isNetworkConnected=" + DeviceInfo.isNetworkConnected(activity)
                + " getNetworkType=" + DeviceInfo.getNetworkType(activity));

        // 设备用户在设置中允许本 app 安装应用
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("message what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2);
                // Codes above 2 are intermediate and do not end the wait.
                if (msg.what <= 2) result = msg.what;
            }
        };
        ApkUpdater updater = new ApkUpdater();
        updater.startDownload(System.getProperty("url"), handler, activity);
        // 600 rounds of 50 ms sleep and 300 ms looper time; with no result the code still goes on
        // to stop the timer and print.
        for (int i = 0; i < 600 && result < 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // 下载线程在 downloadApk 中持有 updater 的锁
        synchronized (updater) {
            // Stopped so no further delayed progress messages are posted after the run.
            updater.stopProgressTimer();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Null when nothing was started, as after a result of 1 or 2.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println(intent == null ? "no install intent" : "install intent action=" + intent.getAction()
                + " data=" + intent.getData() + " type=" + intent.getType() + " flags=0x" + Integer.toHexString(intent.getFlags()));
    }
}
