/*
 * Runs the connect step for a Bluetooth LE device and hands the outcome back to the caller.
 * onCreate binds to PelvoTraLEManager, and once bound the activity shows a spinner and registers
 * mStateChangeHandler. On each message the handler reads the manager's current connection state
 * and responds by connecting, rescanning, asking for Bluetooth, finishing, or showing a dialog.
 * Scans go through tryScan, which first requires network location and coarse location permission.
 * Three flags track one-off steps (auto rescan, the enable prompt, the return from settings).
 * Every exit goes through finish(int), which returns one of the RESPONSE_* codes.
 */
package com.galvero.pelvotra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

/**
 * Displays a progress dialog while connecting to the device, then either
 * finishes once connected or shows an error dialog if the connection failed
 * or bluetooth is not available.
 * Try again restarts the scan; exit or continue finish the activity
 * with the matching response.
 */

public class PelvoTraLEConnectActivity extends Activity {
    /**
     * Key of the result-intent extra that holds one of the RESPONSE_* codes; the activity result
     * code itself is always RESULT_OK.
     */
    public static final String RESPONSE =
            "com.galvero.pelvotra.PelvoTraConnectActivity.RESPONSE";
    public static final int RESPONSE_EXIT = 0;
    public static final int RESPONSE_NO_BLUETOOTH = 1;
    public static final int RESPONSE_CONNECTED = 2;

    /**
     * Request code matched in onActivityResult to recognise the Bluetooth enable prompt.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code matched in onRequestPermissionsResult for the coarse location request.
     */
    private static final int MY_PERMISSIONS_REQUEST_COARSE_LOCATION = 27;
    private static final String TAG = PelvoTraLEConnectActivity.class.getSimpleName();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the state handler, tryScan
     * and the permission callback dereference it without a null check.
     */
    private PelvoTraLEManager pelvoTraManager;
    /**
     * Allows exactly one silent rescan after DEVICE_NOT_FOUND; after that, a not-found state shows
     * a dialog.
     */
    private boolean firstSearch = true;
    /**
     * Limits the system Bluetooth enable prompt to once per activity instance.
     */
    private boolean firstBTEnableRequest = true;
    /**
     * True while the user is in location settings opened from goToSettings, so onResume knows to
     * rescan on return.
     */
    private boolean inLocationServicesSettings = false;

    private ProgressDialog progressDialog;
    /**
     * Holds the most recent dialog created by the handler, the location check or the permission
     * callback, so onDestroy can dismiss it.
     */
    private AlertDialog mAlertDialog;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Bound to the manager service, cast the IBinder
            // and get the PelvoTraLEManager instance
            PelvoTraLEManager.LocalBinder binder = (PelvoTraLEManager.LocalBinder) service;
            pelvoTraManager = binder.getService();

            // The spinner is built only on the first bind, so a rebind does not stack a second
            // progress dialog.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PelvoTraLEConnectActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.progress_dialog_text)
                    + " " + pelvoTraManager.getDeviceName());
                progressDialog.setTitle(R.string.progress_dialog_title);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }

            // Set up handler to be called when the connection state changes
            pelvoTraManager.registerStateChangeHandler(mStateChangeHandler);

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            pelvoTraManager = null;
        }
    };


    /**
     * The Message content is ignored; each message only triggers a fresh read of the manager's
     * state. The handler runs on the looper of the thread that constructs the activity.
     */
    private final Handler mStateChangeHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(pelvoTraManager.getConnectionState()) {
                case BLUETOOTH_NOT_AVAILABLE: {
                    AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(
                            PelvoTraLEConnectActivity.this);
                    mDialogBuilder.setCancelable(false);
                    // Both buttons end the activity, with RESPONSE_NO_BLUETOOTH or RESPONSE_EXIT.
                    mDialogBuilder.setPositiveButton(R.string.continue_anyway, continueWithoutBluetooth);
                    mDialogBuilder.setNegativeButton(R.string.exit, exitApplication);
                    mDialogBuilder.setTitle(R.string.error_title).setMessage(R.string.bluetooth_not_available);

                    mAlertDialog = mDialogBuilder.create();
                    mAlertDialog.show();
                    break;
                }
                case BLUETOOTH_DISABLED:
                    // just request for enabletion once
                    if (firstBTEnableRequest) {
                        firstBTEnableRequest = false;
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The user's answer arrives in onActivityResult under REQUEST_ENABLE_BT.
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    }
                    break;
                case DEVICE_NOT_FOUND:
                    // Automatically try again the first time
                    if (firstSearch) {
                        firstSearch = false;
                        tryScan();
                    } else {
                        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(
                                PelvoTraLEConnectActivity.this);
                        mDialogBuilder.setTitle(R.string.error_title).setMessage(R.string.device_not_found);
                        mDialogBuilder.setCancelable(false);
                        mDialogBuilder.setPositiveButton(R.string.try_again, tryAgain);
                        mDialogBuilder.setNegativeButton(R.string.cancel, cancel_NoConnection);

                        mAlertDialog = mDialogBuilder.create();
                        mAlertDialog.show();
                    }
                    break;
                case DISCONNECTED:
                    // A disconnected state makes the manager start a connection attempt straight
                    // away.
                    pelvoTraManager.connect();
                    break;
                case CONNECTED:
                    Toast.makeText(PelvoTraLEConnectActivity.this, "Connected!",
                                    Toast.LENGTH_LONG).show();
                    // Ends the activity with RESPONSE_CONNECTED; onDestroy then dismisses the
                    // spinner and unregisters this handler.
                    finish(RESPONSE_CONNECTED);
                    break;
                case CONNECTION_FAILED:
                    AlertDialog.Builder failureDialogBuilder = new AlertDialog.Builder(
                            PelvoTraLEConnectActivity.this);
                    failureDialogBuilder.setCancelable(false);
                    failureDialogBuilder.setPositiveButton(R.string.try_again, tryAgain);
                    failureDialogBuilder.setNegativeButton(R.string.cancel, cancel_NoConnection);
                    failureDialogBuilder.setTitle(R.string.error_title).setMessage(R.string.unable_to_connect);

                    mAlertDialog = failureDialogBuilder.create();
                    mAlertDialog.show();
                    break;
                case CONNECTION_LOST:
                    // A lost connection leads to a new scan without a dialog; firstSearch is left
                    // unchanged.
                    tryScan();
                    break;
                case CONNECTION_REFUSED:
                    AlertDialog.Builder refusalDialogBuilder = new AlertDialog.Builder(
                            PelvoTraLEConnectActivity.this);
                    refusalDialogBuilder.setCancelable(false);
                    refusalDialogBuilder.setPositiveButton(R.string.try_again, tryAgain);
                    // Offers three choices: retry the scan, finish with RESPONSE_NO_BLUETOOTH, or
                    // finish with RESPONSE_EXIT.
                    refusalDialogBuilder.setNeutralButton(R.string.continue_anyway, continueWithoutBluetooth);
                    refusalDialogBuilder.setNegativeButton(R.string.exit, exitApplication);
                    refusalDialogBuilder.setTitle(R.string.error_title).setMessage(R.string.connection_refused);

                    mAlertDialog = refusalDialogBuilder.create();
                    mAlertDialog.show();
                    break;
                // Any other state leaves the current dialogs and spinner as they are.
                default:
                    break;

            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Each new instance gets one silent rescan again.
        firstSearch = true;

        /* Bind to the PelvoTraLEManager service. */
        Intent intent = new Intent(this, PelvoTraLEManager.class);
        // BIND_AUTO_CREATE creates the service if it is not already running; everything else waits
        // for onServiceConnected.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag separates a return from location settings from any other resume, so only that
        // return triggers a rescan.
        if (inLocationServicesSettings) {
            // Returned from location services settings, re-check state
            inLocationServicesSettings = false;
            tryScan();
        }
    }

    /**
     * Puts the response code into the result intent, sets RESULT_OK and closes the activity.
     */
    private void finish(int response)
    {
        Intent intent = new Intent();
        intent.putExtra( RESPONSE, response );
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissing dialogs here stops them from leaking their windows once the activity is
        // destroyed.
        if( progressDialog != null ) {
            progressDialog.dismiss();
        }

        if (mAlertDialog != null ) {
            mAlertDialog.dismiss();
        }

        // The handler is unregistered before unbinding, while pelvoTraManager is still reachable.
        if((pelvoTraManager != null) && (mStateChangeHandler != null))
            pelvoTraManager.unregisterStateChangeHandler(mStateChangeHandler);

        // Pairs with bindService in onCreate, which runs for every instance.
        unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * Returns true only when the network location provider is enabled. If the provider query
     * throws, it returns false and shows no dialog. If the provider is disabled, it shows a dialog
     * offering settings or continuing, then returns false.
     */
    private boolean checkLocationServicesEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean network_enabled = false;
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (network_enabled) {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(
                PelvoTraLEConnectActivity.this);
        mDialogBuilder.setCancelable(false);
        mDialogBuilder.setPositiveButton(R.string.open_settings, goToSettings);
        mDialogBuilder.setNegativeButton(R.string.continue_anyway, continueWithoutBluetooth);
        mDialogBuilder.setTitle(R.string.error_title).setMessage(R.string.no_location_services);
        mAlertDialog = mDialogBuilder.create();
        mAlertDialog.show();

        return false;
    }

    /**
     * Requires pelvoTraManager to be bound. A scan starts only when location services are on and
     * coarse location is granted; otherwise a dialog or a permission request follows.
     */
    private void tryScan() {
        // Don't try scanning if there's no location services
        if (checkLocationServicesEnabled()) {
            // Check for permissions
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Both checks passed, so scanning starts now; the results come back through the
                // state handler.
                pelvoTraManager.scanBLEDevices();
            } else {
                // Request for permissions
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_COARSE_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_COARSE_LOCATION:
                // An empty grantResults array, as from an interrupted request, is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Location services are not rechecked here; they were checked in the tryScan
                    // call that made this request.
                    pelvoTraManager.scanBLEDevices();
                } else {
                    AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(
                            PelvoTraLEConnectActivity.this);
                    mDialogBuilder.setCancelable(false);
                    mDialogBuilder.setPositiveButton(R.string.try_again, tryAgain);
                    mDialogBuilder.setNeutralButton(R.string.continue_anyway, continueWithoutBluetooth);
                    mDialogBuilder.setNegativeButton(R.string.exit, exitApplication);
                    mDialogBuilder.setTitle(R.string.error_title)
                            .setMessage(R.string.no_scan_permission);

                    mAlertDialog = mDialogBuilder.create();
                    mAlertDialog.show();
                }
                break;
        }
    }

    private DialogInterface.OnClickListener goToSettings = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Set before opening settings so that onResume rescans when the user comes back.
            inLocationServicesSettings = true;
            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(myIntent);
        }

    };

    private DialogInterface.OnClickListener tryAgain = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            Log.d(TAG, "Trying again to pair to device");
            // Reruns the whole chain: location check, then permission, then scan.
            tryScan();
        }

    };

    private DialogInterface.OnClickListener cancel_NoConnection = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // This follow-up dialog is not stored in mAlertDialog; both of its buttons finish the
            // activity.
            AlertDialog.Builder mdialog = new AlertDialog.Builder(PelvoTraLEConnectActivity.this);
            mdialog.setCancelable(false);
            mdialog.setPositiveButton(R.string.continue_anyway, continueWithoutBluetooth);
            mdialog.setNegativeButton(R.string.exit, exitApplication);
            mdialog.setTitle(R.string.error_title).setMessage(R.string.bluetooth_required);
            mdialog.show();
        }

    };

    private DialogInterface.OnClickListener continueWithoutBluetooth = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Finishes with RESPONSE_NO_BLUETOOTH, meaning the caller continues without the
            // device.
            finish( RESPONSE_NO_BLUETOOTH );
        }
    };

    private DialogInterface.OnClickListener exitApplication = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Finishes with RESPONSE_EXIT.
            finish( RESPONSE_EXIT );
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_ENABLE_BT == requestCode) {
            // The adapter state is checked directly rather than resultCode.
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                // Clearing firstSearch means the next DEVICE_NOT_FOUND shows a dialog instead of
                // retrying silently.
                firstSearch = false;
                tryScan();
            } else {
                // Bluetooth is still off, so the only choices left are to continue without it or
                // to exit.
                AlertDialog.Builder mdialog = new AlertDialog.Builder(PelvoTraLEConnectActivity.this);
                mdialog.setCancelable(false);
                mdialog.setPositiveButton(R.string.continue_anyway, continueWithoutBluetooth);
                mdialog.setNegativeButton(R.string.exit, exitApplication);
                mdialog.setTitle(R.string.error_title).setMessage(R.string.bluetooth_required);
                mdialog.show();
            }
        }
    }

}
