// Stand-in for FastBle's BleManager (not served here) over Android's GATT API.
package com.clj.fastble

import android.bluetooth.*
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.clj.fastble.callback.*
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import java.util.UUID

/**
 * Connects, enables notifications and writes straight through Android's BluetoothGatt, posting its
 * results to the main looper; unlike FastBle, it sets no operate timeout, so a notify or write
 * whose GATT callback never arrives never reports success or failure.
 */
class BleManager private constructor() {
    private lateinit var context: Context
    private val gatts = HashMap<String, BluetoothGatt>()
    private val pending = HashMap<BluetoothGatt, (Boolean) -> Unit>()
    private val notifies = HashMap<BluetoothGattCharacteristic, BleNotifyCallback>()

    val bluetoothAdapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    fun init(app: Context) {
        context = app
    }

    fun convertBleDevice(device: BluetoothDevice): BleDevice = device

    fun connect(bleDevice: BleDevice?, callback: BleGattCallback) {
        var connected = false
        callback.onStartConnect()
        gatts[bleDevice!!.address] = bleDevice.connectGatt(context, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) return if (gatt.discoverServices()) Unit else gatt.disconnect()
                val active = !gatts.remove(bleDevice.address, gatt)
                gatt.close()
                post {
                    if (connected) callback.onDisConnected(active, bleDevice, gatt, status)
                    else callback.onConnectFail(bleDevice, BleException("connect failed"))
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                connected = true
                post { callback.onConnectSuccess(bleDevice, gatt, status) }
            }

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = done(gatt, status == 0)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = done(gatt, status == 0)

            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
                notifies[characteristic]?.let { post { it.onCharacteristicChanged(value) } }
            }
        })
    }

    fun notify(bleDevice: BleDevice?, uuidService: String, uuidNotify: String, callback: BleNotifyCallback) =
            start(bleDevice, uuidService, uuidNotify, { if (it) callback.onNotifySuccess() else callback.onNotifyFailure(BleException("notify failed")) }) {
                notifies[it] = callback
                val cccd = it.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                setCharacteristicNotification(it, true) && writeDescriptor(cccd)
            }

    fun write(bleDevice: BleDevice?, uuidService: String, uuidWrite: String, data: ByteArray?, callback: BleWriteCallback) =
            start(bleDevice, uuidService, uuidWrite, { if (it) callback.onWriteSuccess(1, 1, data) else callback.onWriteFailure(BleException("write failed")) }) {
                writeCharacteristic(it.apply { value = data })
            }

    fun disconnect(bleDevice: BleDevice?) {
        gatts.remove(bleDevice?.address)?.disconnect()
    }

    private fun start(bleDevice: BleDevice?, service: String, characteristic: String, done: (Boolean) -> Unit,
                      operation: BluetoothGatt.(BluetoothGattCharacteristic) -> Boolean) {
        val gatt = gatts[bleDevice?.address]
        gatt?.let { pending[it] = done }
        if (!runCatching { gatt!!.operation(gatt.getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(characteristic))) }.getOrDefault(false)) {
            pending.remove(gatt)
            post { done(false) }
        }
    }

    private fun done(gatt: BluetoothGatt, ok: Boolean) {
        pending.remove(gatt)?.let { post { it(ok) } }
    }

    private fun post(action: () -> Unit) = Handler(Looper.getMainLooper()).post(action).let {}

    companion object {
        private val instance = BleManager()

        fun getInstance() = instance
    }
}
