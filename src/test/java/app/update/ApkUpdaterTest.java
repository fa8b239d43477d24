/*
 * Drives ApkUpdater end to end against a local HTTP server and checks the messages it posts to a
 * main-looper Handler and the install Intent it starts. Each test passes a URL to download(),
 * which pumps the paused main looper until a result code of 0, 1 or 2 arrives. The messages list
 * records every message as what, arg1, arg2. The server serves the same 10000-byte body for most
 * paths and special-cases names ending in missing.apk, empty.apk and chunked.apk, so failure paths
 * need no outside network. A successful run ends in an ACTION_VIEW intent for a FileProvider
 * content URI, checked by assertInstallIntent.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.FileProvider;

import com.mobi.mobiadsdk.model.MobiAdSdkInside;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.update.core.download.ApkUpdater;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {

    /**
     * Filled in setUp with i cast to byte, a repeating 0..255 pattern, so a truncated or shifted
     * copy fails assertArrayEquals.
     */
    private final byte[] apk = new byte[10000];
    /**
     * Every handled message as {what, arg1, arg2}, in delivery order.
     */
    private final List<int[]> messages = new ArrayList<>();
    /**
     * Bound to the main looper, so messages posted from the download thread arrive only when the
     * test idles that looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(new int[]{msg.what, msg.arg1, msg.arg2});
        }
    };
    private HttpServer server;
    private String base;
    private Activity activity;
    /**
     * The failure test reuses this one updater across several URLs, which is why it clears
     * messages and stops the timer between runs.
     */
    private final ApkUpdater updater = new ApkUpdater();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        // Port 0 lets the OS pick a free loopback port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("missing.apk") || path.endsWith("empty.apk")) {
                // Length -1 sends headers with no body: empty.apk is a 200 with zero bytes,
                // missing.apk a 404.
                exchange.sendResponseHeaders(path.endsWith("empty.apk") ? 200 : 404, -1);
            } else {
                // chunked.apk 不带 Content-Length
                exchange.sendResponseHeaders(200, path.endsWith("chunked.apk") ? 0 : apk.length);
                // A length of 0 above makes HttpServer use chunked encoding; every other path, the
                // bare base URL included, gets Content-Length 10000.
                exchange.getResponseBody().write(apk);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Sets the static application context beside the activity, as UpdateExample also does
        // before downloading.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobiAdSdkInside.aContext = activity.getApplicationContext();
        // Install permission is on by default; installNeedsTheUsersConsent turns it off.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // FileProvider 按 authority 静态缓存根目录，而 Robolectric 每个测试的目录都不同
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** 运行主线程消息直到收到 0、1 或 2，再等下载线程结束 */
    private int download(String url) throws InterruptedException {
        // Returns the first result code seen, 0, 1 or 2, or throws AssertionError if none arrives.
        updater.startDownload(url, handler, activity);
        // Up to 200 rounds, each giving the download thread 50 ms of real time and the looper 300
        // ms of simulated time for delayed posts: about 10 s of wall time before giving up.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            for (int[] m : messages) {
                // Codes 0, 1 and 2 end a run; 3 and 4 are intermediate messages that the tests
                // also read.
                if (m[0] <= 2) {
                    // Taking the updater's monitor blocks while another thread still holds it, so
                    // the saved file and started activities are settled; the extra idle delivers
                    // anything posted meanwhile.
                    synchronized (updater) {
                        shadowOf(Looper.getMainLooper()).idle();
                        return m[0];
                    }
                }
            }
        }
        throw new AssertionError("no result message");
    }

    private void assertInstallIntent(String name) {
        // Pops the next started activity; if none was started this is null and getAction throws,
        // failing the test.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Fixed authority and "apk" root, followed by the saved file name.
        assertEquals("content://app.update.mobiFileProvider/apk/" + name, intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadsWithProgressThenInstalls() throws Exception {
        assertEquals(0, download(base + "files/app.apk"));

        // The first message must be code 4, and the one just before the result a 3 whose arg1 and
        // arg2 both equal 10000, the full size.
        assertEquals(4, messages.get(0)[0]);
        int[] progress = messages.get(messages.size() - 2);
        assertArrayEquals(new int[]{3, apk.length, apk.length}, progress);
        // getApkDirectory is joined to the file name with no separator, so it must end with one.
        assertArrayEquals(apk, Files.readAllBytes(new File(ApkUpdater.getApkDirectory() + "app.apk").toPath()));
        assertInstallIntent("app.apk");
    }

    @Test
    public void installNeedsTheUsersConsent() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);

        assertEquals(1, download(base + "files/app.apk"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fileAlreadyThereIsInstalledWithoutDownload() throws Exception {
        File dir = new File(ApkUpdater.getApkDirectory());
        dir.mkdirs();
        Files.write(new File(dir, "app.apk").toPath(), apk);
        // With the server down, a result of 0 can only come from the file already on disk.
        server.stop(0);

        assertEquals(0, download(base + "files/app.apk"));
        assertInstallIntent("app.apk");
    }

    @Test
    public void urlEndingInSlashIsSavedAsUpdateApk() throws Exception {
        // base ends in "/", so the URL names no file and the download is saved as update.apk.
        assertEquals(0, download(base));

        assertArrayEquals(apk, Files.readAllBytes(new File(ApkUpdater.getApkDirectory() + "update.apk").toPath()));
        assertInstallIntent("update.apk");
    }

    @Test
    public void failuresReportTwoOnceAndInstallNothing() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket yields a port with nothing listening, so the
        // last URL fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A URL with no scheme, a 404, a body without Content-Length, an empty 200 and a refused
        // connection must each fail.
        String[] urls = {"a/b", base + "files/missing.apk", base + "files/chunked.apk", base + "files/empty.apk",
                "http://127.0.0.1:" + closedPort + "/app.apk"};
        for (String url : urls) {
            // Without clearing, download() would return the previous URL's code at once;
            // stopProgressTimer ends any timer left from the last run.
            messages.clear();
            updater.stopProgressTimer();
            assertEquals(url, 2, download(url));
            // Exactly one code-2 message per URL, so a failure is never reported twice.
            assertEquals(url, 1, messages.stream().filter(m -> m[0] == 2).count());
            assertNull(url, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void cancelledDownloadFailsAndStopProgressTimerEndsProgress() throws Exception {
        // Set before the download starts, so the run must end in code 2 and install nothing.
        updater.cancelled = true;

        assertEquals(2, download(base + "files/app.apk"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        updater.stopProgressTimer();
        messages.clear();
        // After stopProgressTimer, two seconds of looper time must bring no message at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(messages.isEmpty());
    }
}
