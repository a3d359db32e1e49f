/*
 * Base for BLE scanners: a subclass starts a scan for one device name and reports each matching
 * device through mScanResultCallback, using the shared adapter and name fields.
 */
package com.galvero.pelvotra;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

abstract class BLEScanner {
    public interface ScanResultInterface {
        void onScanResult(BluetoothDevice device);
    }

    protected BluetoothAdapter mBluetoothAdapter;
    protected ScanResultInterface mScanResultCallback;
    protected String deviceName;

    abstract void StopScan();
    abstract boolean StartScan(String deviceName);
}
