/*
 * Stand-in for the ESC/POS printer library (com.dantsu.escposprinter), which no registry here serves.
 * Written from the app's calls only. Finds the Bluetooth printer: the first device bonded (paired)
 * with the default BluetoothAdapter.
 */
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

public final class BluetoothPrintersConnections {
    private BluetoothPrintersConnections() {
    }

    /** A connection to the first paired device; null when Bluetooth is absent, off or nothing is paired. */
    public static BluetoothConnection selectFirstPaired() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded == null || bonded.isEmpty()) {
            return null;
        }
        return new BluetoothConnection(bonded.iterator().next());
    }
}
