package com.galvero.pelvotra;

import static com.pelvotra.standin.PhoneHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvotra.smartride.R;
import com.pelvotra.standin.PelvoTraBoard;
import com.pelvotra.standin.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PelvoTraConnectActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private PhoneHost host;
    private PelvoTraBoard board;
    private PelvoTraSTDManager manager;
    private PelvoTraConnectActivity screen;

    @Before
    public void setUp() throws IOException {
        host = new PhoneHost();
        host.phoneInUse(false);
        board = new PelvoTraBoard("PelvoTra");
        board.serve();
    }

    /**
     * Starts the service with the device name, keeps the instance from the host, builds the screen
     * and idles the main looper so the work queued during setup has run.
     */
    private void start() {
        app.startService(new Intent(app, PelvoTraSTDManager.class).putExtra("devicename", "PelvoTra"));
        manager = (PelvoTraSTDManager) host.startService();
        screen = Robolectric.buildActivity(PelvoTraConnectActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean connected() {
        // True only if the screen finishes within the wait and its result carries
        // RESPONSE_CONNECTED.
        return idleUntil(() -> screen.isFinishing())
                && (shadowOf(screen).getResultIntent().getIntExtra(PelvoTraConnectActivity.RESPONSE, -1) == PelvoTraConnectActivity.RESPONSE_CONNECTED);
    }

    private void assertDialog(int message) {
        // Waits for the expected message first, so a dialog shown after some delay still passes;
        // String.valueOf turns a missing message into text instead of throwing.
        idleUntil(() -> app.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(app.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unpairedBoardIsFoundBondedAndConnected() {
        start();
        // The board is not bonded in this test, so the screen has started a discovery.
        assertTrue(adapter.isDiscovering());
        board.discover(screen);
        assertEquals(BluetoothDevice.BOND_BONDED, board.device.getBondState());
        assertTrue(connected());
        assertEquals(PelvoTraSTDManager.ConnectionState.CONNECTED, manager.getConnectionState());
    }

    @Test
    public void bondChangeBeforeTheServiceConnectsIsLeftAlone() {
        // The service has not connected yet
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, PelvoTraSTDManager.class));
        Robolectric.buildActivity(PelvoTraConnectActivity.class).setup();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // The test passes if handling the broadcast throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothOffIsEnabledOnRequest() {
        shadowOf(adapter).setEnabled(false);
        // With the board already bonded, only the disabled adapter stands between start and a
        // connection.
        shadowOf(board.device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(board.device));
        start();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(adapter).setEnabled(true);
        // Feeds the enable request's OK result back to the screen, as the system would after the
        // user agrees.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(connected());
    }

    @Test
    public void boardNotFoundShowsDialog() {
        // With another name, discovery finds no device called "PelvoTra".
        shadowOf(board.device).setName("Other");
        start();
        board.discover(screen);
        assertDialog(R.string.device_not_found);
    }

    @Test
    public void failedConnectionShowsDialog() throws IOException {
        board.device.createRfcommSocketToServiceRecord(null).close(); // the board does not answer
        start();
        board.discover(screen);
        assertDialog(R.string.unable_to_connect);
    }

    @Test
    public void lostLinkIsConnectedAgain() throws Exception {
        start();
        board.discover(screen);
        assertTrue(connected());
        List<Object> states = new ArrayList<>();
        // Registering sends the current state at once, so the first entry is CONNECTED; then come
        // CONNECTION_LOST, posted when the read loop ends, and CONNECTED from the next successful
        // connect.
        manager.registerStateChangeHandler(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                states.add(message.obj);
            }
        });
        board.dropLink();
        board.serve();
        assertTrue(idleUntil(() -> states.size() == 3));
        assertEquals(Arrays.asList(PelvoTraSTDManager.ConnectionState.CONNECTED, PelvoTraSTDManager.ConnectionState.CONNECTION_LOST,
                PelvoTraSTDManager.ConnectionState.CONNECTED), states);
    }
}
