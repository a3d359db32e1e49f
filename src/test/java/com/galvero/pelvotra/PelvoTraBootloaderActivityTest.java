package com.galvero.pelvotra;

import static com.pelvotra.standin.PhoneHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelvotra.smartride.R;
import com.pelvotra.standin.PelvoTraBoard;
import com.pelvotra.standin.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PelvoTraBootloaderActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private PelvoTraBoard board;

    // A manager connected to the bonded board
    @Before
    public void connect() throws Exception {
        PhoneHost host = new PhoneHost();
        host.phoneInUse(false);
        board = new PelvoTraBoard("PelvoTra");
        // The board must be bonded and listed before the service starts, because onStartCommand
        // calls isPaired, which searches the bonded devices by name; otherwise the state is
        // DEVICE_NOT_PAIRED and there is no device to connect to.
        shadowOf(board.device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(board.device));
        board.serve();
        app.startService(new Intent(app, PelvoTraSTDManager.class).putExtra("devicename", "PelvoTra"));
        PelvoTraSTDManager manager = (PelvoTraSTDManager) host.startService();
        manager.connectToDevice();
        // idleUntil reports whether the condition became true, so setup fails if the link never
        // reaches CONNECTED.
        assertTrue(idleUntil(() -> manager.getConnectionState() == PelvoTraSTDManager.ConnectionState.CONNECTED));
    }

    // Runs the screen with the app's file, version 01.02.00, against the board's firmware version
    private ActivityController<PelvoTraBootloaderActivity> check(int major, int minor, int build) {
        // The three bytes are major, minor and build, as the board reports them.
        board.firmware = new byte[]{(byte) major, (byte) minor, (byte) build};
        ShadowAlertDialog.reset();
        Intent intent = new Intent(app, PelvoTraBootloaderActivity.class).putExtra(PelvoTraBootloaderActivity.HEX_EXTRA, R.raw.firmware_std);
        ActivityController<PelvoTraBootloaderActivity> screen = Robolectric.buildActivity(PelvoTraBootloaderActivity.class, intent).setup();
        // Either outcome ends the wait; its result is not checked here, each caller asserts what
        // it expects.
        idleUntil(() -> screen.get().isFinishing() || upgradeOffered());
        return screen;
    }

    // The hex lines the board was sent, without their ':'
    private List<String> hexLines() {
        List<String> lines = new ArrayList<>();
        for (byte[] frame : new ArrayList<>(board.frames)) {
            // Byte 3 is the protocol and byte 4 the first data byte; the copied range drops start,
            // length, index, protocol, the command byte and the trailing checksum.
            if (frame[3] == 3 && frame[4] == PelvoTraBootloaderActivity.HEX_LINE) {
                lines.add(PelvoTraLEManager.bytesToHex(Arrays.copyOfRange(frame, 5, frame.length - 1)));
            }
        }
        return lines;
    }

    private static boolean upgradeOffered() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded to keep the progress display
        // from counting as the offer.
        return (dialog != null) && !(dialog instanceof ProgressDialog) && dialog.isShowing();
    }

    @Test
    public void upgradeWritesEachLineResendsOnNackThenVerifies() throws Exception {
        board.garbledHexLine = 60; // the line across the end of the reader's first 8192 characters
        PelvoTraBootloaderActivity screen = check(1, 1, 0).get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(screen::isFinishing));

        List<String> file = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(app.getResources().openRawResource(R.raw.firmware_std)))) {
            // The version line is not sent to the board, so it is skipped.
            reader.readLine(); // version
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Drops the leading ':' and uppercases the line so it compares equal to the hex
                // that hexLines builds.
                file.add(line.substring(1).toUpperCase());
            }
        }
        List<String> expected = new ArrayList<>(file.subList(0, 60)); // write pass
        expected.add(file.get(59)); // NACK: the same line again
        expected.addAll(file.subList(60, file.size()));
        expected.addAll(file); // verify pass
        assertEquals(expected, hexLines());
    }

    @Test
    public void pauseAndResumeDuringTheWritePassLeaveTheTransferRunning() {
        ActivityController<PelvoTraBootloaderActivity> screen = check(1, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> hexLines().size() > 2));
        board.whileAnswerPending(() -> {
            screen.pause().resume();
            // Idling the main looper inside the callback lets the activity's pause and resume work
            // run at that point in the transfer.
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertTrue(idleUntil(screen.get()::isFinishing));
        assertEquals(PelvoTraBootloaderActivity.BOOTLOADER_STATES.VERIFIED, screen.get().bootloaderState);
    }

    @Test
    public void onlyANewerFileOffersTheUpgrade() {
        // File 01.02.00 against board 1.2.0 is equal, so the screen finishes; board 1.2.1 is
        // newer, so the screen stays open without an offer; board 1.1.9 is older, so the offer
        // shows.
        assertTrue(check(1, 2, 0).get().isFinishing()); // equal
        PelvoTraBootloaderActivity deviceNewer = check(1, 2, 1).get();
        assertFalse(deviceNewer.isFinishing());
        assertFalse(upgradeOffered());
        PelvoTraBootloaderActivity fileNewer = check(1, 1, 9).get();
        assertTrue(upgradeOffered());
        assertFalse(fileNewer.isFinishing());
    }
}
