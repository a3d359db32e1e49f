/*
 * Checks whether the LE bootloader screen offers an upgrade or finishes, once the LE manager
 * service is connected to a PelvoTraBoard through the connect screen. Setup starts the service by
 * intent with the device name and lets the host create it. It then builds the connect screen,
 * advertises the board only after that, and waits until the connect screen finishes. Each check
 * sets the firmware version the board reports, clears old dialogs and launches the bootloader
 * screen with the LE hex file resource.
 */
package com.galvero.pelvotra;

import static com.pelvotra.standin.PhoneHost.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PelvoTraLEBootloaderActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private PelvoTraBoard board;

    @Before
    public void connect() {
        PhoneHost host = new PhoneHost();
        host.phoneInUse(true);
        board = new PelvoTraBoard("PelvoTra");
        app.startService(new Intent(app, PelvoTraLEManager.class).putExtra("devicename", "PelvoTra"));
        host.startService();
        ActivityController<PelvoTraLEConnectActivity> screen = Robolectric.buildActivity(PelvoTraLEConnectActivity.class).setup();
        board.advertise();
        // The connect screen finishing is what marks the manager as connected before any
        // bootloader screen is built.
        assertTrue(idleUntil(() -> screen.get().isFinishing()));
    }

    // Runs the screen with the app's file, version 1.2.0, against the board's firmware version
    private PelvoTraLEBootloaderActivity check(int major, int minor) {
        // The third version byte stays zero; the checks below vary only major and minor.
        board.firmware = new byte[]{(byte) major, (byte) minor, 0};
        // Without the reset, a dialog from an earlier check would end the wait below at once and
        // be taken as this screen's offer.
        ShadowAlertDialog.reset();
        Intent intent = new Intent(app, PelvoTraLEBootloaderActivity.class).putExtra(PelvoTraLEBootloaderActivity.HEX_EXTRA, R.raw.firmware_le);
        PelvoTraLEBootloaderActivity screen = Robolectric.buildActivity(PelvoTraLEBootloaderActivity.class, intent).setup().get();
        // The wait's result is ignored, because the caller asserts which of the two outcomes
        // happened.
        idleUntil(() -> screen.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return screen;
    }

    @Test
    public void newerFileOffersTheUpgradeElseTheScreenEnds() {
        // Board 1.1 against file 1.2: the file is newer, so a dialog shows and the screen stays
        // open.
        PelvoTraLEBootloaderActivity newer = check(1, 1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(newer.isFinishing());

        assertTrue(check(1, 2).isFinishing()); // equal
        assertTrue(check(1, 3).isFinishing()); // older file
        // A higher major on the board counts as newer even though its minor, 0, is below the
        // file's 2.
        assertTrue(check(2, 0).isFinishing());
    }

    @Test
    public void finishBeforeTheServiceConnectsEndsTheScreen() {
        // The service has not connected yet
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, PelvoTraLEManager.class));
        Intent intent = new Intent(app, PelvoTraLEBootloaderActivity.class).putExtra(PelvoTraLEBootloaderActivity.HEX_EXTRA, R.raw.firmware_le);
        // Only create runs, so the screen is neither started nor resumed before it is finished.
        PelvoTraLEBootloaderActivity screen = Robolectric.buildActivity(PelvoTraLEBootloaderActivity.class, intent).create().get();
        screen.finish(); // as back does up to Android 11
        assertTrue(screen.isFinishing());
    }
}
