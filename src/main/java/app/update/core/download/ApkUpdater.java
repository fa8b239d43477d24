/*
 * Downloads an APK from a URL on a background thread into a cache directory, then opens the system
 * package installer on it. It reports progress and outcome to a caller-supplied Handler through
 * message codes: 4 when the download starts, 3 for progress, 0 when done, 1 when install
 * permission is lacking, and 2 on error. startDownload stores the Activity and Handler, then
 * DownloadThread calls downloadApk, which skips the network if a file with the same name is
 * already cached. ProgressTask reposts itself every 300 ms and reads the downloadedBytes and
 * totalBytes counters shared with the download thread.
 */
package app.update.core.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.mobi.mobiadsdk.model.MobiAdSdkInside;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.update.device.Logger;

public class ApkUpdater {

    /**
     * Used to build the install intent; installApk clears it after launching, so
     * installDownloadedFile sets it again before each install.
     */
    public Activity activity;

    public Handler handler;
    /**
     * Incremented by the download thread and read by ProgressTask on the handler's thread; nothing
     * here resets it, so a reused instance keeps counting from its previous value.
     */
    public int downloadedBytes = 0;
    /**
     * Holds the Content-Length once known, and 0 before that; the value -1 tells ProgressTask to
     * stop rescheduling.
     */
    public int totalBytes = 0;
    /**
     * Kept when the URL has no slash or ends with one; otherwise it is replaced by the last path
     * segment.
     */
    public String fileName = "update.apk";

    public ProgressTask progressTask = null;

    /**
     * Checked between read chunks; once true, the loop exits and the download is reported as
     * failed instead of installed.
     */
    public boolean cancelled = false;

    /** 每 300ms 通过 handler 发送一次下载进度（what=3），下载完成时发送 what=0 */
    public class ProgressTask implements Runnable {

        @Override
        public void run() {
            // After sending progress, the task picks its next step. With total 5000 and downloaded
            // 5000 it sends what=0 and stops; with total -1 it stops silently; otherwise it
            // reposts itself in 300 ms. A total of 0 is never treated as complete, so polling
            // continues.
            if (handler == null) return;
            Message msg = new Message();
            msg.arg1 = totalBytes;
            msg.arg2 = downloadedBytes;
            msg.what = 3;
            handler.sendMessage(msg);
            if (totalBytes != 0 && downloadedBytes >= totalBytes) {
                handler.sendEmptyMessage(0);
                handler.removeCallbacks(progressTask);
            } else if (totalBytes == -1) {
                handler.removeCallbacks(progressTask);
            } else {
                handler.postDelayed(progressTask, 300);
            }
        }
    }


    /**
     * Runs downloadApk so that its blocking network I/O stays off the caller's thread.
     */
    public class DownloadThread extends Thread {
        public String url;

        public DownloadThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            downloadApk(url);
        }
    }

    /**
     * Static, so it is shared by every instance; onDownloadError deletes whatever file it
     * currently names.
     */
    public static String apkPath = "";
    /**
     * From Android 7.0 on, the APK is passed as a FileProvider content URI with a read grant. Its
     * authority is the package name plus ".mobiFileProvider", which must match a provider declared
     * for the app. Older versions use a plain file URI with FLAG_ACTIVITY_NEW_TASK.
     */
    public final void installApk(String apkFilePath) throws Error {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(apkFilePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
            Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".mobiFileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }

        activity.startActivity(intent);
        activity = null;
    }

    public final void installIfAllowed(String apkFilePath) throws Error {
        if (activity == null) {
            return;
        }

        // On Android 8.0 and later, the app must be allowed to request package installs. Otherwise
        // nothing is installed, and what=1 is sent so the caller can ask the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                installApk(apkFilePath);
            } else {
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            }
        } else {
            installApk(apkFilePath);
        }
    }

    /**
     * Must run before a download, because it supplies the handler and activity and creates a fresh
     * ProgressTask. Each call starts a new thread, but downloadApk is synchronized, so downloads
     * on one instance run one after another.
     */
    public void startDownload(String url, Handler h, Activity a) {
        activity = a;
        handler = h;
        progressTask = new ProgressTask();
        DownloadThread thread = new DownloadThread(url);
        thread.start();
    }

    /** 下载失败了 */
    public void onDownloadError(String msg) {
        Logger.d(msg);
        // The message text goes only to the log; the handler receives what=2 with an empty Bundle.
        Message msg1 = new Message();
        Bundle b = new Bundle();
        msg1.what = 2;
        msg1.setData(b);
        if (handler != null) {
            handler.sendMessage(msg1);
        }
        File file = new File(apkPath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Setting totalBytes to -1 makes an already running ProgressTask stop instead of reposting.
     * Once handler is null, every later send from the download thread is skipped.
     */
    public void stopProgressTimer() {
        if (progressTask != null) {
            if (handler != null) {
                totalBytes = -1;
                handler.removeCallbacks(progressTask);
            }
        }
        handler = null;
        progressTask = null;
    }

    public synchronized void downloadApk(String url) {
        Logger.d("下载路径：url=" + url);
        if (url == null || url.length() < 4) {
            onDownloadError("下载失败：url=" + url);
            return;
        }

        //获取服务器上的文件名
        int lastIndexOf = url.lastIndexOf("/");
        if (lastIndexOf >= 0 && lastIndexOf != url.length() - 1) {
            fileName = url.substring(lastIndexOf + 1);
        }
        String cachePath = getApkDirectory();
        File apkDirFile = new File(cachePath);
        if (!apkDirFile.exists()) {
            apkDirFile.mkdirs();
        }
        if (cachePath == null || "" == cachePath) {
            onDownloadError("下载失败：无法取得保存apk的路径");
            return;
        }

        try {
            File file = new File(cachePath + fileName);
            apkPath = file.getAbsolutePath();

            // 如果已下载
            if (file.exists()) {
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                    handler.removeCallbacks(progressTask);
                }
                installDownloadedFile(activity, file);
                return;
            }

            File temp = new File(cachePath + "temp.apk");

            // 开始下载
            if (handler != null) {
                handler.sendEmptyMessage(4);
            }
            URL weburl = new URL(url);
            InputStream inputStream = null;
            HttpURLConnection httpConnection = null;
            FileOutputStream os = null;
            int size = 0;
            int maxsize = 0;
            // 本次实际读取的字节数
            int readSize = 0;
            try {
                httpConnection = (HttpURLConnection) weburl.openConnection();
                // Only the connect timeout is set, so a stalled read can block this thread
                // indefinitely.
                httpConnection.setConnectTimeout(10000);

                // 开始读取数据
                inputStream = httpConnection.getInputStream();
                os = new FileOutputStream(temp);
                size = httpConnection.getContentLength();
                byte buf[] = new byte[4096];
                httpConnection.connect();
                if (handler != null) {
                    handler.postDelayed(progressTask, 300);
                }
                if (httpConnection.getResponseCode() != 200) {
                    onDownloadError("下载失败：code=" + httpConnection.getResponseCode());
                    return;
                } else {
                    // The header is parsed separately from getContentLength. If it is missing,
                    // maxsize stays 0 and the next check reports an error.
                    String s = httpConnection.getHeaderField("Content-Length");
                    if (!TextUtils.isEmpty(s)) {
                        try {
                            maxsize = Integer.valueOf(s);
                        } catch (NumberFormatException e) {
                            onDownloadError("下载失败：size=" + s);
                            return;
                        }
                    }
                    totalBytes = maxsize;
                    if (maxsize <= 0) {
                        onDownloadError("下载失败：maxsize<0");
                        return;
                    } else {
                        while (true) {
                            int count = inputStream.read(buf);
                            if (count == -1 || cancelled) {
                                break;
                            }
                            downloadedBytes += count;
                            os.write(buf, 0, count);
                            readSize += count;
                        }

                        // With a content length of 5000, reading only 4800 bytes leaves the data
                        // in temp.apk, and the check below then reports failure.
                        if (readSize == size) {
                            temp.renameTo(file);
                        }
                    }
                }
            } catch (Exception e) {
                onDownloadError("下载失败：e=" + e.getMessage());
                return;
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                if (os != null) {
                    os.flush();
                    os.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }

            if (!cancelled && readSize == size && file.exists()) {
                installDownloadedFile(activity, file);
            } else {
                onDownloadError("下载失败：读取文件异常");
            }
        } catch (Exception e) {
            onDownloadError("下载失败：e=" + e.getMessage());
        }
    }

    /**
     * 获取安装包缓存路径
     */
    public static String getApkDirectory() {
        String p = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            p = MobiAdSdkInside.aContext.getExternalCacheDir().getPath() + File.separator + "apk" + File.separator;
        } else {
            p = MobiAdSdkInside.aContext.getCacheDir().getPath() + File.separator + "apk" + File.separator;
        }

        return p;
    }

    /**
     * 安装文件
     *
     * @param file 下载好的文件
     */
    public void installDownloadedFile(Activity activity, File file) {
        Logger.i("APK下载成功 开始安装");
        this.activity = activity;
        try {
            if (handler != null) {
                installIfAllowed(file.getPath());
            } else {
                installApk(file.getPath());
            }
        } catch (Error er) {
            er.printStackTrace();
        }
    }
}
