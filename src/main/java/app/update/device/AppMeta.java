/*
 * Reads the application's manifest meta-data and returns it as JSON object text, "{}" when there
 * is none.
 */
package app.update.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

public class AppMeta {

    /** manifest 中 application 的 meta-data，JSON 文本，没有时为 {} */
    public static String getAppMeta(Context context) {
        JSONObject json = new JSONObject();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    // Values go in as the Bundle holds them, so an int stays a JSON number.
                    json.put(key, metaData.get(key));
                }
            }
        } catch (Exception e) {
            // On any failure, keys added so far are kept and the partial JSON is still returned.
            e.printStackTrace();
        }
        return json.toString();
    }
}
