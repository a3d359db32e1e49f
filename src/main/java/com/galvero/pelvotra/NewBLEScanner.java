package com.galvero.pelvotra;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class NewBLEScanner extends BLEScanner {
    public NewBLEScanner(BluetoothAdapter adapter, ScanResultInterface callback){
        mBluetoothAdapter = adapter;
        mScanResultCallback = callback;
    }
    private BluetoothLeScanner mScanner;
    private ScanCallback mScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result){
                    // deviceName is the receiver of equals, so a device that advertises no name is
                    // skipped instead of throwing.
                    if(deviceName.equals(result.getDevice().getName())){
                        mScanResultCallback.onScanResult(result.getDevice());
                    }
                }
            };
    @Override
    void StopScan() {
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
    }

    @Override
    boolean StartScan(String deviceName) {
        // Set before the scan starts because the callback reads it on every result.
        this.deviceName = deviceName;
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mScanner == null) {
            return false;
        }
        mScanner.startScan(mScanCallback);
        return true;
    }
}
