/*
 * Runs Bluetooth LE scanning, one GATT connection and the data exchange with a device over
 * Consts.BLE_SERVICE_UUID, and reports each step to the rest of the app as broadcast Intents.
 * Clients bind through LocalBinder and call initialize(). They then call either scanLeDevice(),
 * whose callback broadcasts ACTION_SCAN_DEVICE with the address of a device whose name matches a
 * SCAN_NAME constant, or connect() with an address. mGattCallback then moves mConnectionState from
 * connecting to connected to discovered, enables notifications in setNotification() and broadcasts
 * each step; incoming reads and notifications go out as ACTION_DATA_AVAILABLE. Outgoing commands
 * are framed by writeCharacteristic() with the current date and time, mAlarmLimit and, under the
 * extended protocol, the saved unit. The matched device name, kept upper-case in mScanName and
 * saved in Preference, selects the result maximum, blow time and wait time that the getters
 * return.
 */
package com.dalverio.afm.United.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.dalverio.afm.United.application.App;
import com.dalverio.afm.United.data.Consts;
import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.movisens.smartgattlib.Descriptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothLeService extends Service
{
    private final static String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * Advertised names that the scan accepts after upper-casing; removeBondBleDevice() matches
     * three of them by substring instead.
     */
    public static final String SCAN_NAME_FRANCE = "ITHYLO15";
    public static final String SCAN_NAME_PASS   = "ALCOPASS";
    public static final String SCAN_NAME           = "ALCOFIND";
    public static final String SCAN_NAME_AU        = "ALCOFIND AU";
    public static final String SCAN_NAME_AUS       = "ALCOFIND AUS";
    public static final String SCAN_NAME_EN        = "ALCOFIND EN";
    public static final String SCAN_NAME_SVR       = "ALCOFIND SVR";

    public static String mTestNumber;
    /**
     * Its low byte is packed into byte 7 of every frame from writeCharacteristic(); e.g. 300
     * (0x12C) is sent as 0x2C.
     */
    public static int mAlarmLimit;
    public static String mCalibrationDday;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Moves DISCONNECTED to CONNECTING in connect(), to CONNECTED and DISCOVERED in the callback,
     * and back to DISCONNECTED only in the disconnect callback; isConnectionState() treats only
     * DISCOVERED as ready.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DISCOVERED = 3;
    private static final int STATE_SCANNING = 4;

    private String mLeScanAddress;
    private Handler mLeScanningHandler;
    private String mScanName;
    /**
     * Defaults before any name is matched: maximum 0, blow time 8500, wait time 0.
     */
    private int mTestResultMax = 0;
    private int mBlowTime = 8500;
    private int mWaitTime = 0;
    /**
     * Address of the current or last requested connection; it is cleared on disconnect, so
     * connect() no longer takes its reuse path for it.
     */
    public String mBluetoothDeviceAddress;
    /**
     * Turned on by setNotification() when the service has the 0000da99 characteristic, which makes
     * writeCharacteristic() send 9 bytes instead of 8; reset on disconnect.
     */
    public boolean mUseExtendedProtocol = false;
    /**
     * This class only clears these two flags, on disconnect.
     */
    public boolean mDeviceConnected = false;
    public boolean mSingleDataSynced = false;
    // Descriptor writes wait here, as a GATT client takes one request at a time.
    private final List<BluetoothGattDescriptor> mDescriptorQueue = new ArrayList<>();

    /**
     * EXTRA_DATA holds a String address for ACTION_SCAN_DEVICE and ACTION_CONNECT_ADDRESS, but the
     * raw byte[] value for ACTION_DATA_AVAILABLE, where EXTRA_STATUS tells which characteristic
     * sent it.
     */
    public final static String ACTION_GATT_CONNECTED = "com.android.afm.en.service.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.android.afm.en.service.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.android.afm.en.service.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.android.afm.en.service.ACTION_DATA_AVAILABLE";
    public final static String ACTION_CONNECT_ADDRESS = "com.android.afm.en.service.ACTION_CONNECT_ADDRESS";
    public final static String ACTION_SCAN_DEVICE  = "com.android.afm.en.service.ACTION_SCAN_DEVICE";
    public final static String EXTRA_STATUS = "com.android.afm.en.service.EXTRA_STATUS";
    public final static String EXTRA_DATA = "com.android.afm.en.service.EXTRA_DATA";

    private final IBinder mBinder = new LocalBinder();

    /**
     * Lets a client in the same process get the service object itself and call its methods
     * directly.
     */
    public class LocalBinder extends Binder
    {
        public BluetoothLeService getService()
        {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "[BluetoothLeService_onBind]");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(TAG, "[BluetoothLeService_onUnbind]");
        // Unbinding closes the GATT handle, so a client that binds again has to call connect()
        // again.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must run before scanLeDevice(), connect() and the read and write methods: it sets the
     * adapter they check and the Handler that scanLeDevice() posts to. Returns false when the
     * system has no Bluetooth manager or adapter.
     */
    public boolean initialize()
    {
        if (mBluetoothManager == null)
        {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if (mBluetoothManager == null)
            {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null)
        {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // new Handler() binds to the looper of the calling thread, so the timed scan stop runs
        // there; call this from a thread that has a looper, such as the main thread.
        mLeScanningHandler = new Handler();

        return true;
    }

    public void close()
    {
        // A second call does nothing, as the reference is already null.
        if (mBluetoothGatt == null)
            return;

        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            // Unnamed devices are skipped. The name is compared after upper-casing, so its case
            // does not matter, but any extra character stops the match.
            if (device != null && device.getName() != null)
            {
                Log.d(TAG, "[LeScanCallback_onLeScan] device name : " + device.getName());
                String toCheckName = device.getName().toUpperCase();

                if (toCheckName.equals(SCAN_NAME_AU) || toCheckName.equals(SCAN_NAME_AUS) || toCheckName.equals(SCAN_NAME_FRANCE) || toCheckName.equals(SCAN_NAME_EN) || toCheckName.equals(SCAN_NAME) || toCheckName.equals(SCAN_NAME_SVR) || toCheckName.equals(SCAN_NAME_PASS))
                {
                    Log.e(TAG, "[LeScanCallback_onLeScan] device find - " + device.getName());
                    // The scan stops at the first match, so the device reported is whichever
                    // matching advertisement arrives first.
                    mBluetoothAdapter.stopLeScan(this);
                    // The name goes to the service instance held by App, which loads that model's
                    // limits and saves the name to Preference; when App has none, only the
                    // broadcast happens.
                    BluetoothLeService bleService = App.getInstance().getBLEService();
                    if (bleService != null)
                    {
                        bleService.setScanName(toCheckName);
                    }

                    // Receivers get the address as a String in EXTRA_DATA; this callback does not
                    // connect by itself.
                    final Intent intent = new Intent(BluetoothLeService.ACTION_SCAN_DEVICE);
                    intent.putExtra(BluetoothLeService.EXTRA_DATA, device.getAddress());
                    sendBroadcast(intent);
                }
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            Log.w(TAG, "[BluetoothGattCallback_onConnectionStateChange] - " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                mConnectionState = STATE_CONNECTED;

                BluetoothLeService bleService = App.getInstance().getBLEService();
                Preference preference = PreferenceManager.getInstance(BluetoothLeService.this).getSetting();

                // The name the device reports now wins over the one seen while scanning; if it
                // gives none, the saved lastConnDevice is used, and with neither, setScanName()
                // keeps the earlier values.
                if (bleService != null) {
                    BluetoothDevice device = gatt.getDevice();
                    // Returning here also skips the connected broadcast and service discovery.
                    if (device == null) return;

                    String name = device.getName();

                    // Fall back to the last connected device name when the name is unavailable
                    if (name == null && !preference.lastConnDevice.isEmpty()) {
                        name = preference.lastConnDevice;
                    }
                    bleService.setScanName(name);
                }
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Service discovery starts here and its result arrives in onServicesDiscovered();
                // the logged boolean only says whether the request was accepted.
                Log.w(TAG, "[BluetoothGattCallback_onConnectionStateChange] " + gatt.discoverServices());
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // The handle that reports is closed here, not only disconnected, so the next
                // connect() always builds a fresh BluetoothGatt. disconnect() and scanLeDevice()
                // drop the reference first, so this is where their handle is closed too. A handle
                // dropped earlier leaves the current connection as it is.
                gatt.close();
                if(mBluetoothGatt != null && mBluetoothGatt != gatt)
                    return;
                // Resetting the address and protocol flags makes the next connection start fresh:
                // connect() skips its reuse path, and setNotification() chooses the frame length
                // again.
                mBluetoothGatt = null;
                mConnectionState = STATE_DISCONNECTED;
                mBluetoothDeviceAddress = "";
                mUseExtendedProtocol = false;
                mDeviceConnected = false;
                mSingleDataSynced = false;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
                Log.w(TAG, "[BluetoothGattCallback_onConnectionStateChange] Disconnected server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            Log.w(TAG, "[BluetoothGattCallback_onServicesDiscovered] status : " + status);
            // A failed discovery leaves the state at CONNECTED, so isConnectionState() stays false
            // and no readiness broadcast is sent.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                mConnectionState = STATE_DISCOVERED;
                // Setting notifications before the broadcasts means mUseExtendedProtocol is
                // already decided when receivers start sending commands.
                setNotification();

                final Intent intent = new Intent(ACTION_CONNECT_ADDRESS);
                // Carries the address stored by connect(); after a reconnect through the reuse
                // path it is still that address.
                intent.putExtra(EXTRA_DATA, mBluetoothDeviceAddress);
                sendBroadcast(intent);

                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // Failed reads are dropped with no broadcast; a successful read goes out the same way
            // as a notification, through broadcastUpdate().
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Log.i(TAG, "-----------------------------------------------------");
                byte[] data = characteristic.getValue();

                StringBuilder s = new StringBuilder();

                // Hex dump for the log only, e.g. {0x01, 0xAB} prints as "01 AB ".
                for (byte datum : data)
                {
                    s.append(String.format("%02X ", datum));
                }
                Log.i(TAG, "[onCharacteristicRead] uuid - " + characteristic.getUuid());
                Log.i(TAG, "[onCharacteristicRead] value - " + s);
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Notifications carry no status and are always passed on; broadcastUpdate() still
            // drops an empty value.
            Log.i(TAG, "-----------------------------------------------------");
            Log.i(TAG, "[onCharacteristicChanged] uuid - " + characteristic.getUuid());

            byte[] data = characteristic.getValue();

            StringBuilder s = new StringBuilder();

            for (byte datum : data) {
                s.append(String.format("%02X ", datum));
            }
            Log.i(TAG, "[onCharacteristicChanged] data - " + s);
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only logs; callers of writeCharacteristic() get no completion signal from this
            // service.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "-----------------------------------------------------");
                byte[] data = characteristic.getValue();
                StringBuilder s = new StringBuilder();
                for (byte datum : data) {
                    s.append(String.format("%02X ", datum));
                }
                Log.w(TAG, "[onCharacteristicWrite] uuid - " + characteristic.getUuid());
                Log.w(TAG, "[onCharacteristicWrite] value - " + s);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // Moves the queue on whatever the status: the finished descriptor is removed and the
            // new head is written, so a failed write does not hold back the later ones.
            Log.w(TAG, "[onDescriptorWrite] status : " + status);
            mDescriptorQueue.remove(descriptor);
            if (!mDescriptorQueue.isEmpty())
                gatt.writeDescriptor(mDescriptorQueue.get(0));
        }
    };

    /**
     * True only after a successful service discovery, not merely after connecting;
     * setChangeStatus() sends nothing before then.
     */
    public boolean isConnectionState()
    {
        Log.d(TAG, "[BluetoothLeService_isConnectionState] State : " + mConnectionState);
        return mConnectionState == STATE_DISCOVERED;
    }

    /**
     * With enable, any GATT connection is dropped and a scan for the names checked in
     * mLeScanCallback starts. scanTime is the delay in milliseconds before an automatic stop; -1
     * lets the scan run until a match or until scanLeDevice(false).
     */
    @SuppressLint("MissingPermission")
    public void scanLeDevice(boolean enable, final int scanTime)
    {
        Log.d(TAG, "[BluetoothLeService_scanLeDevice] enable : " + enable);
        if (enable)
        {
            // A new scan drops the timed stop of an earlier one.
            mLeScanningHandler.removeCallbacksAndMessages(null);

            if (scanTime != -1)
            {
                // The timed stop runs on the Handler made in initialize().
                mLeScanningHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                }, scanTime);
            }

            // Dropping the connection before scanning means connect() after a match never reuses
            // this handle.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt = null;
            }

            // If the adapter refuses to start, the scan is stopped and started once more; the
            // second result is not checked.
            if (!mBluetoothAdapter.startLeScan(mLeScanCallback))
            {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
        else
        {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Either reconnects the held handle when the address is the one already stored, or closes any
     * old handle and opens a new connection. true means only that the request was made; the
     * outcome arrives in mGattCallback. address must not be null, as isEmpty() is called on it.
     */
    @SuppressLint({"NewApi", "MissingPermission"})
    public boolean connect(final String address, boolean useAuto)
    {
        Log.d(TAG, "[BluetoothLeService_connect] address : " + address);
        if (mBluetoothAdapter == null || address.isEmpty())
        {
            Log.w(TAG, "[BluetoothLeService_connect] BluetoothAdapter가 초기화 되지 않거나 기기 어드레스가 없음.");
            return false;
        }

        // Reuse path: the same BluetoothGatt object keeps its callback and service cache, and the
        // scan name is refreshed from the adapter's record of the device.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null)
        {
            Log.d(TAG, "[BluetoothLeService_connect] 이미 연결된 기기임.");
            if (mBluetoothGatt.connect())
            {
                mConnectionState = STATE_CONNECTING;

                BluetoothLeService bleService = App.getInstance().getBLEService();
                Preference preference = PreferenceManager.getInstance(BluetoothLeService.this).getSetting();

                if (bleService != null) {
                    String name = mBluetoothAdapter.getRemoteDevice(address).getName();

                    // Fall back to the last connected device name when the name is unavailable
                    if (name == null && !preference.lastConnDevice.isEmpty()) {
                        name = preference.lastConnDevice;
                    }
                    bleService.setScanName(name);
                }

                return true;
            }
            else
            {
                return false;
            }
        }

        // A malformed address makes getRemoteDevice() throw IllegalArgumentException, which this
        // method does not catch.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null)
        {
            Log.w(TAG, "[BluetoothLeService_connect] 어드레스의 정보가 잘못 됨.");
            return false;
        }

        // Closing the earlier handle first keeps the service to one connection at a time.
        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        Log.d(TAG, "[BluetoothLeService_connect] 기기 연결 시작");

        // autoConnect true lets the stack connect whenever the device comes into range instead of
        // failing after a timeout.
        mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
        try {
            if (mBluetoothGatt != null) {
                // Clear the cached GATT services through the hidden refresh() method
                Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
                // refresh() is not public API, so it is reached by reflection; any failure is
                // ignored and the connection goes ahead with whatever services are cached.
                boolean bool = (boolean)refresh.invoke(mBluetoothGatt);
                Log.d(TAG, "[BluetoothLeService_connect] BluetoothGatt refresh - " + bool);
            }
        } catch (Exception e) {}

        // The address and the CONNECTING state are recorded after the request is made; the
        // callback moves the state on from here.
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;

        return true;
    }

    /**
     * Calls hidden BluetoothDevice methods through reflection to set a fixed PIN and confirm
     * pairing; failures are printed and ignored, and the inner try keeps the PIN set when
     * confirmation fails.
     */
    @SuppressLint("MissingPermission")
    public void setBluetoothPairingPin(BluetoothDevice device)
    {
        try
        {
            Method convertPinToBytes = BluetoothDevice.class.getMethod("convertPinToBytes", String.class);
            // convertPinToBytes is static, so the first argument to invoke() is ignored.
            byte[] mPinBytes = (byte[])convertPinToBytes.invoke(BluetoothDevice.class, "000000");

            Method setPin = device.getClass().getMethod("setPin", byte[].class);
            setPin.invoke(device, new Object[]{mPinBytes});
            try
            {
                Method mSetPairingConfirmation = device.getClass().getMethod("setPairingConfirmation", boolean.class);
                mSetPairingConfirmation.invoke(device, true);
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks the stack to disconnect only when BLUETOOTH_CONNECT is granted, but drops the reference
     * either way; mConnectionState and the address are reset only in onConnectionStateChange(),
     * not here.
     */
    @SuppressLint("MissingPermission")
    public void disconnect()
    {
        Log.w(TAG, "[BluetoothLeService_disconnect] 기기 연결 끊음");
        if (mBluetoothAdapter == null)
            return;

        if(mBluetoothGatt != null)
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                mBluetoothGatt.disconnect();
            }

            mBluetoothGatt = null;
        }
    }

    /**
     * Null when no handle is held; otherwise the services from the last discovery, which is empty
     * before discovery completes.
     */
    public List<BluetoothGattService> getSupportedGattServices()
    {
        if (mBluetoothGatt == null)
            return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * Finds the characteristic by its short UUID under Consts.BLE_SERVICE_UUID and returns
     * silently if the service or characteristic is missing; the value arrives later in
     * onCharacteristicRead().
     */
    public void readCharacteristic(String uuid)
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
            return;

        Log.d(TAG, "[readCharacteristics] uuid: " + uuid);

        UUID serviceUuid = getFullUUID(Consts.BLE_SERVICE_UUID);
        UUID characteristicUuid = getFullUUID(uuid);

        BluetoothGattService gattService = mBluetoothGatt.getService(serviceUuid);
        if(gattService == null) return;

        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(characteristicUuid);
        if(gattChar == null) return;

        mBluetoothGatt.readCharacteristic(gattChar);
    }

    /**
     * Takes the characteristic as given, without checking that it belongs to the current handle.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
            return;

        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Expands a 16-bit short UUID onto the Bluetooth base UUID, e.g. "ffe1" becomes
     * 0000ffe1-0000-1000-8000-00805f9b34fb; a string that forms no valid UUID makes fromString()
     * throw.
     */
    private UUID getFullUUID(String uuid)
    {
        return UUID.fromString(String.format("0000%s-0000-1000-8000-00805f9b34fb", uuid));
    }

    /**
     * Runs from onServicesDiscovered(), so mBluetoothGatt holds the discovered services. Only the
     * first service matching Consts.BLE_SERVICE_UUID is handled.
     */
    public void setNotification()
    {
        // Clearing first keeps a descriptor left from an earlier connection from blocking the
        // queue, since writeDescriptor() writes at once only when its entry is alone.
        mDescriptorQueue.clear();
        List<BluetoothGattService> gattServices = getSupportedGattServices();
        List<BluetoothGattCharacteristic> gattCharacteristics;

        for (BluetoothGattService gattService : gattServices)
        {
            if (!gattService.getUuid().equals(getFullUUID(Consts.BLE_SERVICE_UUID))) continue;

            gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
            {
                UUID charUuid = gattCharacteristic.getUuid();

                // The 01, 04 and 20 characteristics get local notification routing only; no
                // descriptor is written for them.
                if (charUuid.equals(getFullUUID(Consts.BLE_CHAR_01_UUID)) || charUuid.equals(getFullUUID(Consts.BLE_CHAR_04_UUID)))
                {
                    Log.w(TAG, "[BluetoothLeService_setNotification] FIND UUID : " + gattCharacteristic.getUuid());
                    mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                }

                if (charUuid.equals(getFullUUID(Consts.BLE_CHAR_20_UUID)))
                {
                    mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                }

                if (gattCharacteristic.getUuid().equals(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")))
                {
                    Log.i(TAG, "[setNotification] FIND : 0000ffe1 ------------------");
                    mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);

                    // For ffe1, da01 and da99 the client configuration descriptor is also written,
                    // which the peripheral needs before it sends notifications; if that descriptor
                    // is absent, only local routing is set.
                    BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(Descriptor.CLIENT_CHARACTERISTIC_CONFIGURATION);
                    if (descriptor != null)
                    {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        writeDescriptor(descriptor);
                    }
                }

                if (gattCharacteristic.getUuid().equals(UUID.fromString("0000da01-0000-1000-8000-00805f9b34fb")))
                {
                    Log.i(TAG, "[setNotification] FIND : 0000da01 ------------------");
                    mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);

                    BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(Descriptor.CLIENT_CHARACTERISTIC_CONFIGURATION);
                    if (descriptor != null)
                    {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        writeDescriptor(descriptor);
                    }
                }

                if (gattCharacteristic.getUuid().equals(UUID.fromString("0000da99-0000-1000-8000-00805f9b34fb")))
                {
                    Log.i(TAG, "[setNotification] FIND : 0000da99 ------------------");

                    mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);

                    BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(Descriptor.CLIENT_CHARACTERISTIC_CONFIGURATION);
                    if (descriptor != null)
                    {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        writeDescriptor(descriptor);
                    }

                    // Set even when the descriptor is missing: the presence of the characteristic
                    // alone chooses the 9-byte frame.
                    mUseExtendedProtocol = true;
                }
            }

            // Reached only for a matching service, as the others continue above, so the loop ends
            // after the first match.
            break;
        }
    }

    /**
     * Writes the descriptor at once when none is pending, else after the ones before it, from
     * onDescriptorWrite.
     */
    private void writeDescriptor(BluetoothGattDescriptor descriptor)
    {
        mDescriptorQueue.add(descriptor);
        // The head stays in the list until onDescriptorWrite() removes it, so a size of 1 means no
        // other write is in flight.
        if (mDescriptorQueue.size() == 1)
            mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Sends an Intent with no extras, for the connection and discovery events.
     */
    private void broadcastUpdate(final String action)
    {
        Log.d(TAG, "[BluetoothLeService_broadcastUpdate] action : " + action);
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Forwards a value with EXTRA_STATUS 0 for BLE_CHAR_01_UUID and for any unlisted UUID, or
     * BLE_STATUS_SINGLE_TEST_DATA for BLE_CHAR_04_UUID; a null or empty value sends nothing.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic)
    {
        final Intent intent = new Intent(action);

        UUID uuid = characteristic.getUuid();
        byte[] data = characteristic.getValue();

        int status = 0;
        if (uuid.equals(getFullUUID(Consts.BLE_CHAR_01_UUID))) status = 0;
        else if (uuid.equals(getFullUUID(Consts.BLE_CHAR_04_UUID))) status = Consts.BLE_STATUS_SINGLE_TEST_DATA;

        if (data != null && data.length > 0)
        {
            final StringBuilder stringBuilder = new StringBuilder();
            for (byte byteChar : data)
            {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            intent.putExtra(EXTRA_STATUS, status);
            intent.putExtra(EXTRA_DATA, data);
            sendBroadcast(intent);
        }
    }

    /**
     * Maps an app status to a command on BLE_CHAR_20_UUID, sent only when bleService is ready; an
     * unlisted status sends nothing. Only the first byte of each pair reaches the device, because
     * writeCharacteristic() takes data[0] and fills in the rest of the frame itself.
     */
    public static void setChangeStatus(BluetoothLeService bleService, int status)
    {
        if (bleService == null || !bleService.isConnectionState())
            return;

        Log.i(TAG, "-----------------------------------------------------");
        Log.i(TAG, "[setChangeStatus] status - " + status);

        switch (status)
        {
            case Consts.BLE_STATUS_PAIRING_START:
                bleService.writeCharacteristic(Consts.BLE_CHAR_20_UUID, new byte[]{0x01, 0x01});
                break;
            case Consts.BLE_STATUS_WARM_UP_TIME:
                bleService.writeCharacteristic(Consts.BLE_CHAR_20_UUID, new byte[]{0x05, 0x05});
                break;
            case Consts.BLE_STATUS_WAIT_BLOW:
                bleService.writeCharacteristic(Consts.BLE_CHAR_20_UUID, new byte[]{0x06, 0x06});
                break;
            case Consts.BLE_STATUS_BLOWING:
                bleService.writeCharacteristic(Consts.BLE_CHAR_20_UUID, new byte[]{0x07, 0x07});
                break;
            case Consts.BLE_STATUS_ANALYZING:
                bleService.writeCharacteristic(Consts.BLE_CHAR_20_UUID, new byte[]{0x08, 0x08});
                break;
            case Consts.BLE_STATUS_RESULT_DENSITY:
                bleService.writeCharacteristic(Consts.BLE_CHAR_20_UUID, new byte[]{0x09, 0x09});
                break;
            case Consts.BLE_STATUS_SELECT_USER:
                bleService.writeCharacteristic(Consts.BLE_CHAR_20_UUID, new byte[]{0x0B, 0x0B});
                break;
            case Consts.BLE_STATUS_GAME_MEMBER_NUMBER:
                bleService.writeCharacteristic(Consts.BLE_CHAR_20_UUID, new byte[]{0x4B, 0x4B});
                break;
            case Consts.BLE_STATUS_GAME_MEMBER_INFO:
                bleService.writeCharacteristic(Consts.BLE_CHAR_20_UUID, new byte[]{0x4C, 0x4C});
                break;
            case Consts.BLE_STATUS_DATA:
                bleService.writeCharacteristic(Consts.BLE_CHAR_20_UUID, new byte[]{0x51, 0x51});
                break;
            case Consts.BLE_STATUS_HOW_TO_USE:
                bleService.writeCharacteristic(Consts.BLE_CHAR_20_UUID, new byte[]{0x61, 0x61});
                break;
            case Consts.BLE_STATUS_SETTING:
                bleService.writeCharacteristic(Consts.BLE_CHAR_20_UUID, new byte[]{0x71, 0x71});
                break;
        }
    }

    /**
     * Sends data unchanged, unlike writeCharacteristic(); the write result is only logged, and
     * completion is reported to onCharacteristicWrite().
     */
    public void writeSingleCharacteristic(String uuid, byte[] data)
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        UUID serviceUuid = getFullUUID(Consts.BLE_SERVICE_UUID);
        UUID characteristicUuid = getFullUUID(uuid);

        BluetoothGattService gattService = mBluetoothGatt.getService(serviceUuid);
        if(gattService == null) return;

        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(characteristicUuid);
        if(gattChar == null) return;

        gattChar.setValue(data);
        boolean ret = mBluetoothGatt.writeCharacteristic(gattChar);

        StringBuilder s = new StringBuilder();

        for (byte datum : data)
        {
            s.append(String.format("%02X ", datum));
        }
        Log.w(TAG, "write Single char [ " + uuid + " : " + s + " ] : " + ret);
    }

    /**
     * Builds a frame from data[0] and the current local time, so callers give only a command byte;
     * data must hold at least one byte.
     */
    public void writeCharacteristic(String uuid, byte[] data)
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        byte[] sendDataArr;
        // 8 bytes: command, year high, year low, month, day, hour, minute, alarm limit; the
        // extended protocol adds the unit as byte 8.
        if (mUseExtendedProtocol) {
            sendDataArr = new byte[9];
        } else {
            sendDataArr = new byte[8];
        }

        sendDataArr[0] = data[0];

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January is sent as 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // The year takes two bytes, high byte first: a year value of 0x1234 would give 0x12 then
        // 0x34. Each other field keeps only its low eight bits.
        int firstByte = (0xff00 & year) >> 8;
        int secondByte = (0x00ff & year);
        int thirdByte = (0x00ff & month);
        int fourthByte = (0x00ff & day);
        int fifthByte = (0x00ff & hour);
        int sixthByte = (0x00ff & minute);
        int seventhByte = (0x00ff & mAlarmLimit);

        sendDataArr[1] = (byte) firstByte;
        sendDataArr[2] = (byte) secondByte;
        sendDataArr[3] = (byte) thirdByte;
        sendDataArr[4] = (byte) fourthByte;
        sendDataArr[5] = (byte) fifthByte;
        sendDataArr[6] = (byte) sixthByte;
        sendDataArr[7] = (byte) seventhByte;

        if (mUseExtendedProtocol)
        {
            // The unit is read from the saved settings on every write, so a change there shows in
            // the next command.
            Preference preference = PreferenceManager.getInstance(BluetoothLeService.this).getSetting();
            int eightByte = (0x00ff & preference.unit);
            sendDataArr[8] = (byte) eightByte;
        }

        UUID serviceUuid = getFullUUID(Consts.BLE_SERVICE_UUID);
        UUID characteristicUuid = getFullUUID(uuid);

        BluetoothGattService gattService = mBluetoothGatt.getService(serviceUuid);
        // The frame is built before the lookup, so a missing service or characteristic drops it
        // without any log.
        if(gattService == null) return;

        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(characteristicUuid);
        if(gattChar == null) return;

        gattChar.setValue(sendDataArr);
        // GATT handles one request at a time; writeCharacteristic() returns false while another is
        // pending, and that is only logged here.
        boolean ret = mBluetoothGatt.writeCharacteristic(gattChar);

        StringBuilder s = new StringBuilder();
        for (byte datum : sendDataArr) {
            s.append(String.format("%02X ", datum));
        }

        Log.w(TAG, "write char [ " + uuid + " : " + s + " ] : " + ret);
    }

    /**
     * Unpairs bonded devices through the hidden removeBond() method, ignoring any failure.
     * contains() is case-sensitive and matches substrings, so SCAN_NAME also covers names that
     * begin with it, such as SCAN_NAME_EN and SCAN_NAME_SVR.
     */
    public static void removeBondBleDevice(Activity activity)
    {
        BluetoothManager mBManager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBAdapter = mBManager.getAdapter();
        Set<BluetoothDevice> pairedDevice = mBAdapter.getBondedDevices();

        if (pairedDevice.size() > 0)
        {
            for (BluetoothDevice device : pairedDevice)
            {
                if(device == null || device.getName() == null) continue;

                String deviceName = device.getName();

                if (deviceName.contains(SCAN_NAME) || deviceName.contains(SCAN_NAME_FRANCE) || deviceName.contains(SCAN_NAME_PASS))
                {
                    try {
                        Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                        m.invoke(device, (Object[]) null);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Called from both callbacks and from the reuse path of connect(). It stores the name in upper
     * case, loads its limits and saves it as lastConnDevice; for SCAN_NAME_AU and SCAN_NAME_AUS it
     * also forces the saved unit to SETTING_UNIT_TYPE_BAC.
     */
    private void setScanName(String name)
    {
        // A device that connects with no name known keeps the values of the last one.
        if (name == null)
            return;

        mScanName = name.toUpperCase();
        setScanValue(mScanName);

        Log.i(TAG, "setScanName.scanName=" + mScanName + ", max=" + getTestResultMax() + ", blowTime=" + getBlowTime());
        //Setting save code.
        Preference preference = PreferenceManager.getInstance(BluetoothLeService.this).getSetting();
        // Other names leave the saved unit as it was.
        if (mScanName.equals(SCAN_NAME_AUS) || mScanName.equals(SCAN_NAME_AU)) {
            preference.unit = Consts.SETTING_UNIT_TYPE_BAC;
        }
        preference.lastConnDevice = mScanName;
        PreferenceManager.getInstance(BluetoothLeService.this).saveSetting(preference);
    }

    /**
     * Case-insensitive; a name in none of the three groups leaves the earlier maximum, blow time
     * and wait time in place.
     */
    public void setScanValue(String name)
    {
        if (name.equalsIgnoreCase(SCAN_NAME) || name.equalsIgnoreCase(SCAN_NAME_SVR)) {
            setTestResultMax(0x9c4);
            setBlowTime(5000);
            setWaitTime(0);
        } else if (name.equalsIgnoreCase(SCAN_NAME_EN) || name.equalsIgnoreCase(SCAN_NAME_FRANCE) || name.equalsIgnoreCase(SCAN_NAME_PASS)) {
            setTestResultMax(0x41A);
            setBlowTime(8500);
            setWaitTime(10500);
        } else if (name.equalsIgnoreCase(SCAN_NAME_AUS) || name.equalsIgnoreCase(SCAN_NAME_AU)) {
            setTestResultMax(0xFA0);
            setBlowTime(8500);
            setWaitTime(15000);
        }
    }

    public String getScanName() { return mScanName; }
    public void setTestResultMax(int max) { mTestResultMax = max; }
    public int getTestResultMax() { return mTestResultMax; }
    public int getBlowTime() { return mBlowTime; }
    public int getWaitTime() { return mWaitTime; }
    public void setBlowTime(int time) { mBlowTime = time; }
    public void setWaitTime(int time) { mWaitTime = time; }
    /**
     * True whenever no handle is held, including after disconnect(), scanLeDevice(true) and
     * close().
     */
    public boolean isNullBLEGatt() { return mBluetoothGatt == null; }
}
