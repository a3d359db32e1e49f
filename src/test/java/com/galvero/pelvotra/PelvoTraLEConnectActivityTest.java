/*
 * Drives the LE connect screen through each outcome it reports: a connection to a board found by
 * name, or a dialog for missing Bluetooth, a board not found, a failed connection, a denied scan
 * permission, location services off, or Bluetooth left off. Setup marks the phone as the BLE kind
 * and creates a board named PelvoTra. Each test then adjusts the Bluetooth, location or permission
 * state before start, which starts the LE manager service and builds the screen. Dialog outcomes
 * are checked through assertDialog, which waits for the latest alert to carry the expected text.
 */
package com.galvero.pelvotra;

import static com.pelvotra.standin.PhoneHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.pelvotra.standin.PelvoTraBoard;
import com.pelvotra.standin.PhoneHost;
import com.pelvotra.smartride.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PelvoTraLEConnectActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private PhoneHost host;
    private PelvoTraBoard board;
    private PelvoTraLEConnectActivity screen;
    private PelvoTraLEManager manager;

    @Before
    public void setUp() {
        host = new PhoneHost();
        host.phoneInUse(true);
        board = new PelvoTraBoard("PelvoTra");
    }

    /**
     * The service exists before the screen is built, and the final idle runs the screen's posted
     * startup work before the test goes on.
     */
    private void start() {
        app.startService(new Intent(app, PelvoTraLEManager.class).putExtra("devicename", "PelvoTra"));
        manager = (PelvoTraLEManager) host.startService();
        screen = Robolectric.buildActivity(PelvoTraLEConnectActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertDialog(int message) {
        // String.valueOf turns a null message into the text null, so the wait keeps polling
        // instead of throwing while the dialog has no message yet.
        idleUntil(() -> app.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(app.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void connectsToTheBoardFoundByName() {
        start();
        board.advertise();
        assertTrue(idleUntil(() -> screen.isFinishing()));
        // The screen must have set its result before finishing; the -1 default applies only when
        // the RESPONSE extra is absent.
        assertEquals(PelvoTraLEConnectActivity.RESPONSE_CONNECTED,
                shadowOf(screen).getResultIntent().getIntExtra(PelvoTraLEConnectActivity.RESPONSE, -1));
    }

    @Test
    public void afterASecondStartCommandARefusingBoardIsFollowedByTheNextFound() {
        // The main board and the second refusing board both decline, which leaves accepting as the
        // only board that takes the connection.
        board.accepts = false;
        PelvoTraBoard accepting = new PelvoTraBoard("PelvoTra", "00:11:22:33:44:66");
        PelvoTraBoard refusing = new PelvoTraBoard("PelvoTra", "00:11:22:33:44:77");
        refusing.accepts = false;
        // The service gets a start command here and another inside start(), which is the second
        // start command of the test name.
        app.startService(new Intent(app, PelvoTraLEManager.class).putExtra("devicename", "PelvoTra"));
        host.startService();
        start();
        // Advertising order sets the order found: the refusing main board first, then accepting,
        // then refusing. The screen still ends connected, so a refusal moves on to a later board
        // instead of ending the attempt.
        board.advertise();
        accepting.advertise();
        refusing.advertise();
        assertTrue(idleUntil(() -> screen.isFinishing()));
        assertEquals(PelvoTraLEConnectActivity.RESPONSE_CONNECTED,
                shadowOf(screen).getResultIntent().getIntExtra(PelvoTraLEConnectActivity.RESPONSE, -1));
    }

    @Test
    public void noBluetoothShowsDialogAndTheServiceStillStops() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertDialog(R.string.bluetooth_not_available);
        // onDestroy is called directly to check that the service can be torn down after Bluetooth
        // was reported missing; the test fails only if it throws.
        manager.onDestroy();
    }

    @Test
    public void boardNotFoundShowsDialogAndTryAgainScansAgain() {
        // Renaming the device keeps its advertisement from matching the PelvoTra name the manager
        // looks for.
        shadowOf(board.device).setName("Other");
        start();
        board.advertise();
        // Six seconds of main-looper time let the search run out without a match.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertDialog(R.string.device_not_found);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Resetting drops the first dialog, so the next assertDialog can pass only on a dialog
        // raised by the second search.
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertDialog(R.string.device_not_found);
    }

    @Test
    public void failedConnectionShowsDialog() {
        // Every GATT connection attempt is answered on the main looper with a disconnected state
        // and a failing status, instead of a connection.
        shadowOf(board.device).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(() ->
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)));
        start();
        board.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertDialog(R.string.unable_to_connect);
    }

    @Test
    public void deniedPermissionShowsDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        // The denial goes straight to the screen's permission callback with request code 27, as if
        // the user had refused the prompt.
        screen.onRequestPermissionsResult(27, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertDialog(R.string.no_scan_permission);
    }

    @Test
    public void locationOffShowsDialog() {
        // With the network provider off, the screen must report that location services are off.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start();
        assertDialog(R.string.no_location_services);
    }

    @Test
    public void bluetoothOffAsksToEnableItThenTellsItIsRequired() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        // With the adapter disabled, the first activity the screen starts for a result must be the
        // system's enable-Bluetooth prompt.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Replying RESULT_CANCELED plays the user declining, after which the screen must say that
        // Bluetooth is required.
        shadowOf(screen).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        assertDialog(R.string.bluetooth_required);
    }
}
