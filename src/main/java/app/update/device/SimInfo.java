/*
 * Fetches the subscriber ID from the telephony service; without READ_PHONE_STATE that platform
 * call throws SecurityException.
 */
package app.update.device;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimInfo {

    public static String getImsi(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSubscriberId();
    }
}
