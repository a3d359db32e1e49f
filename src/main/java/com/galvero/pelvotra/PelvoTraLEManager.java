package com.galvero.pelvotra;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Service that scans for a named BLE device, tries each one found in turn, authenticates it, then
 * frames messages over a TX/RX characteristic pair. GATT callbacks arrive on a Bluetooth binder
 * thread.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PelvoTraLEManager extends Service {

    // Constants
    public final static byte START_BYTE = (byte) 0x95;
    /**
     * Protocol ID compared against data[1] of a response, the protocol being answered.
     */
    public final static byte AUTHENTICATE_CONNECTION = 0x00;
    /**
     * Message.what values sent to registered handlers.
     */
    public final static int STATE_CHANGE = 1;
    public final static int RECEIVED_MESSAGE = 2;

    private final static String TAG = PelvoTraLEManager.class.getSimpleName();
    private static final UUID SERVICE_BLUETOOTH_DATA_CHANNEL = UUID.fromString("0000FFE5-0000-1000-8000-00805F9B34FB");
    private static final UUID SERVICE_SERIAL_DATA_CHANNEL = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    private static final UUID CHARACTERISTIC_TX = UUID.fromString("0000FFE9-0000-1000-8000-00805F9B34FB"); // Write/Noresponse
    private static final UUID CHARACTERISTIC_RX = UUID.fromString("0000FFE4-0000-1000-8000-00805F9B34FB"); // Notify/indicate
    /**
     * Standard Client Characteristic Configuration descriptor, written to turn on notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Timing constants
    private static final long SCAN_PERIOD = 5000; // Time in ms to scan for devices. Devices are tried as soon as they are found
    private static final long RETRY_PERIOD = 250; // Time in ms before an unacknowledged write is retried
    private static final int AUTHENTICATION_TIMEOUT = 2000; // Time to allow for authentication to complete after a connection with a device is made

    // Bluetooth Objects
    private BluetoothAdapter mBluetoothAdapter; // Phone BT adapter
    private BluetoothManager mBluetoothManager; // BT Manager
    private BluetoothDevice device; // Selected device to pair with
    private BluetoothGatt mBluetoothGatt; // GATT object, will manage BLE connection and its services
    public BluetoothGattCharacteristic txCharacteristic; // Characteristic used for writing data
    public BluetoothGattCharacteristic rxCharacteristic; // Characteristic used for reading data
    public boolean pendingWrite = false; // Flag used to determine if more data can be written. True if data has been written and callback has yet to be received, false otherwise
    private String deviceName; // Device name obtained from intent
    private String deviceAddress; // Address of device that was actually used
    private ArrayList<String> deviceAddresses = new ArrayList<>(); // List of discovered device addresses used for trying multiple devices

    // Scan objects and data
    private BLEScanner mBLEScanner; // Scanner object
    private Handler scanTimeoutHandler; // Handler to signal the end of the scan
    private boolean scanRunning = false; // Flag to indicate that a scan is still running 
    private boolean tryingDevice = false; // Flag to indicate that a connection attempt to a found device is in progress

    private ConnectionState connectionState; // State of the device, whether it is disconnected, connecting, authenticating, etc.

    public BLEScanner.ScanResultInterface scanResultCallback = new BLEScanner.ScanResultInterface() {
        @Override
        public void onScanResult(BluetoothDevice newDevice) {
            // Addresses are deduplicated, so a device advertising repeatedly is listed once.
            if (!deviceAddresses.contains(newDevice.getAddress())) {
                Log.i(TAG, "Device found: " + newDevice.getAddress());
                deviceAddresses.add(newDevice.getAddress());

                // Only the first new device is tried at once. Later ones wait in deviceAddresses
                // for tryAnotherDevice.
                if (!tryingDevice) {
                    if (getConnectionState() != ConnectionState.CONNECTED) {
                        tryingDevice = true;
                        deviceAddress = newDevice.getAddress(); // Save the first device to try. If it fails the others in the list will be attempted
                        setConnectionState(ConnectionState.DISCONNECTED);
                    }
                }
            }
        }
    };

    private ConnectionState tempConnectionState; // Current connection state, maintained in case this is changed by a scan in the middle of a connect attempt
                                                 // e.g. Device not found error, after an actual failed connection. This would normally occur immediately if a
                                                 // device isn't in range but if it is in range present the actual error.

    // Message objects and data
    private Handler sendMessageHandler; // Handler to schedule retransmissions
    private List<PelvoTraMessage> pendingMessages; // Queue of messages that need to be written
    private int transmitCount; // Current message count
    private PelvoTraMessage message;
    private byte checksum;
    private MessageState message_state; // Current state of the receive message parsing state machine

    private Handler authenticationTimeoutHandler; // Timeout handler that waits after attempting to connect to device for successful authentication time, if it doesn't connect within this time it
                                                  // can be assumed not to be a SEE Blue device
    private Runnable retryRunnable = new Runnable() {
        public void run() {
            if (pendingMessages.get(0) != null) {
                txCharacteristic.setValue(pendingMessages.get(0).getPacket());
                mBluetoothGatt.writeCharacteristic(txCharacteristic);
                sendMessageHandler.postDelayed(retryRunnable, RETRY_PERIOD);
                Log.d(TAG, "Retrying Message: " + bytesToHex(pendingMessages.get(0).getPacket()));
            }
        }
    };

    // Synchronized, as the Timer threads of PendingResponse remove themselves; iterations hold its lock
    private Set<PendingResponse> pendingResponses = Collections.synchronizedSet(new HashSet<PendingResponse>());

    // Receiver objects
    private PelvoTraMessageReceiver internalReceiver;
    private Set<PelvoTraMessageReceiver> messageReceivers = new HashSet<>(); // List of external message receivers
    private Set<Handler> stateChangeHandlers = new HashSet<>(); // List of external handlers that want state change notifications

    // Interface for callbacks when an event has occurred to the BLE device
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "Device connection state change: " + mBluetoothGatt.getDevice().getAddress() + " State: " + newState);

            // A failed attempt while CONNECTING moves on to the next found device. Once none are
            // left, the failure waits for the scan's end if a scan is still running.
            if ((getConnectionState() == ConnectionState.CONNECTING) && (status != BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothGatt.STATE_DISCONNECTED)) {
                if (!tryAnotherDevice()) {
                    tryingDevice = false;
                    if (scanRunning) {
                        tempConnectionState = ConnectionState.CONNECTION_FAILED;
                    } else {
                        setConnectionState(ConnectionState.CONNECTION_FAILED);
                    }
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!tryingDevice) { // Update as long as we aren't trying a new device
                    // A refusal or failure already recorded, now or held for scan end, is kept
                    // instead of being overwritten with CONNECTION_LOST.
                    if (getConnectionState() != ConnectionState.CONNECTION_REFUSED
                            && getConnectionState() != ConnectionState.CONNECTION_FAILED
                            && tempConnectionState != ConnectionState.CONNECTION_REFUSED
                            && tempConnectionState != ConnectionState.CONNECTION_FAILED) { // Only update the connection state if we haven't specified a reason (preventing false CONNECTION_LOST errors)
                        setConnectionState(ConnectionState.CONNECTION_LOST);
                    }
                }

                // If we disconnect/The connection fails, clear the handler to prevent anything past it from getting sent as we will not be able to read a response
                sendMessageHandler.removeCallbacksAndMessages(null);

                // Do the same for pending responses, they will fail as well.
                pendingMessages.clear();
                // A write still outstanding gets no callback now, so the next message, after a
                // reconnect, is written at once.
                pendingWrite = false;
                // Cancelling stops each Timer thread, so nothing is re-queued after the link is
                // gone.
                synchronized (pendingResponses) {
                    for (PendingResponse pendingResponse : pendingResponses) {
                        pendingResponse.cancel();
                    }
                    pendingResponses.clear();
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService bluetoothDataService;

                // Look for the bluetooth data channel service as it probably means it's a SEE Blue device
                bluetoothDataService = gatt.getService(SERVICE_BLUETOOTH_DATA_CHANNEL);
                if (bluetoothDataService != null) {
                    Log.i(TAG, "Tx Characteristic Found");
                    txCharacteristic = bluetoothDataService.getCharacteristic(CHARACTERISTIC_TX);
                }

                // Look for the serial data channel as if it's a SEE Blue device, it will have this service
                bluetoothDataService = gatt.getService(SERVICE_SERIAL_DATA_CHANNEL);
                if (bluetoothDataService != null) {
                    Log.i(TAG, "Rx Characteristic Found");
                    rxCharacteristic = bluetoothDataService.getCharacteristic(CHARACTERISTIC_RX);

                    // Enable notification for read
                    gatt.setCharacteristicNotification(rxCharacteristic, true);
                    BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                }

                // Once both characteristics are found, start authenticating the connection
                if ((rxCharacteristic != null) && (txCharacteristic != null)) {
                    // Set timeout to finish attempting to authenticate SEE Blue device
                    authenticationTimeoutHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (!tryAnotherDevice()) {
                                tryingDevice = false;
                                if (scanRunning) {
                                    tempConnectionState = ConnectionState.CONNECTION_FAILED;
                                } else {
                                    setConnectionState(ConnectionState.CONNECTION_FAILED);
                                }
                            }
                        }
                    }, AUTHENTICATION_TIMEOUT);
                    // Must come before AuthenticateConnection, because sendMessage drops anything
                    // sent outside CONNECTED or AUTHENTICATING.
                    setConnectionState(ConnectionState.AUTHENTICATING);
                    AuthenticateConnection();
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Characteristic Read: UUID = " + characteristic.getUuid().toString() + " Value: " + characteristic.getValue().toString());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            processIncomingData(characteristic.getValue());
            Log.i(TAG, "Characteristic Changed: UUID = " + characteristic.getUuid().toString() + " Value: " + bytesToHex(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "Write to Characteristic Success!");
            // Also removes the pending retryRunnable, so the message just sent is not written
            // again.
            sendMessageHandler.removeCallbacksAndMessages(null); // Remove all postings to the sendMessage handler because the next message needs to be allowed to fire without the current one being an issue later on
            // The head is dropped whatever the write status was.
            pendingMessages.remove(0);
            if (pendingMessages.isEmpty()) {
                pendingWrite = false;
            } else {
                PelvoTraMessage msg = pendingMessages.get(0);
                Log.d(TAG, "Message sent: " + bytesToHex(msg.getPacket()));
                txCharacteristic.setValue(msg.getPacket());
                mBluetoothGatt.writeCharacteristic(txCharacteristic);
            }
        }
    };

    // Handler used by the manager for its own messages, handles the response to the authentication request
    private final Handler internalMessageHandler = new Handler() {
        public void handleMessage(Message inboundMessage) {
            // Parse out message packet and post to handler
            PelvoTraMessage message = (PelvoTraMessage) inboundMessage.obj;
            // Response layout: data[0] request index, data[1] requested protocol, data[2..3]
            // result. Shorter payloads are ignored.
            if ((message.protocol_id == Constants.RESPONSE_PROTOCOL) && (message.data != null) && (message.data.length > 3)) {
                switch (message.data[1]) { // Requested protocol ID
                    case AUTHENTICATE_CONNECTION:
                        // Cleared on any authentication reply, accepted or refused, so the timeout
                        // can no longer move on to another device.
                        authenticationTimeoutHandler.removeCallbacksAndMessages(null); // Remove the authenticationTimeout timer since we know this connection will succeed
                        if ((message.data[2] == (byte) 0x60) && (message.data[3] == (byte) 0x60)) { // Connection accepted
                            tryingDevice = false;
                            setConnectionState(ConnectionState.CONNECTED);
                        } else {
                            if (!tryAnotherDevice()) {
                                tryingDevice = false;
                                if (scanRunning) {
                                    tempConnectionState = ConnectionState.CONNECTION_REFUSED; // Wait until the scan finishes to apply this connection state
                                } else {
                                    setConnectionState(ConnectionState.CONNECTION_REFUSED);
                                }
                            }
                            // A refused device is dropped even when another candidate is being
                            // tried next.
                            mBluetoothGatt.disconnect();
                        }
                        break;
                }
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Fires only once the adapter is fully off, not while it is turning off.
                if((mBluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_OFF) && (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF)) { // TODO: Add disconnect if the adapter is turned off. Should the connection state already disconnect when this occurs? If so, add a check?
                    setConnectionState(ConnectionState.BLUETOOTH_DISABLED);
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);

        // Initialize handlers, on the first start only, so that what they hold can still be removed
        if (sendMessageHandler == null) {
            scanTimeoutHandler = new Handler();
            sendMessageHandler = new Handler();
            authenticationTimeoutHandler = new Handler();
        }

        try {
            // With START_STICKY a restarted service can get a null intent; the catch covers that.
            deviceName = intent.getStringExtra("devicename");
        } catch (Exception e) {
            Log.e(TAG, "Intent did not contain a device name. Exception: " + e.toString());
        }

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                setConnectionState(ConnectionState.BLUETOOTH_NOT_AVAILABLE);
                // START_STICKY is returned even without Bluetooth, so the service stays alive and
                // reports BLUETOOTH_NOT_AVAILABLE.
                return START_STICKY;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) { // Does device have BT hardware?
            setConnectionState(ConnectionState.BLUETOOTH_NOT_AVAILABLE);
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
        } else {
            // Has BT been disabled?
            if (mBluetoothAdapter.isEnabled()) {
                setConnectionState(ConnectionState.DEVICE_NOT_FOUND);
            } else {
                setConnectionState(ConnectionState.BLUETOOTH_DISABLED);
            }

            // The scanner, queue, parser and receivers are set up only when an adapter exists, and
            // once, so that a later start command neither loses the running scan or the queued
            // messages nor registers the receivers twice.
            if (internalReceiver == null) {
                // Initialize scanner
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBLEScanner = new OldBLEScanner(mBluetoothAdapter, scanResultCallback);
                } else {
                    mBLEScanner = new NewBLEScanner(mBluetoothAdapter, scanResultCallback);
                }

                tempConnectionState = ConnectionState.UNKNOWN;

                transmitCount = 0;
                pendingMessages = Collections.synchronizedList(new ArrayList<PelvoTraMessage>());
                message_state = MessageState.WAITING_FOR_START_BYTE;

                // Register internal receiver
                internalReceiver = new PelvoTraMessageReceiver(internalMessageHandler, Constants.INTERNAL_PROTOCOL);
                registerMessageReceiver(internalReceiver);

                // Register internal receiver for state changes
                registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Registered with the internal receiver, only once an adapter was found
        if (internalReceiver != null) {
            unregisterReceiver(mReceiver);
            // Stops the retries, which would otherwise write through the client closed below
            sendMessageHandler.removeCallbacksAndMessages(null);
            cancelResponses();
        }

        disconnect();
        close();

        super.onDestroy();
    }

    // Scans for BLE devices for a set amount of time, specified in SCAN_PERIOD.
    //
    // On discovery each device will be checked against a list of already found devices, if the address hasn't been seen before it will be added
    // and if a connection is not being attempted, will try to connect to it. Devices are connected to one at a time and if unsuccessful are disconnected and
    // the next device is tried. Once dealt with, the next device is checked for and the cycle continues.
    public void scanBLEDevices() {
        // Stop scan after scan period if state hasn't already changed
        scanTimeoutHandler.postDelayed(new Runnable() {
            // Publishes the held result only if nothing is connected or being tried. An empty list
            // means DEVICE_NOT_FOUND. Otherwise tempConnectionState is used, which is UNKNOWN when
            // no failure was recorded.
            public void run() {
                Log.i(TAG, "Scan Finished");
                scanRunning = false;
                mBLEScanner.StopScan();
                if (getConnectionState() != ConnectionState.CONNECTED && !tryingDevice) {
                    if (deviceAddresses.isEmpty()) {
                        setConnectionState(ConnectionState.DEVICE_NOT_FOUND);
                    } else {
                        // If scan is finished, devices have been checked since we should be in the disconnected state, return the connection state maintained if needed
                        setConnectionState(tempConnectionState);
                    }
                }
            }
        }, SCAN_PERIOD);

        // Each call posts its own timeout and resets the list and held state, so results from an
        // earlier scan do not carry over.
        scanRunning = true;
        tryingDevice = false;
        deviceAddresses.clear();
        tempConnectionState = ConnectionState.UNKNOWN;
        Log.i(TAG, "Scanning for device");
        mBLEScanner.StartScan(deviceName);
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
            // The current state is sent at once, and it is null before the first start command.
            handler.obtainMessage(STATE_CHANGE, connectionState).sendToTarget(); // Send the initial connection state at the time of registration
        }
    }

    public void unregisterStateChangeHandler(Handler handler) {
        stateChangeHandlers.remove(handler);
    }

    public enum ConnectionState {
        BLUETOOTH_NOT_AVAILABLE,
        BLUETOOTH_DISABLED,
        DEVICE_NOT_FOUND,
        DISCONNECTED,
        CONNECTING,
        AUTHENTICATING,
        CONNECTED,
        CONNECTION_FAILED,
        CONNECTION_LOST,
        CONNECTION_REFUSED,
        UNKNOWN
    }

    // State machine states
    private enum MessageState {
        WAITING_FOR_START_BYTE,
        WAITING_FOR_MESSAGE_ID,
        WAITING_FOR_MESSAGE_LENGTH,
        WAITING_FOR_PROTOCOL_ID,
        RECEIVING_DATA,
        MESSAGE_COMPLETE
    }

    /**
     * Runs on its own Timer thread, not the thread of the Handlers. Each instance owns one Timer,
     * and cancel stops that thread as well.
     */
    private class PendingResponse extends TimerTask {
        private Timer timer;

        private PelvoTraMessage msg;
        private int retryCount = 0;

        public PendingResponse(PelvoTraMessage msg, int period, int retryCount) {
            this.msg = msg;
            this.retryCount = retryCount;

            timer = new Timer();
            timer.schedule(this, period, period); // Execute after period then execute every period
        }

        @Override
        public boolean cancel() {
            timer.cancel();
            return super.cancel();
        }

        public void run() {
            if (retryCount > 0) {
                retryCount--;
                // The message is always re-queued, but written here only when no write is
                // outstanding. Otherwise it waits for the queue to drain.
                pendingMessages.add(msg);
                if (!pendingWrite) {
                    pendingWrite = true;
                    Log.d(TAG, "Retrying Message: " + bytesToHex(pendingMessages.get(0).getPacket()));
                    txCharacteristic.setValue(pendingMessages.get(0).getPacket());
                    mBluetoothGatt.writeCharacteristic(txCharacteristic);
                }
            } else {
                cancel();
                pendingResponses.remove(this); // Give up after the last retry
            }
        }
    }

    public class LocalBinder extends Binder {
        public PelvoTraLEManager getService() {
            // Same-process binding only; clients call the service object directly.
            return PelvoTraLEManager.this; // Return this instance so clients can call public methods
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

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    // Sets the device connection state and notifies all registered state change handlers
    private void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
        Log.i(TAG, "Connection State changed to " + this.getConnectionState().toString());
        // Every registered handler is notified, even when the state did not change.
        for (Handler receiver : stateChangeHandlers) {
            receiver.obtainMessage(STATE_CHANGE, this.connectionState).sendToTarget();
        }
    }

    ////////////////////////////////////////
    //                                    //
    //          BLE METHODS               //
    //                                    //
    ////////////////////////////////////////

    public boolean connect() {
        if ((mBluetoothAdapter == null) || (deviceAddress == null)) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device. Try to reconnect.
        device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
        // One GATT client is kept. The same device is reused, rediscovering services if it is
        // already connected. A different device closes the old client first.
        if (mBluetoothGatt == null) {
            // autoConnect false asks for a direct connection attempt rather than waiting in the
            // background.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        } else {
            if (mBluetoothGatt.getDevice().equals(device)) {
                if (mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
                } else {
                    mBluetoothGatt.connect();
                }
            } else {
                mBluetoothGatt.close();
                mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            }
        }

        setConnectionState(ConnectionState.CONNECTING);

        return true;
    }

    public void disconnect() {
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Published before the disconnect callback arrives.
        setConnectionState(ConnectionState.DISCONNECTED);

        mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt != null) {
            // After close no more callbacks arrive for this client, and the next connect builds a
            // new one.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    ////////////////////////////////////////
    //                                    //
    //          UTILITY METHODS           //
    //                                    //
    ////////////////////////////////////////

    // Create an array of hex characters as a string and return it
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking keeps bytes 0x80 and above non-negative for indexing. Example: {0x0A, 0xFF}
            // gives "0AFF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    // Authenticates the connection with the SEE Blue device by sending the device's ID
    public void AuthenticateConnection() {
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); // Used to identify device to SEE Blue device

        byte[] packet = new byte[7];
        // ANDROID_ID is parsed as hex into big-endian two's-complement bytes. b needs at least six
        // bytes or the loop indexes before its start. A non-hex ID throws NumberFormatException.
        byte[] b = new BigInteger(android_id, 16).toByteArray();

        packet[0] = 0x00;
        // Copies the lowest six bytes of the ID, least significant first. Example: b = 01 02 03 04
        // 05 06 07 08 gives packet 00 08 07 06 05 04 03.
        for (int i = 1 ; i < 7 ; i++) {
            packet[i] = b[b.length-i];
        }

        // The internal protocol matches the internal receiver, so the reply reaches internalMessageHandler.
        // It is re-queued every 1000 ms, up to 3 times, until answered.
        sendMessage(Constants.INTERNAL_PROTOCOL, packet, 1000);
    }

    // Add a message to the pending messages list and write it immediately if no write is pending
    public void sendMessage(byte protocol, byte[] data) {
        PelvoTraMessage msg = new PelvoTraMessage();

        if ((getConnectionState() == ConnectionState.CONNECTED) || (getConnectionState() == ConnectionState.AUTHENTICATING)) {
            msg.start_byte = START_BYTE;
            // Truncated to a byte, so data longer than 255 bytes is framed with a wrapped length.
            msg.message_length = (byte) data.length;
            // The index wraps every 256 messages. Responses are matched on it, so only 256
            // requests can be told apart at once.
            msg.message_index = (byte) transmitCount++;
            msg.protocol_id = protocol;
            msg.data = data;

            pendingMessages.add(msg);

            // Only one write is outstanding at a time. onCharacteristicWrite removes the head and
            // writes the next queued message.
            if (!pendingWrite) {
                pendingWrite = true;
                Log.d(TAG, "Message sent: " + bytesToHex(msg.getPacket()));
                // Until onCharacteristicWrite clears sendMessageHandler, retryRunnable rewrites
                // the head every RETRY_PERIOD ms.
                sendMessageHandler.postDelayed(retryRunnable, RETRY_PERIOD);
                txCharacteristic.setValue(msg.getPacket());
                mBluetoothGatt.writeCharacteristic(txCharacteristic);
            }
        }
    }

    // Add a message to the pending messages list and write it immediately if no write is pending. Until a response arrives
    // the message is queued again every period, up to 3 times.
    public void sendMessage(byte protocol, byte[] data, int period) {
        PelvoTraMessage msg = new PelvoTraMessage();

        if ((getConnectionState() == ConnectionState.CONNECTED) || (getConnectionState() == ConnectionState.AUTHENTICATING)) {
            msg.start_byte = START_BYTE;
            msg.message_length = (byte) data.length;
            msg.message_index = (byte) transmitCount++;
            msg.protocol_id = protocol;
            msg.data = data;

            pendingMessages.add(msg);

            // Example with period 1000: the message is re-queued at 1 s, 2 s and 3 s, and the
            // entry is dropped at 4 s unless a response arrives first.
            PendingResponse pendingResponse = new PendingResponse(msg, period, 3);
            pendingResponses.add(pendingResponse);

            if (!pendingWrite) {
                pendingWrite = true;
                Log.d(TAG, "Message sent: " + bytesToHex(msg.getPacket()));
                sendMessageHandler.postDelayed(retryRunnable, RETRY_PERIOD);
                txCharacteristic.setValue(msg.getPacket());
                mBluetoothGatt.writeCharacteristic(txCharacteristic);
            }
        }
    }

    /**
     * Stops automatic re-queuing only; messages already queued are still written.
     */
    public void cancelResponses() { // completely cancels all pending messages, use wisely
        synchronized (pendingResponses) {
            for (PendingResponse pendingResponse : pendingResponses) {
                pendingResponse.cancel();
            }
            pendingResponses.clear();
        }
    }

    /**
     * Advances deviceAddress to the next address in discovery order. If it is not in the list,
     * indexOf gives -1 and the first address is chosen. Returns false when the current address is
     * the last one or the list is empty.
     */
    private boolean tryAnotherDevice() {
        boolean tryAnotherDevice = false;
        int i;
        if ((i = deviceAddresses.indexOf(deviceAddress)) < (deviceAddresses.size() - 1)) {

            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }

            deviceAddress = deviceAddresses.get(i + 1);
            tryAnotherDevice = true;

            // DISCONNECTED is published with deviceAddress already pointing at the next candidate.
            setConnectionState(ConnectionState.DISCONNECTED);
        }

        return tryAnotherDevice;
    }

    // Handles all input from the SEE Blue device and forwards it to the required receivers
    private void processIncomingData(byte[] data) {
        Log.d(TAG, "Data Received: " + bytesToHex(data));

        // Set only when a response matches, and used only for that message's dispatch.
        byte response_protocol_id = 0x00; // If we get a response we need the protocol ID pending for that response

        // Parser state lives in fields, not locals, so one packet may be split across several
        // notifications and one notification may hold several packets. Frame: start byte, length,
        // message ID, protocol ID, length data bytes, checksum.
        for (int i = 0; i < data.length; i++) {
            switch (message_state) {
                case WAITING_FOR_START_BYTE:
                    if (data[i] == START_BYTE) {
                        message = new PelvoTraMessage();
                        message.start_byte = data[i];
                        checksum = 0;
                        message_state = MessageState.WAITING_FOR_MESSAGE_LENGTH;
                    }
                    break;
                case WAITING_FOR_MESSAGE_LENGTH:
                    message.message_length = data[i];
                    checksum = (byte) (checksum + data[i]);
                    message_state = MessageState.WAITING_FOR_MESSAGE_ID;
                    // One byte more than the declared length, so a zero-length message still has
                    // data[0]. Lengths are read unsigned, 0 to 255.
                    message.data = new byte[1 + (message.message_length & 0xFF)];
                    message.dataIndex = 0;
                    break;
                case WAITING_FOR_MESSAGE_ID:
                    message.message_index = data[i];
                    checksum = (byte) (checksum + data[i]);
                    message_state = MessageState.WAITING_FOR_PROTOCOL_ID;
                    break;
                case WAITING_FOR_PROTOCOL_ID:
                    message.protocol_id = data[i];
                    checksum = (byte) (checksum + data[i]);
                    // A zero length skips RECEIVING_DATA, so the next byte is taken as the
                    // checksum.
                    if ((message.message_length & 0xFF) == 0) {
                        message_state = MessageState.MESSAGE_COMPLETE;
                    } else {
                        message_state = MessageState.RECEIVING_DATA;
                    }
                    break;
                case RECEIVING_DATA:
                    // Writes past the array are skipped but still counted and summed, so the
                    // checksum stays aligned with the bytes received.
                    if (message.dataIndex < message.data.length) {
                        message.data[message.dataIndex] = data[i];
                    }
                    message.dataIndex++;
                    checksum = (byte) (checksum + data[i]);

                    if (message.dataIndex >= (message.message_length & 0xFF)) {message_state = MessageState.MESSAGE_COMPLETE;}
                    break;
                case MESSAGE_COMPLETE:
                    message_state = MessageState.WAITING_FOR_START_BYTE;
                    // The sender's checksum byte makes the sum of length, ID, protocol, data and
                    // checksum bytes 0 modulo 256. Example: length 01, ID 05, protocol 02, data 10
                    // sums to 0x18, so the checksum byte is 0xE8 (0x18 + 0xE8 = 0x100).
                    checksum = (byte) (checksum + data[i]);

                    if (checksum == 0) {
                        if (message.protocol_id == Constants.RESPONSE_PROTOCOL) { // If it's a response, send it to it's counterpart. If not, be sure to maintain it's original protocol ID
                            boolean responseValid = false;
                            synchronized (pendingResponses) {
                                for (PendingResponse pendingResponse : pendingResponses) {
                                    // In a response, data[0] carries the message index of the
                                    // request it answers.
                                    if (message.data[0] == pendingResponse.msg.message_index) {
                                        response_protocol_id = pendingResponse.msg.protocol_id;
                                        pendingResponse.cancel(); // Response received, cancel all further responses
                                        pendingResponses.remove(pendingResponse);
                                        responseValid = true;
                                        // The loop must stop right after removing from the set
                                        // being iterated, or the iterator would throw
                                        // ConcurrentModificationException.
                                        break;
                                    }
                                }
                            }
                            if (!responseValid) { // If this was an unnused response then it will clearly not mean anything to any receiver so it should just be thrown out.
                                                  // When receiving multiple of the same message without canceling responses this can apply.
                                break; // Don't check any receivers, just throw it out.
                            }
                        }
                        // Responses go to receivers registered for the protocol of the original
                        // request. Other messages go by their own protocol ID. Every match gets
                        // the same message object.
                        for (PelvoTraMessageReceiver receiver : messageReceivers) {
                            if (message.protocol_id == Constants.RESPONSE_PROTOCOL) {
                                if (response_protocol_id == receiver.getProtocolType()) {
                                    receiver.getHandler().obtainMessage(RECEIVED_MESSAGE, message).sendToTarget();
                                }
                            } else {
                                if (message.protocol_id == receiver.getProtocolType()) {
                                    receiver.getHandler().obtainMessage(RECEIVED_MESSAGE, message).sendToTarget();
                                }
                            }
                        }
                    } else {Log.d(TAG, "Received message with bad checksum");}
                    break;
            }
        }
    }

}
