/*
 * Holds one snapshot of the app's stored settings as public fields, filled by
 * PreferenceManager.getSetting and written back field by field by saveSetting. The initial values
 * of autoCapture, restCategory, the REST strings and ugl_denominator match the defaults getSetting
 * uses when a key is absent.
 */
package com.dalverio.afm.United.preference;

public class Preference {
    public int versionCode;
    public boolean showTutorial;
    public String recentAddress0;
    public String recentAddress1;
    public int alarmLimit;
    public int warningLimit;
    public int warningLimitNumber;
    public boolean warningMessage;
    public String warningMessageOnDate;
    public boolean autoCapture = true;
    public boolean soundOn;
    public int language;
    public int unit;
    public int server;

    public int restCategory = 0;

    public String RESTAPI_URL = "";
    public String RESTAPI_PHONE = "";
    public String RESTAPI_COM = "";

    public String RESTAPI_S1_URL = "";
    public String RESTAPI_S1_COM = "";
    public String RESTAPI_S1_PHONE = "";

    public String common_dburl;
    public String dburl;
    public String phone;
    public String company_code;
    public String table;
    public String ip;
    public String login_id;
    public String login_password;
    
    public String lastConnDevice;
    
    /**
     * Stays null on a freshly constructed instance; getSetting always sets it.
     */
    public Boolean agree_check;

    public float ugl_denominator = 2.0f;
}
