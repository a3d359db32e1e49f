/*
 * Scans with the adapter's startLeScan/stopLeScan API and passes each device whose advertised name
 * equals the requested name to the callback given at construction.
 */
package com.galvero.pelvotra;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class OldBLEScanner extends BLEScanner {
    public OldBLEScanner(BluetoothAdapter adapter, ScanResultInterface callback){
        mBluetoothAdapter = adapter;
        mScanResultCallback = callback;
    }
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord){
                    // Comparing from deviceName means a device with a null name simply does not
                    // match; StartScan sets deviceName before this callback is registered.
                    if(deviceName.equals(device.getName())){
                        mScanResultCallback.onScanResult(device);
                    }
                }
            };
    @Override
    void StopScan() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    boolean StartScan(String deviceName) {
        // Stored before the scan starts so results are matched against the current name; StopScan
        // passes the same callback object, which is what stops this scan.
        this.deviceName = deviceName;
        return mBluetoothAdapter.startLeScan(mLeScanCallback);
    }
}
