/*
 * Tests the LE manager's framing, authentication, response routing, resending and teardown, using
 * a manager already connected to a PelvoTraBoard through the connect screen. Incoming data is
 * injected by setting the manager's RX characteristic and calling the GATT callback directly. The
 * main looper is then idled so the receiver handlers run. Outgoing traffic is read back from the
 * frames the board recorded, where index 3 of a frame holds the protocol id. Tests of resending
 * sleep in real time rather than only idling the looper.
 */
package com.galvero.pelvotra;

import static com.pelvotra.standin.PhoneHost.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvotra.standin.PelvoTraBoard;
import com.pelvotra.standin.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PelvoTraLEManagerTest {
    private PelvoTraBoard board;
    private PelvoTraLEManager manager;
    private final List<PelvoTraMessage> received = new ArrayList<>();

    // A manager connected to the board through the connect screen, with a receiver for protocol 4
    @Before
    public void connect() {
        PhoneHost host = new PhoneHost();
        host.phoneInUse(true);
        board = new PelvoTraBoard("PelvoTra");
        RuntimeEnvironment.getApplication().startService(
                new Intent(RuntimeEnvironment.getApplication(), PelvoTraLEManager.class).putExtra("devicename", "PelvoTra"));
        manager = (PelvoTraLEManager) host.startService();
        ActivityController<PelvoTraLEConnectActivity> screen = Robolectric.buildActivity(PelvoTraLEConnectActivity.class).setup();
        board.advertise();
        assertTrue(idleUntil(() -> screen.get().isFinishing()));
        // The handler runs on the main looper, so received fills only when a test idles it.
        manager.registerMessageReceiver(new PelvoTraMessageReceiver(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                received.add((PelvoTraMessage) message.obj);
            }
        }, 4));
    }

    /**
     * Builds a frame through PelvoTraMessage.getPacket in the order start byte, length, index,
     * protocol, data, checksum. The length is the data length cast to a byte.
     */
    static byte[] packet(int index, int protocol, byte... data) {
        PelvoTraMessage message = new PelvoTraMessage();
        message.start_byte = PelvoTraLEManager.START_BYTE;
        message.message_length = (byte) data.length;
        message.message_index = (byte) index;
        message.protocol_id = (byte) protocol;
        message.data = data;
        return message.getPacket();
    }

    // Hands bytes to the manager as one notification of its RX characteristic
    private void notify(byte[] bytes) {
        // Only one GATT is expected for the board: the one the setup connected.
        BluetoothGatt gatt = shadowOf(board.device).getBluetoothGatts().get(0);
        manager.rxCharacteristic.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, manager.rxCharacteristic);
        // Idling delivers whatever the parser posted to the receiver handlers before the next
        // notify call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    @Test
    public void checksumMakesTheBytesAfterTheStartSumToZero() {
        // After the start byte 0x95 the bytes sum as 2 + 1 + 3 + 4 + 5 = 15, and 15 + 241 = 256,
        // which is zero in a byte.
        assertArrayEquals(new byte[]{(byte) 0x95, 2, 1, 3, 4, 5, (byte) 241}, packet(1, 3, (byte) 4, (byte) 5));
    }

    @Test
    public void connectsAndAuthenticatesWithTheAndroidId() {
        assertEquals(PelvoTraLEManager.ConnectionState.CONNECTED, manager.getConnectionState());
        // The first frame the board got is the authentication, with protocol 0 at index 3; its
        // data bytes at indexes 4 to 10 must match the seven expected bytes.
        byte[] authentication = board.frames.get(0);
        assertEquals(0, authentication[3]);
        assertArrayEquals(new byte[]{0x00, (byte) 0xEF, (byte) 0xCD, (byte) 0xAB, (byte) 0x89, 0x67, 0x45},
                Arrays.copyOfRange(authentication, 4, 11));
    }

    @Test
    public void parserJoinsSplitFramesSeparatesMergedOnesAndDropsBadChecksums() {
        byte[] first = packet(1, 4, (byte) 7, (byte) 8);
        // The first three bytes stop right after the index, so the parser must hold them until the
        // rest arrives.
        notify(Arrays.copyOfRange(first, 0, 3));
        notify(Arrays.copyOfRange(first, 3, first.length));
        // Two frames arrive in one notification. The second has no data, so it is only start,
        // length 0, index 3, protocol 4 and checksum.
        notify(concat(packet(2, 4, (byte) 9), packet(3, 4)));
        byte[] bad = packet(4, 4, (byte) 1);
        // Raising the checksum by one breaks the zero sum, so this frame must be dropped.
        bad[bad.length - 1]++;
        notify(bad);
        // The three messages are the joined frame and the two from the merged notification; the
        // bad frame adds none.
        assertEquals(3, received.size());
        assertEquals(7, received.get(0).data[0]);
        assertEquals(8, received.get(0).data[1]);
        assertEquals(9, received.get(1).data[0]);
        assertEquals(3, received.get(2).message_index);
    }

    @Test
    public void responseGoesToTheReceiversOfTheRequestsProtocolAndAnUnmatchedOneIsDropped() {
        List<PelvoTraMessage> bootloader = new ArrayList<>();
        manager.registerMessageReceiver(new PelvoTraMessageReceiver(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                bootloader.add((PelvoTraMessage) message.obj);
            }
        }, 3));
        // The board answers with protocol 2, yet the answer reaches the protocol 3 receiver
        // because it responds to a protocol 3 request.
        manager.sendMessage((byte) 3, new byte[]{0x00}, 1000); // version request, answered by the board
        assertTrue(idleUntil(() -> bootloader.size() == 1));
        assertEquals(2, bootloader.get(0).protocol_id);

        // Protocol 2 frames that answer no pending request reach neither the protocol 3 nor the
        // protocol 4 receiver.
        notify(packet(9, 2, (byte) 0x55, (byte) 0x00));
        notify(packet(10, 2, (byte) 0x55, (byte) 0x04));
        assertEquals(1, bootloader.size());
        assertEquals(0, received.size());
    }

    @Test
    public void unansweredMessageIsQueuedAgainAtMostThreeTimes() throws Exception {
        // With a 100 ms timeout, 800 ms of real time leave room for every resend: one first send
        // plus three more makes four protocol 5 frames.
        manager.sendMessage((byte) 5, new byte[]{0x01}, 100);
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        long sent = board.frames.stream().filter(frame -> frame[3] == 5).count();
        assertEquals(4, sent);
    }

    @Test
    public void messageQueuedAgainWaitsForTheWriteCallbackLikeAnyOther() throws Exception {
        BluetoothGatt gatt = shadowOf(board.device).getBluetoothGatts().get(0);
        manager.sendMessage((byte) 5, new byte[]{0x01}, 100);
        // Set after the first send, so only later writes, including the resend, go without a
        // callback.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE); // no callback: the write stays outstanding
        Thread.sleep(350); // queued again, and written once
        // Protocol 6 must wait behind the outstanding resend, so the TX characteristic still holds
        // the protocol 5 frame.
        manager.sendMessage((byte) 6, new byte[]{0x02});
        assertEquals(5, manager.txCharacteristic.getValue()[3]);
    }

    @Test
    public void writeOutstandingWhenTheLinkDropsDoesNotHoldBackTheReconnection() {
        BluetoothGatt gatt = shadowOf(board.device).getBluetoothGatts().get(0);
        // The write of the next message gets no callback, so it is still outstanding when the link
        // drops.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        manager.sendMessage((byte) 5, new byte[]{0x01});
        // Restored before the reconnection, so writes on the new link call back normally.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        // Reports the link as dropped while that write is still outstanding.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // A fresh connect screen must reach CONNECTED even though the old write never completed.
        ActivityController<PelvoTraLEConnectActivity> screen = Robolectric.buildActivity(PelvoTraLEConnectActivity.class).setup();
        board.advertise();
        assertTrue(idleUntil(() -> screen.get().isFinishing()));
        assertEquals(PelvoTraLEManager.ConnectionState.CONNECTED, manager.getConnectionState());
    }

    @Test
    public void destroyedServiceQueuesNothingAgain() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions left uncaught on any thread during the next 300 ms are collected here instead
        // of going to the default handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            manager.sendMessage((byte) 5, new byte[]{0x01}, 100);
            // The service is destroyed before the 100 ms timeout, so any resend would fire on a
            // torn-down service.
            manager.onDestroy();
            Thread.sleep(300);
        } finally {
            // Restored in finally, so later tests keep the normal handler even if the block
            // throws.
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
        assertEquals(new ArrayList<>(), crashes);
    }
}
