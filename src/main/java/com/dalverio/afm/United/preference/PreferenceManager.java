/*
 * Maps each Preference field to a key in one private SharedPreferences file and copies values
 * between them. Callers get the shared instance from getInstance, read a fresh Preference with
 * getSetting, change fields and pass it to saveSetting, which writes every field and commits.
 * clearSetting empties the file, so the next read yields defaults. getSetting also makes sure the
 * application holds a BluetoothLeService and hands it the last connected device, so reading
 * settings has that side effect.
 */
package com.dalverio.afm.United.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.service.BluetoothLeService;

public class PreferenceManager {
    /**
     * Name of the preferences file; every method opens it with mode 0 (private), so all keys below
     * share one namespace and must stay distinct.
     */
    private static final String PREFS_NAME = "pref_afm";

    /**
     * These key strings are what is stored on disk: renaming one leaves values saved under the old
     * key unread, and getSetting then returns that field's default.
     */
    protected static final String PREFS_VERSION_CODE = "version_code";
    protected static final String PREFS_SHOW_TUTORIAL = "show_tutorial";
    protected static final String PREFS_RECENT_ADDRESS0 = "recent_address0";
    protected static final String PREFS_RECENT_ADDRESS1 = "recent_address1";
    protected static final String PREFS_AUTO_CAPTURE = "auto_capture";
    protected static final String PREFS_SOUND_ON = "sound_on";
    protected static final String PREFS_LANGUAGE = "language";
    protected static final String PREFS_UNIT = "unit";
    protected static final String PREFS_SERVER = "server";
    protected static final String PREFS_REST_CATEGORY = "rest_category";
    protected static final String PREFS_ALARM_LIMIT = "alarm_limit";
    protected static final String PREFS_WARNING_MESSAGE = "warning_Message";
    protected static final String PREFS_WARNING_MESSAGE_ON_DATE = "warning_Message_on_date";
    protected static final String PREFS_WARNING_LIMIT = "warning_Limit";
    protected static final String PREFS_WARNING_LIMIT_NUMBER = "warning_Limit_Number";
    protected static final String PREFS_LAST_CONN_DEVICE = "prefs_last_conn_device";

    protected static final String PREFS_REST_API_URL = "prefs_rest_api_url";
    protected static final String PREFS_REST_API_PHONE = "prefs_rest_api_phone";
    protected static final String PREFS_REST_API_COM = "prefs_rest_api_com";

    protected static final String PREFS_RESTAPI_S1_URL = "prefs_restapi_s1_url";
    protected static final String PREFS_RESTAPI_S1_COM = "prefs_restapi_s1_com";
    protected static final String PREFS_RESTAPI_S1_PHONE = "prefs_restapi_s1_phone";

    protected static final String PREFS_COMMON_DB = "prefs_common_db";
    protected static final String PREFS_DB = "prefs_db";
    protected static final String PREFS_PHONE = "prefs_phone";
    protected static final String PREFS_COMPANY_CODE = "prefs_company_code";
    protected static final String PREFS_TABLE = "prefs_table";
    protected static final String PREFS_IP = "prefs_ip";
    protected static final String PREFS_ID = "prefs_id";
    protected static final String PREFS_PASSWORD = "prefs_password";

    protected static final String PREFS_AGREE_CHECK = "prefs_agree_check";

    protected static final String PREFS_UGL_DENOMINATOR = "prefs_ugl_denominator";
    /**
     * Context given when the singleton is first created; kept for its whole life and used for
     * every file access.
     */
    private final Context mContext;
    private static PreferenceManager st_preference;

    protected PreferenceManager(Context context) {
        mContext = context;
    }
    /**
     * Lazily creates the single instance on the first call; the context passed then is kept, and
     * contexts passed on later calls are ignored.
     */
    public static PreferenceManager getInstance(Context context) {
        if(st_preference == null) {
            st_preference = new PreferenceManager(context);
        }
        return st_preference;
    }
    
    /**
     * Builds a new Preference on every call, so edits to a returned object are not seen by others
     * until saveSetting writes them and they read again. Each missing key falls back to a default,
     * e.g. alarmLimit and warningLimit 2, warningLimitNumber 10, autoCapture true, and most
     * strings empty.
     */
    public Preference getSetting() {
        final SharedPreferences pref = mContext.getSharedPreferences(PREFS_NAME, 0);
        final Preference setting = new Preference();
        setting.versionCode = pref.getInt(PREFS_VERSION_CODE, 0);
        setting.showTutorial = pref.getBoolean(PREFS_SHOW_TUTORIAL, false);
        setting.recentAddress0 = pref.getString(PREFS_RECENT_ADDRESS0, "");
        setting.recentAddress1 = pref.getString(PREFS_RECENT_ADDRESS1, "");
        setting.autoCapture = pref.getBoolean(PREFS_AUTO_CAPTURE, true);
        setting.soundOn = pref.getBoolean(PREFS_SOUND_ON, false);
        setting.language = pref.getInt(PREFS_LANGUAGE, Consts.SETTING_LANGUAGE_TYPE_ENGLISH);
        setting.unit = pref.getInt(PREFS_UNIT, Consts.SETTING_UNIT_TYPE_BAC);
        setting.server = pref.getInt(PREFS_SERVER, Consts.SETTING_UNIT_TYPE_Server);
        setting.restCategory = pref.getInt(PREFS_REST_CATEGORY, 0);
        setting.alarmLimit = pref.getInt(PREFS_ALARM_LIMIT, 2);
        setting.warningMessage = pref.getBoolean(PREFS_WARNING_MESSAGE, false);
        setting.warningMessageOnDate = pref.getString(PREFS_WARNING_MESSAGE_ON_DATE, "");
        setting.warningLimit = pref.getInt(PREFS_WARNING_LIMIT, 2);
        setting.warningLimitNumber = pref.getInt(PREFS_WARNING_LIMIT_NUMBER, 10);
        // Read before the BLE step below, which passes this value to the service; an empty string
        // is passed when no device was stored.
        setting.lastConnDevice = pref.getString(PREFS_LAST_CONN_DEVICE, "");
        
        // BLE 서비스가 없으면 새로 생성하여 등록
        BluetoothLeService bleService = App.getInstance().getBLEService();
        // Registers a new service with the application when none exists, then reads it back so
        // bleService refers to the registered instance.
        if(bleService == null) {
            App.getInstance().setBLEService(new BluetoothLeService());
            bleService = App.getInstance().getBLEService();
        }  
        bleService.setScanValue(setting.lastConnDevice);
        
        setting.ip = pref.getString(PREFS_IP, "");
        setting.login_id = pref.getString(PREFS_ID, "");
        setting.login_password = pref.getString(PREFS_PASSWORD, "");

        setting.RESTAPI_URL = pref.getString(PREFS_REST_API_URL, "");
        setting.RESTAPI_PHONE = pref.getString(PREFS_REST_API_PHONE, "");
        setting.RESTAPI_COM = pref.getString(PREFS_REST_API_COM, "");

        setting.RESTAPI_S1_URL = pref.getString(PREFS_RESTAPI_S1_URL, "");
        setting.RESTAPI_S1_COM = pref.getString(PREFS_RESTAPI_S1_COM, "");
        setting.RESTAPI_S1_PHONE = pref.getString(PREFS_RESTAPI_S1_PHONE, "");

        setting.common_dburl = pref.getString(PREFS_COMMON_DB, "");
        setting.dburl = pref.getString(PREFS_DB, "");
        setting.phone = pref.getString(PREFS_PHONE, "");
        setting.company_code = pref.getString(PREFS_COMPANY_CODE, "");
        setting.table = pref.getString(PREFS_TABLE, "");

        setting.agree_check = pref.getBoolean(PREFS_AGREE_CHECK, false);

        setting.ugl_denominator = pref.getFloat(PREFS_UGL_DENOMINATOR, 2.f);
        
        return setting;
    }
    
    /**
     * Writes every field, changed or not, through one editor and commits synchronously; the
     * boolean result of commit is ignored. A null String field goes to putString, which
     * SharedPreferences treats as removing the key, so getSetting later returns that field's
     * default.
     */
    public void saveSetting(Preference setting) {        
        final SharedPreferences pref = mContext.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREFS_VERSION_CODE, setting.versionCode);
        editor.putBoolean(PREFS_SHOW_TUTORIAL, setting.showTutorial);
        editor.putString(PREFS_RECENT_ADDRESS0, setting.recentAddress0);
        editor.putString(PREFS_RECENT_ADDRESS1, setting.recentAddress1);
        editor.putBoolean(PREFS_AUTO_CAPTURE, setting.autoCapture);
        editor.putBoolean(PREFS_SOUND_ON, setting.soundOn);
        editor.putInt(PREFS_LANGUAGE, setting.language);
        editor.putInt(PREFS_UNIT, setting.unit);
        editor.putInt(PREFS_SERVER, setting.server);
        editor.putInt(PREFS_REST_CATEGORY, setting.restCategory);
        editor.putInt(PREFS_ALARM_LIMIT, setting.alarmLimit);
        editor.putBoolean(PREFS_WARNING_MESSAGE, setting.warningMessage);
        editor.putString(PREFS_WARNING_MESSAGE_ON_DATE, setting.warningMessageOnDate);
        editor.putInt(PREFS_WARNING_LIMIT, setting.warningLimit);
        editor.putInt(PREFS_WARNING_LIMIT_NUMBER, setting.warningLimitNumber);
        
        editor.putString(PREFS_LAST_CONN_DEVICE, setting.lastConnDevice);
        editor.putString(PREFS_COMMON_DB, setting.common_dburl);
        editor.putString(PREFS_DB, setting.dburl);
        editor.putString(PREFS_PHONE, setting.phone);
        editor.putString(PREFS_COMPANY_CODE, setting.company_code);
        editor.putString(PREFS_TABLE, setting.table);
        editor.putString(PREFS_IP, setting.ip);
        editor.putString(PREFS_ID, setting.login_id);
        editor.putString(PREFS_PASSWORD, setting.login_password);


        //REST API
        editor.putString(PREFS_REST_API_URL, setting.RESTAPI_URL);
        editor.putString(PREFS_REST_API_PHONE, setting.RESTAPI_PHONE);
        editor.putString(PREFS_REST_API_COM, setting.RESTAPI_COM);

        editor.putString(PREFS_RESTAPI_S1_URL, setting.RESTAPI_S1_URL);
        editor.putString(PREFS_RESTAPI_S1_COM, setting.RESTAPI_S1_COM);
        editor.putString(PREFS_RESTAPI_S1_PHONE, setting.RESTAPI_S1_PHONE);

        // agree_check is unboxed here, so it must be non-null; a Preference obtained from
        // getSetting always has it set, a newly constructed one does not.
        editor.putBoolean(PREFS_AGREE_CHECK, setting.agree_check);

        editor.putFloat(PREFS_UGL_DENOMINATOR, setting.ugl_denominator);

        // commit writes to storage before returning, so a getSetting right after sees these
        // values.
        editor.commit();
    }
    
    /**
     * Removes every key in the file; the next getSetting returns defaults for all fields,
     * including an empty last device for the BLE service.
     */
    public void clearSetting() {
        final SharedPreferences pref = mContext.getSharedPreferences(PREFS_NAME, 0);
        final SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }
}
