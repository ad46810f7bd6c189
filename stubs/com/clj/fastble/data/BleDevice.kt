// Stand-in for FastBle's BleDevice (com.clj.fastble is not served by any registry here).
package com.clj.fastble.data

import android.bluetooth.BluetoothDevice

class BleDevice(val device: BluetoothDevice) {
    val mac: String get() = device.address
}
