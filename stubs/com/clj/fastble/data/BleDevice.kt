// Stand-in for FastBle's BleDevice (com.clj.fastble, not served by any registry here).
package com.clj.fastble.data

typealias BleDevice = android.bluetooth.BluetoothDevice
