package zalvono.analytics.handler;

/**
 * Plain holder for session and device attributes. Every field starts null, setters accept any
 * value without checks, and getters return exactly what was set, null included.
 */
public class AppInfo {
    private String sessionId;
    private String appVersion;

    private String resolution;
    private String language;

    private String carrier;
    private String brand;
    private String model;
    private String networkType;
    private String region;
    private String country;
    private String timezone;
    private String userId;

    private String osVersion;
    private String packageName;

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getUserId() {
        return userId;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getLanguage() {
        return language;
    }

    public String getResolution() {
        return resolution;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setNetworkType(String xy) {
        this.networkType = xy;
    }

    public void setBrand(String xy) {
        this.brand = xy;
    }

    public void setModel(String xy) {
        this.model = xy;
    }

    public void setUserId(String xy) {
        this.userId = xy;
    }

    public void setTimezone(String xy) {
        this.timezone = xy;
    }

    public void setCountry(String xy) {
        this.country = xy;
    }

    public void setRegion(String xy) {
        this.region = xy;
    }

    public void setCarrier(String xy) {
        this.carrier = xy;
    }

    public void setPackageName(String xy) {
        this.packageName = xy;
    }

    public void setOsVersion(String xy) {
        this.osVersion = xy;
    }

    public void setLanguage(String xy) {
        this.language = xy;
    }

    public void setResolution(String xy) {
        this.resolution = xy;
    }
}
