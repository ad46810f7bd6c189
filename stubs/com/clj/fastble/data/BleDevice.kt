// Stand-in for FastBle's BleDevice (not served here).
package com.clj.fastble.data

/**
 * FastBle's BleDevice is a class wrapping a BluetoothDevice, but here it is the device itself.
 */
typealias BleDevice = android.bluetooth.BluetoothDevice
