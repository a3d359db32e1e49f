package com.pelvotra.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.galvero.pelvotra.PelvoTraLEManager;
import com.galvero.pelvotra.PelvoTraSTDManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * STAND-IN: the part of Android that Robolectric leaves to the caller. The app's services are
 * created and bindable as the system would make them; a started service gets its start command;
 * an activity started for a result is launched, and its result handed back.
 */
public class PhoneHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public PhoneHost() {
        bindable(PelvoTraLEManager.class);
        bindable(PelvoTraSTDManager.class);
    }

    private void bindable(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass).create();
        services.put(serviceClass.getName(), controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
                new ComponentName(app, serviceClass), controller.get().onBind(null));
    }

    /** A phone in use: Bluetooth and location on, the location permission granted, an ANDROID_ID; BLE when ble. */
    public void phoneInUse(boolean ble) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    /** Runs the start command of the service started last, and returns it. */
    public Service startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, 1).get();
    }

    /** Launches the activity the caller started for a result last. */
    @SuppressWarnings("unchecked")
    public ActivityController<Activity> launch(Activity caller) throws ClassNotFoundException {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        Class<Activity> activityClass = (Class<Activity>) Class.forName(started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, started.intent).setup();
    }

    /** Hands the result of a finished activity back to the one that started it. */
    public void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Runs the main looper, in real time, until the condition holds or ten seconds pass. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
