/*
 * Exercises the main screen end to end: starting on a BLE or a classic phone, running the connect
 * screen it launches, and checking the outputs its touch controls send to a PelvoTraBoard. A
 * PhoneHost launches whatever activity main started and returns that activity's result to main,
 * which is how the connect and bootloader screens are driven. Touches are given in the 1600 by
 * 1000 frame of the layout and scaled to the display. The board's recorded protocol 4 frames show
 * which outputs are on. Drawer items 1 and 2 choose the Smart layout and start a firmware update.
 */
package com.pelvotra.smartride;

import static com.pelvotra.standin.PhoneHost.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galvero.pelvotra.PelvoTraBootloaderActivity;
import com.galvero.pelvotra.PelvoTraLEManager;
import com.galvero.pelvotra.PelvoTraSTDManager;
import com.pelvotra.standin.PelvoTraBoard;
import com.pelvotra.standin.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private PhoneHost host;
    private MainActivity main;
    private PelvoTraBoard board;
    private PelvoTraLEManager manager;

    @Before
    public void setUp() {
        host = new PhoneHost();
    }

    // Starts the app on a BLE phone and runs its connect screen with a board that accepts or refuses it
    private ActivityController<Activity> startBle(boolean accepts) throws Exception {
        host.phoneInUse(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The board takes its name from the app's device_name string, the same string the app uses
        // for the device.
        board = new PelvoTraBoard(main.getString(R.string.device_name));
        board.accepts = accepts;
        // The service is taken from the host after main has started it and before the connect
        // screen runs.
        manager = (PelvoTraLEManager) host.startService();
        // Launches the activity main asked for, which these tests expect to be the connect screen.
        ActivityController<Activity> connect = host.launch(main);
        // The board is advertised only once the connect screen is running.
        board.advertise();
        return connect;
    }

    private void connectBle() throws Exception {
        ActivityController<Activity> connect = startBle(true);
        assertTrue(idleUntil(() -> connect.get().isFinishing()));
        // Handing the finished screen's result back to main lets main go on as after a real
        // connect.
        host.returnResult(main, connect.get());
    }

    // A touch at a point of the 1600 x 1000 frame of the rects XML
    private void touch(int action, float x, float y) {
        DisplayMetrics metrics = main.getResources().getDisplayMetrics();
        main.findViewById(R.id.container).dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                x * metrics.widthPixels / 1600, y * metrics.heightPixels / 1000, 0));
        // Idling runs the work the touch posted before the test checks views or frames.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Outputs 0-7 and 8-15 of the last output message the board got
    private byte[] lastOutputs() {
        // Searches from the newest frame back, so it returns the outputs last sent, or null when
        // no protocol 4 frame was ever sent.
        for (int i = board.frames.size() - 1; i >= 0; i--) {
            byte[] frame = board.frames.get(i);
            if (frame[3] == 4) {
                // Frame indexes 4 to 8 are data bytes 0 to 4. Data bytes 0, 1 and 4 must be 1, 1
                // and 100 in the frame checked, and bytes 2 and 3 carry the outputs.
                assertEquals(1, frame[4]);
                assertEquals(1, frame[5]);
                assertEquals(100, frame[8]);
                return new byte[]{frame[6], frame[7]};
            }
        }
        return null;
    }

    private boolean outputsBecome(int outputs0_7, int outputs8_15) {
        // Polls until the newest output frame holds both bytes; a null result never matches, since
        // Arrays.equals of an array and null is false.
        return idleUntil(() -> Arrays.equals(new byte[]{(byte) outputs0_7, (byte) outputs8_15}, lastOutputs()));
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startOnBleShowsControlsAndConnects() throws Exception {
        connectBle();
        assertEquals("PelvoTra", manager.getDeviceName());
        assertEquals(PelvoTraLEManager.ConnectionState.CONNECTED, manager.getConnectionState());
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.container).isShown());
    }

    // Starts the app on a phone without BLE and runs its connect screen to the bonded board
    private PelvoTraSTDManager connectClassic() throws Exception {
        host.phoneInUse(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        board = new PelvoTraBoard(main.getString(R.string.device_name));
        // As on the BLE path, the board is set up before the service starts, but here it is bonded
        // on the device and in the adapter instead of advertising.
        shadowOf(board.device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(board.device));
        // The board serves before the connect screen runs, so it can answer the connection.
        board.serve();
        PelvoTraSTDManager std = (PelvoTraSTDManager) host.startService();
        ActivityController<Activity> connect = host.launch(main);
        assertTrue(idleUntil(() -> connect.get().isFinishing()));
        host.returnResult(main, connect.get());
        return std;
    }

    @Test
    public void startOnClassicConnectsToBondedBoard() throws Exception {
        PelvoTraSTDManager std = connectClassic();
        assertEquals(PelvoTraSTDManager.ConnectionState.CONNECTED, std.getConnectionState());
        assertFalse(main.isFinishing());

        touch(MotionEvent.ACTION_DOWN, 600, 300); // top right up
        // Top right up sets 0x08 in outputs 8 to 15 and nothing in outputs 0 to 7, the same over
        // the classic link as over BLE.
        assertTrue(outputsBecome(0x00, 0x08));
    }

    @Test
    public void classicFirmwareUpdateRunsItsBootloaderThenConnectsAgain() throws Exception {
        connectClassic();
        board.firmware = new byte[]{1, 2, 0}; // as the app's file: no upgrade
        // Item 2, called directly, must start the classic bootloader with the std hex file.
        main.onDrawerItem(2);
        ActivityController<Activity> bootloader = host.launch(main);
        assertEquals(PelvoTraBootloaderActivity.class, bootloader.get().getClass());
        assertEquals(R.raw.firmware_std, bootloader.get().getIntent().getIntExtra(PelvoTraBootloaderActivity.HEX_EXTRA, 0));
        assertTrue(idleUntil(() -> bootloader.get().isFinishing()));
        // Returning the bootloader's result makes main launch the connect screen again.
        host.returnResult(main, bootloader.get());
        ActivityController<Activity> connect = host.launch(main);
        assertTrue(idleUntil(() -> connect.get().isFinishing()));
    }

    // The connect screen's answer to a refusing board: continue, exit
    private void answerRefusal(int button) throws Exception {
        ActivityController<Activity> connect = startBle(false);
        // Six seconds of looper time let the refused attempt complete before the state and dialog
        // are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(idleUntil(() -> manager.getConnectionState() == PelvoTraLEManager.ConnectionState.CONNECTION_REFUSED));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Either button finishes the connect screen; the callers check how main reacts.
        assertTrue(connect.get().isFinishing());
        host.returnResult(main, connect.get());
    }

    @Test
    public void exitFromConnectScreenEndsApp() throws Exception {
        answerRefusal(DialogInterface.BUTTON_NEGATIVE);
        // On exit, main finishes along with the connect screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void continueWithoutBluetoothKeepsControlsUnlinked() throws Exception {
        answerRefusal(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(main.isFinishing());
        touch(MotionEvent.ACTION_DOWN, 600, 300);
        // The control still lights without a link.
        assertTrue(shown(R.id.tru_tu));
        // The sleep and idle give any send time to happen; none may, so no output frame exists.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, lastOutputs());
    }

    @Test
    public void heldButtonSendsItsOutputsAndReleaseSendsZero() throws Exception {
        connectBle();
        touch(MotionEvent.ACTION_DOWN, 600, 300); // top right up
        assertTrue(shown(R.id.tru_tu));
        // While held, the button sets 0x08 in outputs 8 to 15.
        assertTrue(outputsBecome(0x00, 0x08));
        int sent = board.frames.size();
        assertTrue(idleUntil(() -> board.frames.size() > sent)); // sent again a second later
        // The repeated frame carries the same outputs as the first.
        assertArrayEquals(new byte[]{0x00, 0x08}, lastOutputs());

        // Release hides the control and sends all outputs off.
        touch(MotionEvent.ACTION_UP, 600, 300);
        assertFalse(shown(R.id.tru_tu));
        assertTrue(outputsBecome(0x00, 0x00));
    }

    @Test
    public void twoFingersSendTheirOrAndSlidingMovesThePress() throws Exception {
        connectBle();
        DisplayMetrics metrics = main.getResources().getDisplayMetrics();
        float sx = metrics.widthPixels / 1600f;
        float sy = metrics.heightPixels / 1000f;
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 200 * sx; // top left up
        coords[0].y = 300 * sy;
        coords[1].x = 1400 * sx; // bottom right down
        coords[1].y = 600 * sy;
        View container = main.findViewById(R.id.container);
        // The first finger goes down through touch(); the event below adds the second.
        touch(MotionEvent.ACTION_DOWN, 200, 300);
        // ACTION_POINTER_2_DOWN marks the pointer at index 1 going down, and the event carries
        // both pointers' coordinates.
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_2_DOWN, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        assertTrue(shown(R.id.tlu_b3));
        assertTrue(shown(R.id.g_brd));
        // 0x81 in outputs 8 to 15 is the OR of what the two pressed buttons send.
        assertTrue(outputsBecome(0x00, 0x81));

        coords[1].x = 1000 * sx; // slides to bottom left down
        // Moving the second pointer onto another button releases the one it left and presses the
        // new one.
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        assertFalse(shown(R.id.g_brd));
        assertTrue(shown(R.id.bld_bd));
        // Only the second finger's part of the OR changes, taking outputs 8 to 15 from 0x81 to
        // 0x90.
        assertTrue(outputsBecome(0x00, 0x90));
    }

    @Test
    public void latchStaysPressedForItsTimeAndASecondTouchReleasesIt() throws Exception {
        connectBle();
        touch(MotionEvent.ACTION_DOWN, 1000, 100); // latch A
        // Down then up on latch A; unlike a held button, it stays pressed after the release.
        touch(MotionEvent.ACTION_UP, 1000, 100);
        assertTrue(shown(R.id.latchA));
        // Latch A sets 0x01 in outputs 0 to 7.
        assertTrue(outputsBecome(0x01, 0x00));
        long released = System.currentTimeMillis();
        // The wait runs in real time until the latch clears itself once its time is over.
        assertTrue(idleUntil(() -> !shown(R.id.latchA)));
        assertTrue(System.currentTimeMillis() - released > 2000); // latch time A is 3 s
        assertTrue(outputsBecome(0x00, 0x00));

        touch(MotionEvent.ACTION_DOWN, 1400, 100); // latch B
        touch(MotionEvent.ACTION_UP, 1400, 100);
        // A second touch on a latch that is still on releases it when lifted, not when pressed.
        touch(MotionEvent.ACTION_DOWN, 1400, 100);
        assertTrue(shown(R.id.latchB));
        touch(MotionEvent.ACTION_UP, 1400, 100);
        assertFalse(shown(R.id.latchB));
    }

    @Test
    public void drawerChoosesTheSmartLayout() throws Exception {
        connectBle();
        ListView items = main.findViewById(R.id.drawer_list);
        // Position 1 selects the Smart layout, where the point touched below is button B1 and not
        // g_bru.
        items.performItemClick(null, 1, 1);
        touch(MotionEvent.ACTION_DOWN, 1400, 300); // B1 in the Smart layout
        assertTrue(shown(R.id.b1));
        assertFalse(shown(R.id.g_bru));
        // B1 sends 0x01 in outputs 8 to 15.
        assertTrue(outputsBecome(0x00, 0x01));
    }

    @Test
    public void logoOpensTheDrawer() throws Exception {
        connectBle();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // A touch at 100,100 hits the logo, which opens the drawer.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Thirty 16 ms steps, 480 ms in all, each followed by computeScroll, run the drawer's
        // slide to its end.
        for (int frame = 0; frame < 30; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void firmwareUpdateRunsTheBootloaderThenConnectsAgain() throws Exception {
        connectBle();
        board.firmware = new byte[]{1, 2, 0}; // as the app's file: no upgrade
        ListView items = main.findViewById(R.id.drawer_list);
        // Position 2 starts the firmware update.
        items.performItemClick(null, 2, 2);
        ActivityController<Activity> bootloader = host.launch(main);
        assertEquals(R.raw.firmware_le, bootloader.get().getIntent().getIntExtra(PelvoTraBootloaderActivity.HEX_EXTRA, 0));
        assertTrue(idleUntil(() -> bootloader.get().isFinishing()));
        // Destroying the bootloader screen must leave the manager DISCONNECTED, so the following
        // connect screen makes a new link.
        bootloader.pause().stop().destroy();
        assertEquals(PelvoTraLEManager.ConnectionState.DISCONNECTED, manager.getConnectionState());
        host.returnResult(main, bootloader.get());

        // Main answers the bootloader's result by launching the connect screen again, which must
        // reach CONNECTED once more.
        ActivityController<Activity> connect = host.launch(main);
        assertTrue(idleUntil(() -> connect.get().isFinishing()));
        assertEquals(PelvoTraLEManager.ConnectionState.CONNECTED, manager.getConnectionState());
    }
}
