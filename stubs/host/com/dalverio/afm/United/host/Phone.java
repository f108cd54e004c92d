/*
 * Stand-in for the phone under the app: sets Robolectric up as a phone with Bluetooth LE (the
 * feature on, the adapter on), a front camera and a GPS fix, launches the launcher activity the
 * manifest names, grants the network permissions at install, answers permission requests as a
 * user who grants them, brings screens up and down as the system does, and runs the main looper's
 * clock.
 */
package com.dalverio.afm.United.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.util.Size;
import android.widget.LinearLayout;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.FileProvider;

import com.dalverio.afm.United.activity.InitialSettingActivity;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.afm.United.service.BluetoothLeService;
import com.dalverio.alcofindUnited.R;
import com.facebook.Session;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

public class Phone {
    public final Application app;
    private final List<ActivityController<Activity>> stack = new ArrayList<>();
    private final Set<ActivityController<Activity>> stopped = new HashSet<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final Map<Activity, Intent> requests = new HashMap<>();

    public Phone() {
        app = RuntimeEnvironment.getApplication();
        // a new process: no singleton from an earlier run
        ReflectionHelpers.setStaticField(PreferenceManager.class, "st_preference", null);
        ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
        ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // the network permissions the manifest asks for, granted at install
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);

        // a front camera, as CameraX's camera2 implementation reads it
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics front = shadowOf(camera);
        front.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        front.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        front.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        front.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        front.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1280, 960));
        // the map takes the HAL's formats: BLOB (JPEG), IMPLEMENTATION_DEFINED (PRIVATE), YUV
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[] {0x21, 0x22, ImageFormat.YUV_420_888}) {
            streams.addOutputSize(format, new Size(1280, 960)).addOutputSize(format, new Size(640, 480))
                    .addOutputSize(format, new Size(320, 240));
        }
        front.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", camera);
        // CameraX takes its pictures through the stand-in camera, set up afresh as in a new process
        ProcessCameraProvider.shutdown();
        ProcessCameraProvider.configureInstance(FrontCamera.config());

        // location on, with a GPS fix
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.9780);
        fix.setTime(System.currentTimeMillis());
        shadowOf(location).simulateLocation(fix);

        // any sound the app plays lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        // bindService hands the binder of the service the system created
        ServiceController<BluetoothLeService> service = Robolectric.buildService(BluetoothLeService.class).create();
        IBinder binder = service.get().onBind(new Intent(app, BluetoothLeService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), binder);
    }

    /** Launches the app and goes on to the home screen, through the first-run setting if due. */
    public Activity home() {
        Activity splash = launch();
        advance(2000);
        grantPermissions(splash);
        Activity next = follow(splash);
        if (next instanceof InitialSettingActivity) {
            next.findViewById(R.id.btn_initial_setting_language).performClick();
            ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.layout_alert_item)).getChildAt(0).performClick();
            next.findViewById(R.id.btn_initial_setting_ok).performClick();
            next = follow(next);
        }
        advance(1000);
        return next;
    }

    /** Starts the activity that the launcher intent resolves to, as the home screen does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    public Activity start(Intent intent) {
        return start(intent, null);
    }

    private Activity start(Intent intent, Activity caller) {
        ActivityController<Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        if (caller != null) {
            // started for a result: the activity knows who asked
            shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
            shadowOf(controller.get()).setCallingPackage(caller.getPackageName());
        }
        stack.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    /**
     * Brings up the activity that activity last started, as the system does: the starter pauses
     * and stops, finished activities are destroyed, and a singleTask activity already in the stack
     * gets the intent and comes back to the front instead of a new instance. When activity started
     * none of the app's own, it is what is on top after finished ones are gone, or null when none
     * is left.
     */
    public Activity follow(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            destroyFinished();
            if (stack.isEmpty()) return null;
            ActivityController<Activity> top = stack.get(stack.size() - 1);
            if (stopped.remove(top)) {
                top.restart().resume();
                idle();
            }
            return top.get();
        }
        for (ActivityController<Activity> controller : stack) {
            if (controller.get() == activity && stopped.add(controller)) {
                controller.pause().stop();
            }
        }
        ShadowActivity.IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
        if (forResult != null && forResult.intent.filterEquals(next)) {
            shadowOf(activity).getNextStartedActivityForResult();
        } else {
            forResult = null;
        }
        ActivityController<Activity> existing = null;
        if (launchMode(next) == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (ActivityController<Activity> controller : stack) {
                if (controller.get().getClass().getName().equals(next.getComponent().getClassName())) {
                    existing = controller;
                } else if (existing != null) {
                    controller.get().finish();
                }
            }
        }
        destroyFinished();
        if (existing == null) {
            Activity started = start(next, forResult == null ? null : activity);
            if (forResult != null) {
                callers.put(started, activity);
                requests.put(started, forResult.intent);
            }
            return started;
        }
        stopped.remove(existing);
        existing.newIntent(next).restart().resume();
        idle();
        return existing.get();
    }

    /** The activity in front. */
    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void destroyFinished() {
        for (ActivityController<Activity> controller : new ArrayList<>(stack)) {
            Activity finished = controller.get();
            if (finished.isFinishing()) {
                if (stopped.add(controller)) {
                    controller.pause().stop();
                }
                controller.destroy();
                stack.remove(controller);
                // a result goes back to the activity that asked for it
                Activity caller = callers.remove(finished);
                if (caller != null) {
                    shadowOf(caller).receiveResult(requests.remove(finished), shadowOf(finished).getResultCode(),
                            shadowOf(finished).getResultIntent());
                }
            }
        }
        idle();
    }

    private int launchMode(Intent intent) {
        try {
            return app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the activity's pending permission request as a user who grants all. */
    public void grantPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        // the system's permission dialog is done with
        Intent dialog = shadowOf(activity).peekNextStartedActivity();
        if (dialog != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.getAction())) {
            shadowOf(activity).getNextStartedActivity();
        }
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** Runs the main looper while other threads (network, uploads) work, until condition holds. */
    public boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
        return condition.getAsBoolean();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @SuppressWarnings("unchecked")
    private Class<Activity> activityClass(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
