/*
 * Plain mutable holder for a set of app, device, locale and network description strings, each with
 * a matching getter and setter.
 */
package zalvono.analytics.handler;

/**
 * Every field starts null and stays so until its setter runs; setters keep the given value without
 * checks, so getters return exactly what was last set, null or empty included.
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

    /**
     * No field is derived from another, so setters may run in any order and one never changes
     * another.
     */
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

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
}
