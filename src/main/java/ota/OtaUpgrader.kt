/*
 * Sends a firmware image to a BLE device over one characteristic and reports percentages on a
 * Flutter channel. upgrade connects and turns on notifications. From then on every notification
 * calls sendNext, which writes the next slice. A successful write moves offset on and reports
 * progress, but the next slice waits for the next notification. The image, offset, channel and
 * device are instance state shared by all the callbacks. A connect, notify or write failure
 * reports -1 and disconnects.
 */
package ota

import android.bluetooth.BluetoothGatt
import android.content.Context
import com.clj.fastble.BleManager
import com.clj.fastble.callback.*
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import io.flutter.plugin.common.MethodChannel

/** Writes an image to eee1 in 20-byte packets, each after the last one's acknowledgement; -1 on failure. */
class OtaUpgrader {
    private val ble = BleManager.getInstance()
    private val service = "0000eee0-0000-1000-8000-00805f9b34fb"
    private val characteristic = "0000eee1-0000-1000-8000-00805f9b34fb"
    private var data = ByteArray(0)
    private var offset = 0
    private var channel: MethodChannel? = null
    private var bleDevice: BleDevice? = null

    fun upgrade(data: ByteArray, context: Context, addr: String, channel: MethodChannel) {
        this.data = data
        this.channel = channel
        // The device is looked up by address with no scan, and an address the adapter rejects
        // throws out of upgrade instead of reporting -1.
        bleDevice = ble.convertBleDevice(ble.bluetoothAdapter.getRemoteDevice(addr))
        ble.connect(bleDevice, object : BleGattCallback() {
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) = fail()

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) =
                    ble.notify(bleDevice, service, characteristic, object : BleNotifyCallback() {
                        // Turning on notifications sends the first packet.
                        override fun onNotifySuccess() = sendNext()

                        override fun onNotifyFailure(exception: BleException) = fail()

                        // Any notification, whatever its bytes, counts as the acknowledgement of
                        // the packet before it and releases the next one.
                        override fun onCharacteristicChanged(data: ByteArray) = sendNext()
                    })
        })
    }

    private fun sendNext() {
        // When every byte has been acknowledged the device is disconnected, with no extra report
        // because the last write already reported 100.
        if (offset >= data.size) return ble.disconnect(bleDevice)
        // Slices hold at most 20 bytes and the last may be shorter, so a 50-byte image goes as 20,
        // 20 and 10.
        val packet = data.copyOfRange(offset, minOf(offset + 20, data.size))
        ble.write(bleDevice, service, characteristic, packet, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                offset += packet.size
                // This is an integer percent of the bytes written so far: for 50 bytes, 20, 40 and
                // 50 give 40, 80 and 100.
                channel?.invokeMethod("bleOtaUpgrade", offset * 100 / data.size)
            }

            override fun onWriteFailure(exception: BleException?) = fail()
        })
    }

    private fun fail() {
        channel?.invokeMethod("bleOtaUpgrade", -1)
        ble.disconnect(bleDevice)
    }
}
