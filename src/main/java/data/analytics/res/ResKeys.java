/*
 * Holds only resource ids. Each int must be turned into its text with Context.getString before it
 * is used as a key, a field name or an event name, so the words themselves live in the string
 * resources.
 */
package data.analytics.res;

import com.video.meter.R;

/**
 * Ids of the string resources that name the analytics SDK's fields, preference keys and events.
 * REGISTER, GENDER_KEY and AGE_KEY are the app's own strings, so the register event meets them.
 */
public class ResKeys {
    /**
     * These are R ids, so their numbers can change between builds; store or send the resolved
     * text, never the int.
     */
    public static final int ignoredEventKey = R.string.analytics_ignored_event;
    public static final int keyField = R.string.analytics_key_field;
    public static final int timestampField = R.string.analytics_timestamp_field;
    public static final int millisField = R.string.analytics_millis_field;
    public static final int appIdField = R.string.analytics_app_id_field;
    /**
     * referrerPrefKey and installerPrefKey name the preference entries that ContextSdk writes in
     * PrefsReader's file; referrerField and installerField are separate resources, so changing one
     * string does not change the other.
     */
    public static final int referrerPrefKey = R.string.analytics_referrer_pref;
    public static final int referrerField = R.string.analytics_referrer_field;
    public static final int installerPrefKey = R.string.analytics_installer_pref;
    public static final int installerField = R.string.analytics_installer_field;
    public static final int paramsField = R.string.analytics_params_field;
    public static final int LOGIN = R.string.analytics_login;
    /**
     * Changing the text of the app's gender or age string also changes what GENDER_KEY and AGE_KEY
     * resolve to; GENDER and AGE below are separate analytics strings.
     */
    public static final int REGISTER = R.string.app_register;
    public static final int GENDER_KEY = R.string.gender;
    public static final int AGE_KEY = R.string.age;
    public static final int GENDER = R.string.analytics_gender;
    public static final int AGE = R.string.analytics_age;
    public static final int PROFILE = R.string.analytics_profile;
    public static final int CARRIER = R.string.analytics_carrier;
    public static final int CARRIER_LABEL = R.string.analytics_carrier_label;
    public static final int LANGUAGE = R.string.analytics_language;
    public static final int MODEL = R.string.analytics_model;
    public static final int PACKAGE_NAME = R.string.analytics_package_name;
    public static final int TIMEZONE = R.string.analytics_timezone;
    public static final int PERSONAL_INFO = R.string.analytics_personal_info;
    public static final int OS_VERSION = R.string.analytics_os_version;
    public static final int BRAND = R.string.analytics_brand;
    public static final int GENERIC_EVENT = R.string.analytics_generic_event;
    public static final int OTHER_EVENT = R.string.analytics_other_event;
    public static final int TRANSACTION_EVENT = R.string.analytics_transaction;
    public static final int APP_VERSION = R.string.analytics_app_version;
    public static final int COUNTRY = R.string.analytics_country;
    public static final int SCREEN_EVENT = R.string.analytics_screen;
    public static final int RESOLUTION = R.string.analytics_resolution;
    public static final int DEVICE_EVENT = R.string.analytics_device;
}
