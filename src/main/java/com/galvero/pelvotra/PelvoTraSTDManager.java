package com.galvero.pelvotra;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Service that connects to a bonded classic Bluetooth device over RFCOMM and frames messages over
 * the socket's streams, in the same frames as PelvoTraLEManager. Socket reads and state changes of
 * the connect thread are handed to the main thread, where all other work is done.
 */
public class PelvoTraSTDManager extends Service {

    private final static String TAG = PelvoTraSTDManager.class.getSimpleName();
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Message.what values of the main thread handler
    private static final int DATA_RECEIVED = 1;
    private static final int STATE_RECEIVED = 2;

    private BluetoothAdapter mAdapter; // Phone BT adapter
    private BluetoothDevice bluetoothDevice; // Bonded device to connect to
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private String deviceName; // Device name obtained from intent
    private ConnectionState connectionState;

    private int transmitCount; // Current message count
    private byte[] frame = new byte[260]; // Received frame: start, length, index, protocol, data, checksum
    private int frameLength; // Bytes of frame received so far

    private Set<PendingResponse> pendingResponses = new HashSet<>();
    private Set<PelvoTraMessageReceiver> messageReceivers = new HashSet<>(); // List of external message receivers
    private Set<Handler> stateChangeHandlers = new HashSet<>(); // List of external handlers that want state change notifications

    private final Handler responseHandler = new Handler(); // Schedules the resends of unanswered messages

    private final Handler mainHandler = new Handler() {
        public void handleMessage(Message message) {
            if (message.what == DATA_RECEIVED) {
                processIncomingData((byte[]) message.obj);
            } else {
                setConnectionState((ConnectionState) message.obj);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);

        try {
            deviceName = intent.getStringExtra("devicename");
        } catch (Exception e) {
            Log.e(TAG, "Intent did not contain a device name. Exception: " + e.toString());
        }

        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null) { // Does device have BT hardware?
            setConnectionState(ConnectionState.BLUETOOTH_NOT_AVAILABLE);
        } else if (!mAdapter.isEnabled()) {
            setConnectionState(ConnectionState.BLUETOOTH_DISABLED);
        } else {
            isPaired();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        closeSocket();
        super.onDestroy();
    }

    // True when the found device, or a bonded device with the device name, is bonded. The state
    // moves to NOT_CONNECTED or DEVICE_NOT_PAIRED only when that changes it.
    public boolean isPaired() {
        if ((bluetoothDevice == null) || (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED)) {
            for (BluetoothDevice bondedDevice : mAdapter.getBondedDevices()) {
                if (deviceName.equals(bondedDevice.getName())) {
                    bluetoothDevice = bondedDevice;
                }
            }
        }

        boolean paired = (bluetoothDevice != null) && (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED);
        ConnectionState newState = paired ? ConnectionState.NOT_CONNECTED : ConnectionState.DEVICE_NOT_PAIRED;
        if (connectionState != newState) {
            setConnectionState(newState);
        }
        return paired;
    }

    // Opens the RFCOMM socket off the main thread, then reads from it until it fails
    public void connectToDevice() {
        new Thread() {
            public void run() {
                InputStream inputStream;
                try {
                    closeSocket();
                    socket = bluetoothDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    mAdapter.cancelDiscovery();
                    socket.connect();
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                } catch (IOException e) {
                    Log.e(TAG, "Unable to connect: " + e.toString());
                    mainHandler.obtainMessage(STATE_RECEIVED, ConnectionState.CONNECTION_FAILED).sendToTarget();
                    return;
                }
                mainHandler.obtainMessage(STATE_RECEIVED, ConnectionState.CONNECTED).sendToTarget();

                byte[] buffer = new byte[1024];
                try {
                    int count;
                    while ((count = inputStream.read(buffer)) >= 0) {
                        mainHandler.obtainMessage(DATA_RECEIVED, Arrays.copyOf(buffer, count)).sendToTarget();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Connection lost: " + e.toString());
                }
                closeSocket();
                mainHandler.obtainMessage(STATE_RECEIVED, ConnectionState.CONNECTION_LOST).sendToTarget();
            }
        }.start();
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.d(TAG, "Closing the socket through an exception: " + e.toString());
            }
        }
    }

    public void sendMessage(byte protocol, byte[] data) {
        if (getConnectionState() == ConnectionState.CONNECTED) {
            write(createMessage(protocol, data));
        }
    }

    // Sends the message again every period, up to 3 times, until a response arrives
    public void sendMessage(byte protocol, byte[] data, int period) {
        if (getConnectionState() == ConnectionState.CONNECTED) {
            PelvoTraMessage msg = createMessage(protocol, data);
            write(msg);
            PendingResponse pendingResponse = new PendingResponse(msg, period);
            pendingResponses.add(pendingResponse);
            responseHandler.postDelayed(pendingResponse, period);
        }
    }

    public void cancelResponses() {
        responseHandler.removeCallbacksAndMessages(null);
        pendingResponses.clear();
    }

    private PelvoTraMessage createMessage(byte protocol, byte[] data) {
        PelvoTraMessage msg = new PelvoTraMessage();
        msg.start_byte = PelvoTraLEManager.START_BYTE;
        msg.message_length = (byte) data.length;
        msg.message_index = (byte) transmitCount++;
        msg.protocol_id = protocol;
        msg.data = data;
        return msg;
    }

    private void write(PelvoTraMessage msg) {
        try {
            outputStream.write(msg.getPacket());
            outputStream.flush();
            Log.d(TAG, "Message sent: " + PelvoTraLEManager.bytesToHex(msg.getPacket()));
        } catch (IOException e) {
            Log.e(TAG, "Unable to send message: " + e.toString());
        }
    }

    // Collects frames across reads: start byte, length, index, protocol, length data bytes and a
    // checksum that makes the bytes after the start byte sum to 0 modulo 256
    private void processIncomingData(byte[] data) {
        Log.d(TAG, "Data Received: " + PelvoTraLEManager.bytesToHex(data));
        for (byte b : data) {
            if ((frameLength > 0) || (b == PelvoTraLEManager.START_BYTE)) {
                frame[frameLength++] = b;
            }
            if ((frameLength > 1) && (frameLength == (frame[1] & 0xFF) + 5)) {
                frameLength = 0;
                byte checksum = 0;
                for (int i = 1; i < (frame[1] & 0xFF) + 5; i++) {
                    checksum += frame[i];
                }
                if (checksum == 0) {
                    dispatchFrame();
                } else {
                    Log.d(TAG, "Received message with bad checksum");
                }
            }
        }
    }

    // A response settles the request whose index is its data[0]; other messages go to the
    // receivers of their protocol
    private void dispatchFrame() {
        PelvoTraMessage message = new PelvoTraMessage();
        message.start_byte = frame[0];
        message.message_length = frame[1];
        message.message_index = frame[2];
        message.protocol_id = frame[3];
        // One byte more than the length, so a message without data still has data[0]
        message.data = new byte[1 + (frame[1] & 0xFF)];
        System.arraycopy(frame, 4, message.data, 0, frame[1] & 0xFF);

        if (message.protocol_id == Constants.RESPONSE_PROTOCOL) {
            for (PendingResponse pendingResponse : pendingResponses) {
                if (pendingResponse.msg.message_index == message.data[0]) {
                    responseHandler.removeCallbacks(pendingResponse);
                    pendingResponses.remove(pendingResponse);
                    break;
                }
            }
            return;
        }
        for (PelvoTraMessageReceiver receiver : messageReceivers) {
            if (message.protocol_id == receiver.getProtocolType()) {
                receiver.getHandler().obtainMessage(PelvoTraLEManager.RECEIVED_MESSAGE, message).sendToTarget();
            }
        }
    }

    public void registerMessageReceiver(PelvoTraMessageReceiver messageReceiver) {
        if (messageReceiver != null) {
            messageReceivers.add(messageReceiver);
        }
    }

    public void unregisterMessageReceiver(PelvoTraMessageReceiver receiver) {
        messageReceivers.remove(receiver);
    }

    public void registerStateChangeHandler(Handler handler) {
        if (handler != null) {
            stateChangeHandlers.add(handler);
            handler.obtainMessage(PelvoTraLEManager.STATE_CHANGE, connectionState).sendToTarget(); // Send the initial connection state at the time of registration
        }
    }

    public void unregisterStateChangeHandler(Handler handler) {
        stateChangeHandlers.remove(handler);
    }

    public enum ConnectionState {
        BLUETOOTH_NOT_AVAILABLE,
        BLUETOOTH_DISABLED,
        DEVICE_NOT_PAIRED,
        NOT_CONNECTED,
        CONNECTED,
        CONNECTION_FAILED,
        CONNECTION_LOST
    }

    // Resends its message every period while retries are left, then gives up
    private class PendingResponse implements Runnable {
        private PelvoTraMessage msg;
        private int period;
        private int retryCount = 3;

        public PendingResponse(PelvoTraMessage msg, int period) {
            this.msg = msg;
            this.period = period;
        }

        public void run() {
            if (retryCount > 0) {
                retryCount--;
                Log.d(TAG, "Retrying Message: " + PelvoTraLEManager.bytesToHex(msg.getPacket()));
                write(msg);
                responseHandler.postDelayed(this, period);
            } else {
                pendingResponses.remove(this); // Give up after the last retry
            }
        }
    }

    public class LocalBinder extends Binder {
        public PelvoTraSTDManager getService() {
            return PelvoTraSTDManager.this; // Return this instance so clients can call public methods
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public BluetoothAdapter getmAdapter() {
        return mAdapter;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    // Sets the device connection state and notifies all registered state change handlers
    private void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
        Log.i(TAG, "Connection State changed to " + connectionState);
        for (Handler receiver : stateChangeHandlers) {
            receiver.obtainMessage(PelvoTraLEManager.STATE_CHANGE, connectionState).sendToTarget();
        }
    }
}
