/*
 * Runs NewBLEScanner on Robolectric's shadow adapter: starts a scan for "PelvoTra", feeds a result
 * from each of three devices named "PelvoTra", "Other" and none to every registered callback, then
 * checks that only the named device was handed on and that stopping the scan unregisters the
 * callback.
 */
package com.galvero.pelvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewBLEScannerTest {
    @Test
    public void handsOnOnlyDevicesWithTheName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        List<BluetoothDevice> found = new ArrayList<>();
        // found::add serves as the scanner's result callback, collecting each device handed on.
        NewBLEScanner scanner = new NewBLEScanner(adapter, found::add);
        assertTrue(scanner.StartScan("PelvoTra"));

        // The null name checks that a device advertising no name is skipped without an exception.
        String[] names = {"PelvoTra", "Other", null};
        for (int i = 0; i < names.length; i++) {
            // Addresses ending 50, 51 and 52 give three distinct devices.
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
            shadowOf(device).setName(names[i]);
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0L));
            }
        }
        assertEquals(1, found.size());
        assertEquals("PelvoTra", found.get(0).getName());

        scanner.StopScan();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
