/*
 * A plain data holder for one report, made of two nested beans: AppInfo for the host app and SDK,
 * and DeviceInfo for the handset. Both beans are created with the report and exposed as public
 * fields, so a builder can call report.appInfo.setX(...) straight away and readers can chain
 * getters without null checks. Every value is text except osType, so numbers such as the SDK level
 * and network type are stored as strings, as DeviceInfoTest expects. The nested DeviceInfo shares
 * its simple name with app.update.device.DeviceInfo, which fills this report in the tests, so code
 * that imports both must qualify this one as DeviceReport.DeviceInfo.
 */
package app.update.core.model;

public class DeviceReport {

    /**
     * Public and non-final, so a caller may replace either bean; setting one to null would make
     * later getter chains throw NullPointerException.
     */
    public AppInfo appInfo = new AppInfo();
    public DeviceInfo deviceInfo = new DeviceInfo();

    public static class AppInfo {
        private String sdkVersion;
        private String appKey;
        private String channel;
        private String packageName;
        private String appName;
        private String versionName;
        /**
         * JSON object text, such as {"LEVEL":3} in DeviceInfoTest, in the form AppMeta.getAppMeta
         * returns, not a parsed object.
         */
        private String appMeta;
        private String customInfo;

        public String getSdkVersion() { return sdkVersion; }
        public void setSdkVersion(String sdkVersion) { this.sdkVersion = sdkVersion; }
        public String getAppKey() { return appKey; }
        public void setAppKey(String appKey) { this.appKey = appKey; }
        public String getChannel() { return channel; }
        public void setChannel(String channel) { this.channel = channel; }
        public String getPackageName() { return packageName; }
        public void setPackageName(String packageName) { this.packageName = packageName; }
        public String getAppName() { return appName; }
        public void setAppName(String appName) { this.appName = appName; }
        public String getVersionName() { return versionName; }
        public void setVersionName(String versionName) { this.versionName = versionName; }
        public String getAppMeta() { return appMeta; }
        public void setAppMeta(String appMeta) { this.appMeta = appMeta; }
        public String getCustomInfo() { return customInfo; }
        public void setCustomInfo(String customInfo) { this.customInfo = customInfo; }
    }

    public static class DeviceInfo {
        private String imei;
        private String androidId;
        private String imsi;
        private String model;
        private String board;
        private String networkType;
        /**
         * Holds the API level as text; DeviceInfoTest compares it with Build.VERSION.SDK_INT
         * turned into a string.
         */
        private String sdkInt;
        private String osVersion;
        /**
         * Stays 0 until set; after buildReport the test expects 1.
         */
        private int osType;

        public String getImei() { return imei; }
        public void setImei(String imei) { this.imei = imei; }
        public String getAndroidId() { return androidId; }
        public void setAndroidId(String androidId) { this.androidId = androidId; }
        public String getImsi() { return imsi; }
        public void setImsi(String imsi) { this.imsi = imsi; }
        public String getModel() { return model; }
        public void setModel(String model) { this.model = model; }
        public String getBoard() { return board; }
        public void setBoard(String board) { this.board = board; }
        public String getNetworkType() { return networkType; }
        public void setNetworkType(String networkType) { this.networkType = networkType; }
        public String getSdkInt() { return sdkInt; }
        public void setSdkInt(String sdkInt) { this.sdkInt = sdkInt; }
        public String getOsVersion() { return osVersion; }
        public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
        public int getOsType() { return osType; }
        public void setOsType(int osType) { this.osType = osType; }
    }
}
