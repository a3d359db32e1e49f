/*
 * Runs a firmware upgrade over the bootloader message protocol: reads a version from the first
 * line of a raw hex resource, asks the device for its version once the bound service connects, and
 * offers an upgrade when the local version is higher. After the user accepts, mHandler drives the
 * state held in bootloaderState: each START_TRANSACTION reopens the hex resource and streams it
 * one line per message, advancing on ACK, resending on NACK and sending END_TRANSACTION at end of
 * file. The file is sent twice, first for writing and then for verification, and the activity
 * finishes on an equal version or on VERIFIED_TRANSACTION.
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

public class PelvoTraBootloaderActivity extends Activity {

    /**
     * Intent extra holding the raw resource id of the hex file; a missing extra yields 0 in
     * onCreate.
     */
    public static final String HEX_EXTRA = "hexfile";
    private static final String TAG = PelvoTraLEManager.class.getSimpleName();

    public static final byte BOOTLOADER_PROTOCOL = Constants.BOOTLOADER_PROTOCOL;

    /**
     * Command codes carried in the first data byte of each bootloader message, both sent and
     * received.
     */
    public static final byte VERSION_REQUEST = 0;
    public static final byte VERSION_RESPONSE = 1;
    public static final byte START_BOOTLOADER = 2;
    public static final byte START_TRANSACTION = 3;
    public static final byte HEX_LINE = 4;
    public static final byte ACK = 5;
    public static final byte NACK = 6;
    public static final byte END_TRANSACTION = 7;
    public static final byte VERIFIED_TRANSACTION = 8;

    /**
     * Position of the flag byte in a START_TRANSACTION payload: 0 starts a writing pass, 1 a
     * verification pass.
     */
    public static final int VERIFICATION_FLAG_INDEX = 1;

    /**
     * Major, minor and build number parsed from the first line of the hex resource, compared byte
     * by byte with the device's reply.
     */
    private byte[] localVersion = new byte[3];
    private int hexfile;
    private AlertDialog upgradeDialog;
    private ProgressDialog progressDialog;

    private PelvoTraSTDManager pelvoTraManager;
    /**
     * Built with mHandler and the bootloader protocol id; registered on each service connect and
     * unregistered on pause.
     */
    PelvoTraMessageReceiver mReceiver;
    /**
     * reader and stream are replaced at the start of each pass and closed at end of file and in
     * finish.
     */
    private BufferedReader reader;
    private InputStream stream;

    /**
     * Current step of the upgrade; it decides how ACK, NACK and START_TRANSACTION are handled and
     * whether a reconnect sends the version request again.
     */
    BOOTLOADER_STATES bootloaderState;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        hexfile = getIntent().getIntExtra(HEX_EXTRA, 0);

        bootloaderState = BOOTLOADER_STATES.IDLE;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.upgrade, upgrade_upgradeDialog);
        dialog.setNegativeButton(R.string.cancel, cancel_upgradeDialog);
        dialog.setTitle(R.string.firmware_dialog_title).setMessage(R.string.firmware_dialog_text);
        upgradeDialog = dialog.create();

        mReceiver = new PelvoTraMessageReceiver(mHandler, BOOTLOADER_PROTOCOL);

        // The first line is a header of six decimal digits, two each for major, minor and build;
        // for example "010203" parses to {1, 2, 3}.
        stream = getBaseContext().getResources().openRawResource(hexfile);
        reader = new BufferedReader(new InputStreamReader(stream));


        try {
            String localVersionString = reader.readLine();
            localVersion[0] = Byte.parseByte(localVersionString.substring(0, 2)); //Majorversion
            localVersion[1] = Byte.parseByte(localVersionString.substring(2, 4)); //Minorversion
            localVersion[2] = Byte.parseByte(localVersionString.substring(4, 6)); //Buildno
            reader.close(); // Each pass opens the file again
        } catch (IOException e) {
            Log.d(TAG, "Exception while reading local version");
        }
    }

    /**
     * Reads the next hex record, strips its leading ':' and sends HEX_LINE followed by the decoded
     * bytes; for example ":AB12" goes out as {4, 0xAB, 0x12}. At end of file it closes the
     * resource and sends END_TRANSACTION instead.
     */
    private void sendHexLine() {
        byte[] hexdata;
        byte[] data;
        String hexLine = new String();

        try {
            // Marks the start of this line so a NACK can reset the reader and resend the same
            // line. The limit covers the longest hex line, so the mark outlives a buffer refill.
            reader.mark(1024);
            hexLine = reader.readLine();
            // A null line means the file is exhausted, so this pass ends here and no HEX_LINE is
            // sent.
            if (hexLine == null) {
                try {
                    reader.close();
                    stream.close();
                    sendEndTransaction(); //send end transaction
                } catch (IOException e) {
                    Log.d(TAG, "Closing reader/stream through an exception: " + e.toString());
                }
                return;
            }
        } catch (IOException e) {
            Log.d(TAG, "Reading hex line resulted in IOException: " + e);
            finish();
        }
        hexdata = hexStringToByteArray(hexLine.substring(1)); //remove the first ":" and convert to byte array
        // One extra byte at the front holds the HEX_LINE command.
        data = new byte[hexdata.length + 1];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.put(HEX_LINE);
        byteBuffer.put(hexdata);
        Log.d(TAG, "Hex Line Sent");
        pelvoTraManager.sendMessage(BOOTLOADER_PROTOCOL, data, 2000);
    }

    /**
     * Starts the exchange; the reply arrives in mHandler as VERSION_RESPONSE. It needs
     * pelvoTraManager and progressDialog, which onServiceConnected sets before calling it.
     */
    private void sendVersionRequest() {
        byte[] data;

        data = new byte[1];
        data[0] = VERSION_REQUEST;
        Log.d(TAG, "Version Request Sent");
        pelvoTraManager.sendMessage(BOOTLOADER_PROTOCOL, data, 1000);
        bootloaderState = BOOTLOADER_STATES.VERSION_REQUEST_SENT;
        progressDialog.setMessage("Requesting Version from Device");
    }

    /**
     * Sent when the user accepts the upgrade; moving to WAITING_FOR_START_WRITING also keeps
     * openUpgradeDialog from showing the dialog again.
     */
    private void sendStartBootloader() {
        byte[] data;

        data = new byte[1];
        data[0] = START_BOOTLOADER;
        Log.d(TAG, "Start Bootloader Sent");
        pelvoTraManager.sendMessage(BOOTLOADER_PROTOCOL, data, 1000);
        bootloaderState = BOOTLOADER_STATES.WAITING_FOR_START_WRITING;
        progressDialog.setMessage("Device preparing for upgrade");
    }

    /**
     * Sends END_TRANSACTION only during a sending pass and moves to the matching wait state. The
     * order of the two checks matters: the first sets WAITING_FOR_START_VERIFICATION, which the
     * second does not match, so at most one message goes out per call.
     */
    private void sendEndTransaction() {
        byte[] data;

        data = new byte[1];
        data[0] = END_TRANSACTION;
        Log.d(TAG, "End Transaction Sent");
        if (bootloaderState == BOOTLOADER_STATES.SENDING_HEX_WRITING) {
            bootloaderState = BOOTLOADER_STATES.WAITING_FOR_START_VERIFICATION;
            pelvoTraManager.sendMessage(BOOTLOADER_PROTOCOL, data, 1000);
        }

        if (bootloaderState == BOOTLOADER_STATES.SENDING_HEX_VERIFYING) {
            bootloaderState = BOOTLOADER_STATES.WAITING_FOR_VERIFICATION;
            pelvoTraManager.sendMessage(BOOTLOADER_PROTOCOL, data, 1000);
        }
    }

    /**
     * Handles each bootloader message by the command code in data[0]; the later bytes are that
     * command's arguments.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            PelvoTraMessage message = (PelvoTraMessage) msg.obj;
            byte command = message.data[0];

            switch (command) {
                case VERSION_RESPONSE:
                    Log.d(TAG, "Version Response Received");

                    // Compares major, then minor, then build as signed bytes, and offers the
                    // upgrade only when the local version is higher. For example local {1, 3, 0}
                    // against device {1, 2, 9} takes the second upgrade branch; an equal version
                    // counts as already upgraded and finishes.
                    if (localVersion[0] == message.data[1] && localVersion[1] == message.data[2] && localVersion[2] == message.data[3]) {
                        bootloaderState = BOOTLOADER_STATES.VERIFIED;
                        finish();
                    } else if (localVersion[0] > message.data[1]) {
                        openUpgradeDialog();
                    } else if (localVersion[0] == message.data[1] && localVersion[1] > message.data[2]) {
                        openUpgradeDialog();
                    } else if (localVersion[0] == message.data[1] && localVersion[1] == message.data[2] && localVersion[2] > message.data[3]) {
                        openUpgradeDialog();
                    }
                    break;
                case START_TRANSACTION:
                    Log.d(TAG, "Start Transaction Received");

                    // Each pass opens the resource again so it starts from the top, whatever the
                    // previous pass left in the reader.
                    stream = getBaseContext().getResources().openRawResource(hexfile);
                    reader = new BufferedReader(new InputStreamReader(stream));

                    try {
                        reader.readLine(); //Discard Version Info
                    } catch (IOException e) {
                        Log.d(TAG, "Reading hex line resulted in IOException: " + e);
                        finish();
                    }

                    pelvoTraManager.cancelResponses();

                    // Flag 0 starts writing in any state; flag 1 is ignored unless a writing pass
                    // has ended with END_TRANSACTION.
                    switch (message.data[VERIFICATION_FLAG_INDEX]) {
                        case 0://not verfiying so writing
                            progressDialog.setMessage("Programming Device");
                            sendHexLine();
                            bootloaderState = BOOTLOADER_STATES.SENDING_HEX_WRITING;
                            break;
                        case 1:
                            if (bootloaderState == BOOTLOADER_STATES.WAITING_FOR_START_VERIFICATION) {
                                progressDialog.setMessage("Verifying Upgrade");
                                sendHexLine();
                                bootloaderState = BOOTLOADER_STATES.SENDING_HEX_VERIFYING;
                            }
                            break;
                    }
                    break;
                // An ACK means the last line was accepted, so the next one follows; outside a
                // sending pass it is ignored.
                case ACK:
                    Log.d(TAG, "Ack Received");
                    switch (bootloaderState) {
                        case SENDING_HEX_WRITING:
                            sendHexLine();
                            break;
                        case SENDING_HEX_VERIFYING:
                            sendHexLine();
                            break;
                        default:
                            break;
                    }
                    break;
                // A NACK rewinds the reader to the mark set in sendHexLine, so the same line is
                // sent again.
                case NACK:
                    Log.d(TAG, "Nack Received");
                    switch (bootloaderState) {
                        case SENDING_HEX_WRITING:
                            try {
                                reader.reset();
                                sendHexLine();
                            } catch (IOException e) {
                                Log.d(TAG, "Resetting the reader caused an IOException: " + e);
                                finish();
                            }
                            break;
                        case SENDING_HEX_VERIFYING:
                            try {
                                reader.reset();
                                sendHexLine();
                            } catch (IOException e) {
                                Log.d(TAG, "Resetting the reader caused an IOException: " + e);
                                finish();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Final step: the device reports the verified transfer and the activity closes.
                case VERIFIED_TRANSACTION:
                    Log.d(TAG, "Verified Received");
                    bootloaderState = BOOTLOADER_STATES.VERIFIED;
                    finish();
                    break;
                default:
            }
        }
    };

    /**
     * Accepting sends START_BOOTLOADER; the writing pass then begins when mHandler receives
     * START_TRANSACTION.
     */
    private DialogInterface.OnClickListener upgrade_upgradeDialog = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            sendStartBootloader();
        }
    };
    /**
     * Cancelling closes the activity without sending anything to the device.
     */
    private DialogInterface.OnClickListener cancel_upgradeDialog = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    };

    /**
     * Expects an even number of hex digits; each pair becomes one byte, high digit first, so "1f"
     * gives (1 << 4) + 15 = 31.
     */
    public static byte[] hexStringToByteArray(String s) { //converts a hex string to its byte array values, e.g. "0a" => 0x0a
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Steps in order: version check, start requested, writing pass, wait for verification start,
     * verification pass, wait for result, done.
     */
    public enum BOOTLOADER_STATES {
        IDLE,
        VERSION_REQUEST_SENT,
        WAITING_FOR_START_WRITING,
        SENDING_HEX_WRITING,
        WAITING_FOR_START_VERIFICATION,
        SENDING_HEX_VERIFYING,
        WAITING_FOR_VERIFICATION,
        VERIFIED
    }

    /**
     * Shows the dialog only if it is not already on screen and START_BOOTLOADER has not been sent,
     * since each reconnect can bring another version response.
     */
    private void openUpgradeDialog() {
        if (!upgradeDialog.isShowing() && bootloaderState != BOOTLOADER_STATES.WAITING_FOR_START_WRITING) {
            upgradeDialog.show();
        }
    }

    /**
     * Code to manage Service lifecycle.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. The service runs in the same
            // process, so we can cast to our particular class.
            PelvoTraSTDManager.LocalBinder b = (PelvoTraSTDManager.LocalBinder) service;
            pelvoTraManager = b.getService();

            if (progressDialog != null) {
                progressDialog.dismiss(); // The one from before a pause
            }
            // A new dialog is made on every connect after the old one is dismissed, so only one is
            // on screen.
            progressDialog = new ProgressDialog(PelvoTraBootloaderActivity.this);
            progressDialog.setCancelable(true);
            progressDialog.setTitle(R.string.firmware_progress_title);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();

            // Registered before the version request is sent so that its reply can be received.
            pelvoTraManager.registerMessageReceiver(mReceiver);

            // A reconnect after the upgrade has started leaves the transfer in its state.
            if ((bootloaderState == BOOTLOADER_STATES.IDLE) || (bootloaderState == BOOTLOADER_STATES.VERSION_REQUEST_SENT)) {
                sendVersionRequest();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            pelvoTraManager = null;
        }
    };

    // -------Lifecycle---------------------------
    @Override
    protected void onResume() {
        super.onResume();
        // Bind to the service
        Intent intent = new Intent(this, PelvoTraSTDManager.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        // Binding follows resume and pause. Every resume reconnects, and onServiceConnected then
        // sends a fresh version request unless the upgrade has started.
        if (pelvoTraManager != null) {
            if (mReceiver != null)
                pelvoTraManager.unregisterMessageReceiver(mReceiver);
            unbindService(mConnection);
        }
        super.onPause();
    }

    /**
     * Closes the hex resource on every exit path, including an equal version, the cancel button
     * and the final verification.
     */
    @Override
    public void finish() {
        if (progressDialog != null) { // Made when the service connects
            progressDialog.dismiss();
        }
        try {
            reader.close();
            stream.close();
        } catch (IOException e) {
            Log.d(TAG, "Closing reader/stream through an exception: " + e.toString());
        }
        super.finish();
    }
}
