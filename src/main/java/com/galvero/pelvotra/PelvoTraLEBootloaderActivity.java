/*
 * Checks whether a firmware hex file bundled as a raw resource is newer than the firmware on a
 * connected LE device. onCreate reads the file's first line as a dotted version, builds the
 * upgrade dialog and binds PelvoTraLEManager. Once the service connects, the receiver is
 * registered, a spinner is shown and a version request is sent over the bootloader protocol.
 * mHandler parses the reply's firmware version and either opens the upgrade dialog or finishes.
 * finish and onDestroy close the resource streams, unregister the receiver and release the
 * service.
 */
package com.galvero.pelvotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PelvoTraLEBootloaderActivity extends Activity {
	private static final String TAG = PelvoTraLEManager.class.getSimpleName();
	private class VersionNumber {
		private byte _major;
		private byte _minor;
		private short _build;
		
		public byte getMajor() {
			return _major;
		}
		
		public byte getMinor() {
			return _minor;
		}
		
		public short getBuild() {
			return _build;
		}
		
		/**
		 * Compares major, then minor, then build, and only a strictly greater value wins. For
		 * example 1.3.0 is newer than 1.2.9 and 1.2.5 is newer than 1.2.3, but an equal version is
		 * not newer.
		 */
		public boolean isNewer(VersionNumber vn) {
			return _major > vn.getMajor() || (_major == vn.getMajor() && 
					(_minor > vn.getMinor() || (_minor == vn.getMinor() && _build > vn.getBuild())));
		}
		
		public VersionNumber(byte major,byte minor, short build) {
			_major = major;
			_minor = minor;
			_build = build;
		}
	}
	
	public static final String HEX_EXTRA = "hexfile";
	/**
	 * Command byte sent to the device. The same value also marks a version reply in byte 1 of a
	 * response.
	 */
	public static final byte VERSION_REQUEST = 0x00;
	public static final byte START_UPDATE = 0x01;
	public static final byte START_BLOCK = 0x02;
	public static final byte BLOCK_DATA = 0x03;


	
	
	public enum BOOTLOADER_STATES {
		IDLE,VERSION_REQUEST_SENT
	}
	PelvoTraMessageReceiver mReceiver;
	private AlertDialog upgradeDialog;
	private BufferedReader reader;
	private InputStream stream;
	private PelvoTraLEManager pelvoTraManager;
	private boolean isPelvoTraServiceBound=false;
	/**
	 * Set to IDLE in onCreate and to VERSION_REQUEST_SENT once the request goes out.
	 */
	BOOTLOADER_STATES bootloaderState;
	private VersionNumber hexFileVersion;
	/**
	 * Raw resource id taken from the HEX_EXTRA intent extra, defaulting to 0.
	 */
	private int hexfile; 
	
	private ProgressDialog progressDialog;
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			PelvoTraMessage message = (PelvoTraMessage) msg.obj;
			// Only responses are handled. Byte 1 of the payload holds the reply type.
			switch (message.protocol_id) {
			case Constants.RESPONSE_PROTOCOL:
				switch (message.data[1]) {
				case VERSION_REQUEST:
					
					VersionNumber firmwareVersion;
					
					/* Reads the build number as a little-endian short */
					short[] buildNumber = new short[1];
					// For example, bytes 0x34 and 0x12 at offsets 4 and 5 give build 0x1234, which
					// is 4660. The one-element array is reused for the firmware build below.
					ByteBuffer.wrap(message.data,4,2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buildNumber);
					VersionNumber bootloaderVersion = new VersionNumber(message.data[3], message.data[2], buildNumber[0]);
					
					/* Gets version of firmware, laid out as the bootloader's in the four bytes after it */
					ByteBuffer.wrap(message.data,8,2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buildNumber);
					// Major comes from byte 7 and minor from byte 6.
					firmwareVersion = new VersionNumber(message.data[7], message.data[6], buildNumber[0]);
					
					// The update is offered only when the bundled file is strictly newer. An equal
					// or older file closes the screen.
					if (hexFileVersion.isNewer(firmwareVersion)){
						openUpgradeDialog();
					}
					else {
						/* Dismiss dialog, no update needed */
						finish();
						
					}
					
					break;
				}
				break;
			}
		}
	};
	
	private void openUpgradeDialog() {
		// The check keeps a repeated version reply from showing the dialog twice.
		if (!upgradeDialog.isShowing()) {
			upgradeDialog.show();
		}
		
	}
	
	private DialogInterface.OnClickListener upgrade_upgradeDialog = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			
		}
	};
	
	private DialogInterface.OnClickListener cancel_upgradeDialog = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Retrieves intent extra to find specified firmware hex file */
		hexfile = getIntent().getIntExtra(HEX_EXTRA, 0);
		
		bootloaderState = BOOTLOADER_STATES.IDLE;
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		
		
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.upgrade, upgrade_upgradeDialog);
		dialog.setNegativeButton(R.string.cancel, cancel_upgradeDialog);
		dialog.setTitle(R.string.firmware_dialog_title).setMessage(R.string.firmware_dialog_text);
		upgradeDialog = dialog.create();
		mReceiver = new PelvoTraMessageReceiver(mHandler, Constants.BOOTLOADER_PROTOCOL);
		
		// The resource's first line must read as major.minor.build, for example "1.4.20". Each
		// part is parsed as a signed byte, so each must lie in -128..127. A NumberFormatException
		// is not caught here.
		stream = getBaseContext().getResources().openRawResource(hexfile);
		reader = new BufferedReader(new InputStreamReader(stream));
		
        try {
			String[] strArrayHexVersion = reader.readLine().split("\\.");
	        byte major = Byte.parseByte(strArrayHexVersion[0]);
	        byte minor = Byte.parseByte(strArrayHexVersion[1]);
	        byte build = Byte.parseByte(strArrayHexVersion[2]);
	        // The build byte is widened to short to fit the constructor.
	        hexFileVersion = new VersionNumber(major, minor, build);
	        reader.close(); // Only the version line is read
		} catch (IOException e) {
			Log.d(TAG, "Exception while reading local version");
			finish();
		}
		
        bindPelvoTraService();
	}
	
	private void bindPelvoTraService() {
		isPelvoTraServiceBound = bindService(new Intent(this, PelvoTraLEManager.class),
                mConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void unbindPelvoTraService() {
		// The flag keeps unbindService from running twice or after a bind that failed.
		if (isPelvoTraServiceBound) {
			
			unbindService(mConnection);
			isPelvoTraServiceBound = false;
		}
		
	}
	
	@Override
	public void finish() {
		// The spinner exists only after the service has connected.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// The reader was already closed after the version line. Failures on closing are only
		// logged, so finishing goes ahead.
		try {
			reader.close();
			stream.close();
		} catch (IOException e) {
			Log.d(TAG,"Closing reader/stream through an exception: " + e.toString());
		}
		super.finish();
	}
	
	@Override
	public void onDestroy() {
		// Cleanup runs only if the service connected, since pelvoTraManager stays null otherwise.
		if (pelvoTraManager!=null){
			if (mReceiver!=null) {
				pelvoTraManager.unregisterMessageReceiver(mReceiver);
			}
			pelvoTraManager.disconnect();
		}
		// The binding is released even if the service never connected
		unbindPelvoTraService();
		super.onDestroy();
	}
    
	private void sendVersionRequest(){	
		// The message goes out under the bootloader protocol, the one mReceiver was created with.
		byte[] data = {VERSION_REQUEST};
		Log.d(TAG, "Version Request Sent");
		
		// The one-byte payload carries only the command. The last argument is passed to the
		// manager as is.
		pelvoTraManager.sendMessage(Constants.BOOTLOADER_PROTOCOL, data, 500);
		bootloaderState = BOOTLOADER_STATES.VERSION_REQUEST_SENT;
		// This relies on progressDialog already existing, which holds because onServiceConnected
		// creates it just before calling here.
		progressDialog.setMessage("Requesting Version from Device");
	}
	
	/**
	 * Turns each pair of hex characters into one byte; for example "1A0F" gives {0x1A, 0x0F}. A
	 * string of odd length throws StringIndexOutOfBoundsException on its last character.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	
    /**
     * The receiver is registered before the version request is sent so that the reply cannot
     * arrive unhandled.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
        	PelvoTraLEManager.LocalBinder localBinder= (PelvoTraLEManager.LocalBinder)binder;
            pelvoTraManager = localBinder.getService();
            isPelvoTraServiceBound = true;
            progressDialog = new ProgressDialog(PelvoTraLEBootloaderActivity.this);
            progressDialog.setCancelable(true);
            progressDialog.setTitle(R.string.firmware_progress_title);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();
            pelvoTraManager.registerMessageReceiver(mReceiver);
            sendVersionRequest();
        }

        public void onServiceDisconnected(ComponentName className) {
            pelvoTraManager = null;
        }
    };

}
