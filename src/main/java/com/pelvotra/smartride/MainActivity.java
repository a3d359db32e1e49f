/*
 * Shows a full-screen layout whose touches go through LayoutTouchListener to one of two touch
 * actors, which post SEND_OUTPUTS messages to outputHandler; the handler sends each packet with
 * the generic protocol through whichever Bluetooth service is bound. onCreate picks the BLE or
 * classic service, connect screen, bootloader screen and firmware resource by whether the phone
 * has the BLE feature, then starts and binds that service and opens the connect screen at once.
 * The drawer switches actors or opens the bootloader. Returning from the bootloader opens the
 * connect screen again, and an exit answer from the connect screen closes the activity.
 */
package com.pelvotra.smartride;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;

import com.galvero.pelvotra.Constants;
import com.galvero.pelvotra.PelvoTraBootloaderActivity;
import com.galvero.pelvotra.PelvoTraConnectActivity;
import com.galvero.pelvotra.PelvoTraLEBootloaderActivity;
import com.galvero.pelvotra.PelvoTraLEConnectActivity;
import com.galvero.pelvotra.PelvoTraLEManager;
import com.galvero.pelvotra.PelvoTraSTDManager;
import com.pelvotra.smartride.listeners.GenericLayoutTouchActor;
import com.pelvotra.smartride.listeners.LayoutTouchListener;
import com.pelvotra.smartride.listeners.SmartLayoutTouchActor;

/**
 * The full-screen control: touches on the button regions switch the board's outputs through the
 * Bluetooth service, BLE where the phone has it, else classic.
 */
public class MainActivity extends Activity {
    public static boolean debug = false;

    /**
     * Request codes that onActivityResult uses to tell the connect screen's result from the
     * bootloader's.
     */
    private static final int REQUEST_CONNECT = 1;
    private static final int REQUEST_FIRMWARE = 2;
    public static final int SEND_OUTPUTS = 3; // What BasicLayoutTouchActor sends
    // The frame the rects XML are written in
    private static final float FRAME_WIDTH = 1600;
    private static final float FRAME_HEIGHT = 1000;

    private Class<?> serviceClass;
    private Class<?> connectClass;
    private Class<?> bootloaderClass;
    private int firmware;
    private PelvoTraLEManager leManager;
    private PelvoTraSTDManager stdManager;

    private LayoutTouchListener touchListener;
    private GenericLayoutTouchActor genericActor;
    private SmartLayoutTouchActor smartActor;

    /**
     * message.obj must be the byte[] packet. The LE manager is used when both are set. Until
     * onServiceConnected has run, or after a disconnect, both managers are null and the packet is
     * not sent.
     */
    private final Handler outputHandler = new Handler() {
        public void handleMessage(Message message) {
            if (message.what == SEND_OUTPUTS) {
                byte[] packet = (byte[]) message.obj;
                if (leManager != null) {
                    leManager.sendMessage(Constants.GENERIC_PROTOCOL, packet);
                } else if (stdManager != null) {
                    stdManager.sendMessage(Constants.GENERIC_PROTOCOL, packet);
                }
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder's type shows which service was bound; any binder that is not the LE one
            // is cast to the classic LocalBinder.
            if (binder instanceof PelvoTraLEManager.LocalBinder) {
                leManager = ((PelvoTraLEManager.LocalBinder) binder).getService();
            } else {
                stdManager = ((PelvoTraSTDManager.LocalBinder) binder).getService();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Both are cleared, whichever one was bound, so outputHandler stops sending.
            leManager = null;
            stdManager = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        new NavDrawer(this);

        Resources resources = getResources();
        genericActor = new GenericLayoutTouchActor(this, outputHandler);
        genericActor.setLatchTimes(resources.getInteger(R.integer.latch_time_a), resources.getInteger(R.integer.latch_time_b));
        smartActor = new SmartLayoutTouchActor(this, outputHandler);
        smartActor.setLatchTimes(resources.getInteger(R.integer.latch_time_a), resources.getInteger(R.integer.latch_time_b));

        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Frame units per screen pixel on each axis, for example 1600 / 800 = 2.0 on a screen 800
        // pixels wide.
        touchListener = new LayoutTouchListener(null, FRAME_WIDTH / metrics.widthPixels, FRAME_HEIGHT / metrics.heightPixels);
        touchListener.setActor(genericActor);
        findViewById(R.id.container).setOnTouchListener(touchListener);

        // Every class and resource used later in this activity (start, bind, connect, bootloader,
        // stop) is fixed here by this one feature check.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            serviceClass = PelvoTraLEManager.class;
            connectClass = PelvoTraLEConnectActivity.class;
            bootloaderClass = PelvoTraLEBootloaderActivity.class;
            firmware = R.raw.firmware_le;
        } else {
            serviceClass = PelvoTraSTDManager.class;
            connectClass = PelvoTraConnectActivity.class;
            bootloaderClass = PelvoTraBootloaderActivity.class;
            firmware = R.raw.firmware_std;
        }
        // The same intent starts the service and binds to it; the classic manager reads the name
        // from the "devicename" extra in onStartCommand.
        Intent intent = new Intent(this, serviceClass);
        intent.putExtra("devicename", getString(R.string.device_name));
        startService(intent);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
        // The connect screen opens right away, possibly before the binding has completed.
        connect();
    }

    private void connect() {
        startActivityForResult(new Intent(this, connectClass), REQUEST_CONNECT);
    }

    // Runs the action of the navigation drawer's item
    void onDrawerItem(int position) {
        // Position 0 picks the generic actor, 1 the smart actor, 2 opens the bootloader with the
        // firmware raw resource id; any other position does nothing.
        switch (position) {
            case 0:
                touchListener.setActor(genericActor);
                break;
            case 1:
                touchListener.setActor(smartActor);
                break;
            case 2:
                Intent intent = new Intent(this, bootloaderClass);
                intent.putExtra(PelvoTraBootloaderActivity.HEX_EXTRA, firmware);
                startActivityForResult(intent, REQUEST_FIRMWARE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CONNECT) {
            // Both connect screens answer under the same key with the same values
            if ((data != null) && (data.getIntExtra(PelvoTraConnectActivity.RESPONSE, -1) == PelvoTraConnectActivity.RESPONSE_EXIT)) {
                finish();
            }
        } else if (requestCode == REQUEST_FIRMWARE) {
            // Whatever the bootloader returned, the connect screen is opened again.
            connect();
        }
    }

    @Override
    protected void onDestroy() {
        // The service was also started with startService, so unbinding alone does not end it;
        // stopService uses the class chosen in onCreate.
        unbindService(mConnection);
        stopService(new Intent(this, serviceClass));
        super.onDestroy();
    }
}
