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
        shadowOf(board.device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(board.device));
        board.serve();
        app.startService(new Intent(app, PelvoTraSTDManager.class).putExtra("devicename", "PelvoTra"));
        PelvoTraSTDManager manager = (PelvoTraSTDManager) host.startService();
        manager.connectToDevice();
        assertTrue(idleUntil(() -> manager.getConnectionState() == PelvoTraSTDManager.ConnectionState.CONNECTED));
    }

    // Runs the screen with the app's file, version 01.02.00, against the board's firmware version
    private PelvoTraBootloaderActivity check(int major, int minor, int build) {
        board.firmware = new byte[]{(byte) major, (byte) minor, (byte) build};
        ShadowAlertDialog.reset();
        Intent intent = new Intent(app, PelvoTraBootloaderActivity.class).putExtra(PelvoTraBootloaderActivity.HEX_EXTRA, R.raw.firmware_std);
        PelvoTraBootloaderActivity screen = Robolectric.buildActivity(PelvoTraBootloaderActivity.class, intent).setup().get();
        idleUntil(() -> screen.isFinishing() || upgradeOffered());
        return screen;
    }

    private static boolean upgradeOffered() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return (dialog != null) && !(dialog instanceof ProgressDialog) && dialog.isShowing();
    }

    @Test
    public void upgradeWritesEachLineResendsOnNackThenVerifies() {
        board.garbledHexLines = 1;
        PelvoTraBootloaderActivity screen = check(1, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(screen::isFinishing));

        List<String> lines = new ArrayList<>();
        for (byte[] frame : new ArrayList<>(board.frames)) {
            if (frame[3] == 3 && frame[4] == PelvoTraBootloaderActivity.HEX_LINE) {
                lines.add(PelvoTraLEManager.bytesToHex(Arrays.copyOfRange(frame, 5, frame.length - 1)));
            }
        }
        List<String> file = List.of("100000000C9434000C9446000C9446000C9446006A", "1000100011241FBECFEFD8E0DEBFCDBF0E94480045",
                "080020000C945000F894FFCF8E", "00000001FF");
        List<String> expected = new ArrayList<>();
        expected.add(file.get(0)); // NACK: the same line again
        expected.addAll(file); // write pass
        expected.addAll(file); // verify pass
        assertEquals(expected, lines);
    }

    @Test
    public void onlyANewerFileOffersTheUpgrade() {
        assertTrue(check(1, 2, 0).isFinishing()); // equal
        PelvoTraBootloaderActivity deviceNewer = check(1, 2, 1);
        assertFalse(deviceNewer.isFinishing());
        assertFalse(upgradeOffered());
        PelvoTraBootloaderActivity fileNewer = check(1, 1, 9);
        assertTrue(upgradeOffered());
        assertFalse(fileNewer.isFinishing());
    }
}
