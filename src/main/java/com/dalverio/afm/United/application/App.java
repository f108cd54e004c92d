/*
 * Holds the process-wide App instance that other code reaches through getInstance, along with
 * shared task and database managers created in onCreate. It also keeps a Bluetooth LE service and
 * a device address that callers set later. Setting the service copies the saved alarm limit into a
 * static field of BluetoothLeService.
 */
package com.dalverio.afm.United.application;

import android.app.Application;

import com.dalverio.afm.United.data.DBManager;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.melvidex.sunlib.Manager.TaskManager;

public class App extends Application {
    protected static App st_app;
    private TaskManager mTaskManager;
    private DBManager mDBManager;
    private BluetoothLeService mLeService;
    private String mDeviceAddress;
    /**
     * Returns the instance assigned in onCreate; before onCreate has run, it builds a bare App
     * whose managers stay null.
     */
    public static App getInstance(){
        if(st_app != null) return st_app;
        st_app = new App();
        return st_app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        st_app = this;
        mTaskManager = new TaskManager();
        mDBManager = new DBManager(getApplicationContext());
    }

    public TaskManager getTaskManager() {
        return mTaskManager;
    }

    public DBManager getDBManager() {
        return mDBManager;
    }

    public BluetoothLeService getBLEService(){
        return mLeService;
    }

    public void setBLEService(BluetoothLeService leService){
        mLeService = leService;
        // The alarm limit is read from saved settings each time a service is set, so later changes
        // to the setting apply only on the next call.
        BluetoothLeService.mAlarmLimit = PreferenceManager.getInstance(this).getSetting().alarmLimit;
    }

    public String getDeviceAddress(){
        return mDeviceAddress;
    }

    public void setDeviceAddress(String address){
        mDeviceAddress = address;
    }
}
