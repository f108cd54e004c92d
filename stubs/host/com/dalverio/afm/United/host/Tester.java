/*
 * Stand-in for the breath tester (a device), answering over Robolectric's Bluetooth shadows. It
 * advertises under its name to the phone's LE scans, serves service ffe0 with da01 (status frames),
 * da04 (stored single tests), da20 (commands) and, when it speaks the 9-byte protocol, da99. It
 * takes the command frames written to da20, moves through its own states (ready, warm-up, wait
 * for blow, blowing, analysing, result, error) and sends each state as a da01 frame. The alcohol
 * value of a breath is what the run hands to blow().
 */
package com.dalverio.afm.United.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class Tester {
    public static final int READY = 0x01, WARM_UP = 0x05, WAIT_FOR_BLOW = 0x06, BLOWING = 0x07,
            ANALYSING = 0x08, RESULT = 0x09, BUTTON = 0x0A, ERROR = 0x81;
    private static final int SINGLE_TESTS_PER_PAGE = 9;

    public final String name;
    public final String address;
    public final boolean extendedProtocol;
    /** Battery bars, 0 to 3. */
    public int battery = 3;
    public int testCount = 12;
    public Calendar lastCalibration = Calendar.getInstance();
    public String serial = "AF-0001";
    /** Raw readings of tests made on the tester alone, not yet read by the phone. */
    public final List<Integer> singleTests = new ArrayList<>();
    /** Tenths of a second. */
    public int warmUpTime = 20;
    public int blowFrames = 4;
    /** Every frame the phone wrote to da20 or da04. */
    public final List<byte[]> received = new ArrayList<>();

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service;
    private final Characteristic status;
    private final Characteristic singles;
    private BluetoothGatt gatt;
    private int state = READY;
    private int density = 0;
    private int error = 0;

    public Tester(Context context, String name, String address, boolean extendedProtocol) {
        this.name = name;
        this.address = address;
        this.extendedProtocol = extendedProtocol;
        lastCalibration.add(Calendar.MONTH, -2);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);

        service = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        status = characteristic("da01", true);
        singles = characteristic("da04", true);
        characteristic("da20", false);
        if (extendedProtocol) {
            characteristic("da99", true);
        }
    }

    /** Answers every LE scan the phone is running, as an advertisement does. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    /** The user blows: while the tester waits for a breath, it measures alcoholValue. */
    public void blow(int alcoholValue) {
        if (state != WAIT_FOR_BLOW) return;
        density = alcoholValue;
        for (int i = 0; i < blowFrames; i++) {
            handler.postDelayed(() -> send(BLOWING), 500L * i);
        }
        handler.postDelayed(() -> send(ANALYSING), 500L * blowFrames);
        handler.postDelayed(() -> {
            testCount++;
            send(RESULT);
        }, 500L * blowFrames + 1500);
    }

    /** The tester reports an error code (battery 1, calibration 2, warm-up 5, ...). */
    public void fail(int errorCode) {
        error = errorCode;
        send(ERROR);
    }

    /** The tester's own button, which asks the phone for a (re)test. */
    public void pressButton() {
        send(BUTTON);
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowOf(gatt).addDiscoverableService(service);
        state = READY;
        singles.answer(singlePage(0));
        status.answer(frame());
        handler.post(() -> shadowOf(newGatt).notifyConnection(address));
    }

    private void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        received.add(value.clone());
        if (characteristic == singles) {
            handler.post(() -> notify(singles, singlePage(value[1] & 0xFF)));
            return;
        }
        switch (value[0] & 0xFF) {
            case 0x01:
                state = READY;
                send(READY);
                break;
            case 0x05:
                error = 0;
                send(WARM_UP);
                handler.postDelayed(() -> send(WAIT_FOR_BLOW), warmUpTime * 100L);
                break;
            case 0x09:
                state = READY;
                break;
        }
    }

    private void send(int newState) {
        state = newState;
        notify(status, frame());
    }

    private void notify(Characteristic characteristic, byte[] value) {
        if (gatt == null || !shadowOf(gatt).isConnected()) return;
        characteristic.answer(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /** da01: state, battery, count, last calibration, waiting time, camera, density, error. */
    private byte[] frame() {
        byte[] f = new byte[extendedProtocol ? 20 : 16];
        f[0] = (byte) state;
        f[1] = (byte) (battery + 1);
        f[2] = (byte) (testCount >> 8);
        f[3] = (byte) testCount;
        int year = lastCalibration.get(Calendar.YEAR);
        f[4] = (byte) (year >> 8);
        f[5] = (byte) year;
        f[6] = (byte) (lastCalibration.get(Calendar.MONTH) + 1);
        f[7] = (byte) lastCalibration.get(Calendar.DAY_OF_MONTH);
        f[8] = (byte) lastCalibration.get(Calendar.HOUR_OF_DAY);
        f[9] = (byte) lastCalibration.get(Calendar.MINUTE);
        int waiting = state == WARM_UP ? warmUpTime : 0;
        f[10] = (byte) (waiting >> 8);
        f[11] = (byte) waiting;
        f[13] = (byte) (density >> 8);
        f[14] = (byte) density;
        f[15] = (byte) error;
        if (extendedProtocol) {
            f[16] = 0x01; // µg/L denominator 2.1
            int dDay = calibrationDday();
            f[18] = (byte) (((Math.abs(dDay) >> 8) & 0x7F) | (dDay < 0 ? 0x80 : 0));
            f[19] = (byte) Math.abs(dDay);
        }
        return f;
    }

    /** Days past the yearly calibration: negative while it is not yet due. */
    private int calibrationDday() {
        Calendar due = (Calendar) lastCalibration.clone();
        due.add(Calendar.YEAR, 1);
        long day = 24L * 60 * 60 * 1000;
        return (int) (System.currentTimeMillis() / day - due.getTimeInMillis() / day);
    }

    /** da04: in the 9-byte protocol all tests and the serial number in one page, else pages. */
    private byte[] singlePage(int offset) {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        int end = extendedProtocol ? singleTests.size() : Math.min(singleTests.size(), offset + SINGLE_TESTS_PER_PAGE);
        if (extendedProtocol) {
            page.write(singleTests.size());
            page.write(singleTests.size() >> 8);
        } else {
            page.write(singleTests.size());
            page.write(offset);
        }
        for (int i = offset; i < end; i++) {
            page.write(singleTests.get(i) >> 8);
            page.write(singleTests.get(i));
        }
        if (extendedProtocol) {
            page.writeBytes(serial.getBytes(StandardCharsets.UTF_8));
        }
        return page.toByteArray();
    }

    private Characteristic characteristic(String id, boolean notifying) {
        int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | (notifying ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
        Characteristic characteristic = new Characteristic(uuid(id), properties);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private static UUID uuid(String id) {
        return UUID.fromString(String.format("0000%s-0000-1000-8000-00805f9b34fb", id));
    }

    /** A characteristic that hands what the phone writes to the tester. */
    private class Characteristic extends BluetoothGattCharacteristic {
        private boolean answering;

        Characteristic(UUID uuid, int properties) {
            super(uuid, properties, PERMISSION_READ | PERMISSION_WRITE);
        }

        void answer(byte[] value) {
            answering = true;
            setValue(value);
            answering = false;
        }

        @Override
        public boolean setValue(byte[] value) {
            boolean set = super.setValue(value);
            if (!answering && gatt != null) {
                handler.post(() -> onWrite(this, value));
            }
            return set;
        }
    }
}
