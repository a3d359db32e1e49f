/*
 * Turns touches on named screen regions into a two-byte output state that is sent again and again
 * while any button is held. Subclasses fill buttonBytes and pressedViews for each region name.
 * actTouch shows a region's view and adds its bytes to signalBytes, and actUnTouch hides the view
 * and removes the bytes. Every change restarts one TimerTask on timer, which ORs all pressed byte
 * pairs into one ControlOutputMessage and posts its packet to the given handler as
 * MainActivity.SEND_OUTPUTS, once at once and then every second. Releasing the last button cancels
 * that task and posts a single all-zero message, while the "logo" region only opens the navigation
 * drawer.
 */
package com.pelvotra.smartride.listeners;

import android.app.Activity;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvotra.smartride.MainActivity;
import com.pelvotra.smartride.NavDrawer;
import com.pelvotra.smartride.R;
import com.pelvotra.smartride.utils.XmlParseHelper;
import com.galvero.pelvotra.ControlOutputMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The basic actor for screen regions actions: TouchDown/TouchUp. Periodically sends the
 * combined state of the pressed buttons through the handler.
 */
public class BasicLayoutTouchActor implements LayoutTouchActor {

    /**
     * Used as the timeout of every ControlOutputMessage built here, both the periodic ones and the
     * all-zero one.
     */
    protected final static byte DEFAULT_OUTPUT_TIMEOUT = 100;

    /**
     * The screen regions parsed from xml layout.
     */
    protected Map<String, Region> regions;

    // Region name -> bytes to send while the region is pressed.
    protected HashMap<String, byte[]> buttonBytes;

    // Region name -> view shown while the region is pressed.
    protected HashMap<String, ImageView> pressedViews;

    // Bytes of the currently pressed buttons.
    protected ArrayList<byte[]> signalBytes;

    protected Timer timer;

    protected FrameLayout topLayout;
    protected ImageView background;

    private Handler mHandler;

    private TimerTask sendTask;

    protected Activity activity;

    /**
     * buttonsCount only sets the starting capacity of the maps and the list. The view lookups need
     * R.id.container and R.id.back to already be in the activity's content.
     */
    protected BasicLayoutTouchActor(Activity activity, int layoutRegionXMLResourceId, Handler handler, int buttonsCount) {
        this.activity = activity;
        topLayout = (FrameLayout) activity.findViewById(R.id.container);
        background = (ImageView) topLayout.findViewById(R.id.back);
        mHandler = handler;

        buttonBytes = new HashMap<String, byte[]>(buttonsCount);
        pressedViews = new HashMap<String, ImageView>(buttonsCount);
        signalBytes = new ArrayList<byte[]>(buttonsCount);

        timer = new Timer();

        try {
            // If parsing throws, the error is logged and regions keeps its null value.
            regions = XmlParseHelper.parseXML(activity, layoutRegionXMLResourceId);
        } catch (Exception e) {
            Log.e("SmartLayoutTouchListen", "Can't read layout regions description. ", e);
        }
    }

    @Override
    public void activate() {
    }

    @Override
    public String getRegionName(int x, int y) {
        // Returns the first region, in the map's iteration order, whose shape contains the point.
        // Overlapping regions are settled by that order, and a point inside no region gives null.
        Set<String> keys = regions.keySet();
        for (String s : keys) {
            Region r = regions.get(s);
            if (r.contains(x, y)) {
                return s;
            }
        }
        return null;
    }

    private void actLogoTouch() {
        if (MainActivity.debug) {
            Log.d("BluetoothTouchActor", "Logo touched.");
        }
        NavDrawer.getDrawer().openDrawer();
    }


    /*
     * The timer thread copies this array, so changes to it hold its lock.
     * Make all button relative operations in one thread.
     */
    protected void addSignalCommand(byte[] commands) {
        // Arrays compare by identity, so a button added twice is listed twice and each removal
        // takes out one copy.
        synchronized (signalBytes) {
            signalBytes.add(commands);
        }
        // Restarting instead of waiting for the next tick sends the new combined state at once.
        startSendingCommand();
    }

    protected void removeSignalCommand(byte[] commands) {
        synchronized (signalBytes) {
            signalBytes.remove(commands);
        }
        if (signalBytes.isEmpty()) {
            stopSendingCommand();
        } else {
            startSendingCommand();
        }
    }

    protected void startSendingCommand() {
        if (sendTask != null) {
            sendTask.cancel();
        }

        sendTask = new TimerTask() {
            public void run() {
                if (!signalBytes.isEmpty()) {
                    ArrayList<byte[]> pressedButtons;
                    synchronized (signalBytes) {
                        // Copying under the lock lets the OR loop run while the UI thread keeps
                        // changing the list.
                        pressedButtons = (ArrayList) (signalBytes.clone());
                    }

                    // Each entry needs at least two bytes, and they are ORed position by position.
                    // For example, {0x00,0x80} and {0x01,0x00} give {0x01,0x80}.
                    byte[] buttonsState = new byte[2];
                    for (byte[] button : pressedButtons) {
                        buttonsState[0] |= button[0];
                        buttonsState[1] |= button[1];
                    }
                    ControlOutputMessage message = new ControlOutputMessage();
                    message.SetOutputs(buttonsState[0], buttonsState[1]);
                    message.SetTimeout(DEFAULT_OUTPUT_TIMEOUT);
                    mHandler.obtainMessage(MainActivity.SEND_OUTPUTS, -1, -1, message.GetPacket()).sendToTarget();
                }
            }
        };

        // Runs first with no delay, then every 1000 ms until it is cancelled.
        timer.schedule(sendTask, 0, 1000);
    }

    protected void stopSendingCommand() {
        if (sendTask != null) {
            sendTask.cancel();
        }

        // After the periodic task is cancelled, the all-zero packet is posted once from a
        // background thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Set zero buttons
                ControlOutputMessage message = new ControlOutputMessage((byte) 0x00, (byte) 0x00, DEFAULT_OUTPUT_TIMEOUT);
                mHandler.obtainMessage(MainActivity.SEND_OUTPUTS, -1, -1, message.GetPacket()).sendToTarget();
                return null;
            }
        }.execute();
    }

    @Override
    public void actTouch(String regionName) {
        final byte[] buttons;

        if (regionName != null) {
            if ("logo".equals(regionName)) {
                actLogoTouch();
            } else {
                if (MainActivity.debug) {
                    Log.d("BluetoothAppTouchActor", regionName + " enabled.");
                }
                // regionName must be a key of both pressedViews and buttonBytes.
                pressedViews.get(regionName).setVisibility(View.VISIBLE);
                buttons = buttonBytes.get(regionName);
                addSignalCommand(buttons);
            }
        }

    }

    @Override
    public void actUnTouch(String regionName) {
        if (regionName != null && "logo".equals(regionName)) {
            return;
        }

        byte[] buttons;

        if (regionName != null) {
            if (MainActivity.debug) {
                Log.d("BluetoothAppTouchActor", regionName + " disabled.");
            }
            pressedViews.get(regionName).setVisibility(View.INVISIBLE);
            buttons = buttonBytes.get(regionName);
            removeSignalCommand(buttons);
        }
    }

    @Override
    public void releaseAllPressedButtons() {
        // Visits every registered region, pressed or not. Removing bytes that are not in the list
        // leaves the list unchanged, and a subclass's override of actUnTouch is what gets called.
        for (String regionName : pressedViews.keySet()) {
            actUnTouch(regionName);
        }
    }
}
