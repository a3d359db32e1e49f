/*
 * Tests the classic Bluetooth manager on a phone set up without BLE, with a PelvoTraBoard bonded
 * to the adapter before the service starts. One main-looper handler collects the obj of every
 * message it gets, either a PelvoTraMessage from a receiver or a ConnectionState from the state
 * handler, so each test registers only the source it checks. connect() asks the manager to connect
 * and waits for CONNECTED. Tests that need answers from the board call serve first.
 */
package com.galvero.pelvotra;

import static com.pelvotra.standin.PhoneHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.galvero.pelvotra.PelvoTraLEManagerTest.packet;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvotra.standin.PelvoTraBoard;
import com.pelvotra.standin.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PelvoTraSTDManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private PelvoTraBoard board;
    private PelvoTraSTDManager manager;
    private final List<Object> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            messages.add(message.obj);
        }
    };

    // A manager started for the bonded board
    @Before
    public void start() {
        PhoneHost host = new PhoneHost();
        host.phoneInUse(false);
        board = new PelvoTraBoard("PelvoTra");
        // The board is bonded both on the device and in the adapter's bonded set, and both happen
        // before the service starts.
        shadowOf(board.device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(board.device));
        app.startService(new Intent(app, PelvoTraSTDManager.class).putExtra("devicename", "PelvoTra"));
        manager = (PelvoTraSTDManager) host.startService();
    }

    private void connect() {
        manager.connectToDevice();
        assertTrue(idleUntil(() -> manager.getConnectionState() == PelvoTraSTDManager.ConnectionState.CONNECTED));
    }

    @Test
    public void framesAreJoinedAcrossReadsSeparatedWithinOneAndBadChecksumsDropped() throws Exception {
        // The feeder is taken before connecting, and the bytes written to it are what the test
        // expects the manager to read.
        OutputStream toApp = shadowOf(board.device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        connect();
        manager.registerMessageReceiver(new PelvoTraMessageReceiver(handler, 4));
        byte[] first = packet(1, 4, (byte) 7, (byte) 8);
        toApp.write(Arrays.copyOf(first, 3));
        toApp.flush();
        // The pause makes the first three bytes a read of their own, which splits the frame across
        // reads.
        Thread.sleep(100);
        // The rest of the first frame and the bad, second and third frames all go out in the one
        // flush below, so several frames can arrive in a single read.
        toApp.write(Arrays.copyOfRange(first, 3, first.length));
        byte[] bad = packet(2, 4, (byte) 1);
        bad[bad.length - 1]++;
        byte[] two = packet(3, 4, (byte) 9);
        byte[] three = packet(4, 4);
        toApp.write(bad);
        toApp.write(two);
        toApp.write(three);
        toApp.flush();
        // The three messages are the joined frame, the frame carrying 9, and the empty frame with
        // index 4; the bad frame is dropped.
        assertTrue(idleUntil(() -> messages.size() == 3));
        assertEquals(8, ((PelvoTraMessage) messages.get(0)).data[1]);
        assertEquals(9, ((PelvoTraMessage) messages.get(1)).data[0]);
        assertEquals(4, ((PelvoTraMessage) messages.get(2)).message_index);
    }

    @Test
    public void unansweredMessageIsSentAgainThreeTimesAndAResponseStopsIt() throws Exception {
        board.serve();
        connect();
        manager.registerMessageReceiver(new PelvoTraMessageReceiver(handler, 3));
        // The board sends nothing back for protocol 5, so only the 100 ms timeout ends each try.
        manager.sendMessage((byte) 5, new byte[]{1}, 100); // not answered
        manager.sendMessage((byte) 3, new byte[]{0}, 100); // version request: a response, then the version
        // The single message is the version, reaching the protocol 3 receiver.
        assertTrue(idleUntil(() -> messages.size() == 1));
        // A second of looper time plus 200 ms of real time leave room for every resend. Protocol 5
        // must go out four times, the first send plus three, while the answered version request
        // goes out once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(200);
        assertEquals(4, board.frames.stream().filter(frame -> frame[3] == 5).count());
        assertEquals(1, board.frames.stream().filter(frame -> frame[3] == 3).count());
    }

    @Test
    public void isPairedPublishesOnlyAChangedState() {
        manager.registerStateChangeHandler(handler);
        // The first call finds the bonded board and publishes NOT_CONNECTED.
        manager.isPaired();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        // Clearing both the bonded set and the manager's device leaves nothing paired.
        manager.setBluetoothDevice(null);
        manager.isPaired();
        // Repeating the call in the same state publishes nothing, so the list ends with a single
        // DEVICE_NOT_PAIRED.
        manager.isPaired();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(PelvoTraSTDManager.ConnectionState.NOT_CONNECTED, PelvoTraSTDManager.ConnectionState.DEVICE_NOT_PAIRED), messages);
    }

    @Test
    public void failedConnectAndBrokenSocketArePublished() throws Exception {
        // The device's RFCOMM socket is closed ahead of the manager, so its connect attempt fails.
        board.device.createRfcommSocketToServiceRecord(null).close();
        manager.connectToDevice();
        assertTrue(idleUntil(() -> manager.getConnectionState() == PelvoTraSTDManager.ConnectionState.CONNECTION_FAILED));

        // Reset drops the closed socket, so the next connection gets a working one.
        org.robolectric.shadows.ShadowBluetoothDevice.reset();
        board.serve();
        connect();
        // Breaking the link after a connection must be reported as CONNECTION_LOST, not as a
        // failed connect.
        board.dropLink();
        assertTrue(idleUntil(() -> manager.getConnectionState() == PelvoTraSTDManager.ConnectionState.CONNECTION_LOST));
    }
}
