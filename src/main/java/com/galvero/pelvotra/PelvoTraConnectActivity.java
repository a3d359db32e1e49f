/*
 * Runs the Bluetooth connect screen: while resumed it binds to PelvoTraSTDManager and listens for
 * discovery and bond broadcasts. Once the service connects it shows a progress spinner and
 * registers mStateChangeHandler, which reads the manager's connection state on every message. From
 * that state it enables Bluetooth, starts discovery, connects, or reports failure. A device found
 * by discovery is bonded, and bond changes send control back to the manager. Each exit path ends
 * in finish(int) after a dialog choice or a successful connection, and onPause undoes the binding,
 * receiver and handler registration.
 */
package com.galvero.pelvotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

/**
 * Binds to PelvoTraSTDManager while resumed and drives pairing and connection from the manager's
 * connection state. It always finishes with RESULT_OK and puts one of the RESPONSE_* codes in the
 * RESPONSE extra.
 */
public class PelvoTraConnectActivity extends Activity {
	/**
	 * Set when the service connects and cleared when it disconnects, so every callback that runs
	 * before the connection sees null.
	 */
	private PelvoTraSTDManager pelvoTraSTDManager;
	/**
	 * Log lines from this screen are tagged with the LE manager's class name.
	 */
	private static final String TAG = PelvoTraLEManager.class.getSimpleName();

	/**
	 * Intent extra key that the caller reads from the result; its value is one of the three
	 * RESPONSE_* codes below.
	 */
	public static final String RESPONSE = "com.galvero.pelvotra.PelvoTraConnectActivity.RESPONSE";
	public static final int RESPONSE_EXIT = 0;
	public static final int RESPONSE_NO_BLUETOOTH = 1;
	public static final int RESPONSE_CONNECTED = 2;

	/**
	 * Recreated on each service connection and dismissed by finish(int).
	 */
	private ProgressDialog progressDialog;

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Registered in onResume, before the service has connected; until then there is no
			// discovery or bond of this screen to act on.
			if (pelvoTraSTDManager == null) {
				return;
			}

			// A found device is taken if its name equals the manager's configured device name or a
			// second fixed name. Discovery is cancelled before bonding starts, and the device is
			// stored in the manager.
			if (action.equals(BluetoothDevice.ACTION_FOUND)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.d(TAG, "Device Found: " + device.getName());
				if (pelvoTraSTDManager.getDeviceName().equals(device.getName())
						|| "Amp'ed Up!".equals(device.getName())) {
					pelvoTraSTDManager.getmAdapter().cancelDiscovery();
					pelvoTraSTDManager.setBluetoothDevice(device);

					device.createBond();
				}

			}

			// The return value is ignored, so any effect of a bond change reaches this screen only
			// through the manager.
			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				pelvoTraSTDManager.isPaired();
			}

			// No dialog appears while the stored device is still bonding, since a later bond-state
			// broadcast carries the flow on. A dialog appears when no device was found or when the
			// found device is not bonding, for example when it is already bonded or bonding
			// failed.
			if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {

				if (pelvoTraSTDManager.getBluetoothDevice()==null) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							context);
					dialog.setTitle(R.string.error_title).setMessage(
							R.string.device_not_found);

					dialog.setCancelable(false);
					dialog.setPositiveButton(R.string.try_again,
							tryAgain_NoPair);
					dialog.setNegativeButton(R.string.cancel, cancel_NoConnection);
					dialog.show();

				}
				else {
				if (pelvoTraSTDManager.getBluetoothDevice().getBondState() != BluetoothDevice.BOND_BONDING) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							context);
					dialog.setTitle(R.string.error_title).setMessage(
							R.string.device_not_found);

					dialog.setCancelable(false);
					dialog.setPositiveButton(R.string.try_again,
							tryAgain_NoPair);
					dialog.setNegativeButton(R.string.cancel, cancel_NoConnection);
					dialog.show();

				}
				

				}

			}

		}
	};
	/**
	 * The message contents are never read; each message only triggers a fresh look at the
	 * manager's current state, so duplicate messages repeat the same action.
	 */
	private final Handler mStateChangeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (pelvoTraSTDManager.getConnectionState()) {
			case BLUETOOTH_NOT_AVAILABLE:
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						PelvoTraConnectActivity.this);
				dialog.setCancelable(false);
				dialog.setPositiveButton(R.string.continue_anyway,
						continueWithoutBluetooth);
				dialog.setNegativeButton(R.string.exit, exitApplication);
				dialog.setTitle(R.string.error_title).setMessage(
						R.string.bluetooth_not_available);

				dialog.show();
				break;
			// The user's answer comes back in onActivityResult under REQUEST_ENABLE_BT.
			case BLUETOOTH_DISABLED:
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				break;
			// Pairing is attempted through discovery, and the broadcast receiver takes over from
			// there.
			case DEVICE_NOT_PAIRED:
				pairDevice();
				break;
			case NOT_CONNECTED:
			case CONNECTION_LOST:
				pelvoTraSTDManager.connectToDevice();

				break;
			// finish(int) dismisses the spinner and returns the code to the caller.
			case CONNECTED:
				finish(RESPONSE_CONNECTED);
				break;

			case CONNECTION_FAILED:
				AlertDialog.Builder failureDialog = new AlertDialog.Builder(
						PelvoTraConnectActivity.this);
				failureDialog.setCancelable(false);
				failureDialog.setPositiveButton(R.string.try_again,
						tryAgain_NoConnection);
				failureDialog.setNegativeButton(R.string.cancel,
						cancel_NoConnection);
				failureDialog.setTitle(R.string.error_title).setMessage(
						R.string.unable_to_connect);
				failureDialog.show();
				break;
			}

		}

	};

	/**
	 * Retry after discovery ends without a bondable device, so a new discovery starts if the
	 * device is still unpaired.
	 */
	private DialogInterface.OnClickListener tryAgain_NoPair = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.d(TAG, "Trying again to pair to device");
			pairDevice();
		}
	};

	private DialogInterface.OnClickListener tryAgain_NoConnection = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.d(TAG, "Trying again to connect to device");
			pelvoTraSTDManager.connectToDevice();
		}
	};

	/**
	 * Cancelling a retry does not close the screen directly. It opens a second dialog that ends in
	 * either continue without Bluetooth or exit.
	 */
	private DialogInterface.OnClickListener cancel_NoConnection = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			AlertDialog.Builder mdialog = new AlertDialog.Builder(
					PelvoTraConnectActivity.this);
			mdialog.setCancelable(false);
			mdialog.setPositiveButton(R.string.continue_anyway,
					continueWithoutBluetooth);
			mdialog.setNegativeButton(R.string.exit, exitApplication);
			mdialog.setTitle(R.string.error_title).setMessage(
					R.string.bluetooth_required);
			mdialog.show();

		}
	};

	private DialogInterface.OnClickListener continueWithoutBluetooth = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			finish(RESPONSE_NO_BLUETOOTH);

		}
	};

	private DialogInterface.OnClickListener exitApplication = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			finish(RESPONSE_EXIT);

		}
	};

	/**
	 * The handler is registered only after the spinner exists, so a state message cannot reach
	 * finish(int) before there is a dialog to dismiss.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			PelvoTraSTDManager.LocalBinder localBinder = (PelvoTraSTDManager.LocalBinder) binder;
			pelvoTraSTDManager = localBinder.getService();
			if (progressDialog != null) {
				progressDialog.dismiss(); // The one from before a pause
			}
			progressDialog = new ProgressDialog(PelvoTraConnectActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.progress_dialog_text)
					+ " " + pelvoTraSTDManager.getDeviceName());
			progressDialog.setTitle(R.string.progress_dialog_title);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			pelvoTraSTDManager.registerStateChangeHandler(mStateChangeHandler);

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			pelvoTraSTDManager = null;

		}
	};

	/**
	 * Request code that links the enable-Bluetooth request to its result.
	 */
	private final static int REQUEST_ENABLE_BT = 1;

	private static final boolean D = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * When the user enables Bluetooth, the manager is asked about pairing again. When the user
	 * declines, the same continue-or-exit choice appears as after a cancelled retry.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_ENABLE_BT == requestCode) {
			if (resultCode == Activity.RESULT_OK) {

				pelvoTraSTDManager.isPaired();
				Log.d(TAG, "Bluetooth Enabled Successfully");
			} else {
				AlertDialog.Builder mdialog = new AlertDialog.Builder(this);
				mdialog.setCancelable(false);
				mdialog.setPositiveButton(R.string.continue_anyway,
						continueWithoutBluetooth);
				mdialog.setNegativeButton(R.string.exit, exitApplication);
				mdialog.setTitle(R.string.error_title).setMessage(
						R.string.bluetooth_required);
				mdialog.show();

			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		/* Bind to the service and register broadcast receiver for discovery, bond state change, etc... */
		Intent intent = new Intent(this, PelvoTraSTDManager.class);
		// The service is bound again on every resume because onPause unbinds it.
		// onServiceConnected then runs again and replaces the spinner.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(broadcastReceiver, filter);

	}

	/*
	 * Unregister broadcast receiver, un-bind from service and unregister from
	 * any message
	 */

	@Override
	protected void onPause() {

		// This must match the registration in onResume, since each pause undoes exactly one
		// resume.
		unregisterReceiver(broadcastReceiver);
		// pelvoTraSTDManager is still null if the service never connected before the pause.
		if ((pelvoTraSTDManager != null) && (mStateChangeHandler != null))
			pelvoTraSTDManager.unregisterStateChangeHandler(mStateChangeHandler);
		unbindService(mConnection);
		super.onPause();
	}

	/* Method that is run if the bluetooth device is not paired */

	private void pairDevice() {
		// Discovery runs only for an unpaired device. If the device is already paired, nothing
		// happens here.
		if (!pelvoTraSTDManager.isPaired()) {
			pelvoTraSTDManager.getmAdapter().startDiscovery();
		}

	}

	/**
	 * Overloads Activity.finish() so that each exit path sets the result intent before closing.
	 */
	private void finish(int status) {
		Intent intent = new Intent();
		intent.putExtra(RESPONSE, status);
		progressDialog.dismiss();
		setResult(Activity.RESULT_OK, intent);
		super.finish();
	}

}
