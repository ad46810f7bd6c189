// Stand-in for FastBle's callbacks (not served here).
package com.clj.fastble.callback

import android.bluetooth.BluetoothGatt
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

abstract class BleGattCallback {
    /**
     * FastBle declares onStartConnect and onDisConnected abstract, but here they do nothing by
     * default.
     */
    open fun onStartConnect() {}
    abstract fun onConnectFail(bleDevice: BleDevice, exception: BleException)
    abstract fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int)
    open fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {}
}

abstract class BleNotifyCallback {
    abstract fun onNotifySuccess()
    abstract fun onNotifyFailure(exception: BleException)
    abstract fun onCharacteristicChanged(data: ByteArray)
}

abstract class BleWriteCallback {
    abstract fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?)
    abstract fun onWriteFailure(exception: BleException?)
}
