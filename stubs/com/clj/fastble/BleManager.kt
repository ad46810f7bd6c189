// Stand-in for FastBle's BleManager (com.clj.fastble, not served by any registry here): the calls
// the project makes, over Android's GATT API, with every callback on the main thread.
package com.clj.fastble

import android.app.Application
import android.bluetooth.*
import android.os.Handler
import android.os.Looper
import com.clj.fastble.callback.*
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import java.util.UUID

class BleManager private constructor() {
    private lateinit var context: Application
    private val links = HashMap<String, Link>()

    val bluetoothAdapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    fun init(app: Application) {
        context = app
    }

    fun convertBleDevice(device: BluetoothDevice) = BleDevice(device)

    fun connect(bleDevice: BleDevice?, callback: BleGattCallback) {
        callback.onStartConnect()
        links[bleDevice!!.mac] = Link(bleDevice, callback).also { bleDevice.device.connectGatt(context, false, it) }
    }

    /** Enables notification and writes the CCCD descriptor. */
    fun notify(bleDevice: BleDevice?, uuidService: String, uuidNotify: String, callback: BleNotifyCallback) =
            start(bleDevice, uuidService, uuidNotify, { if (it) callback.onNotifySuccess() else callback.onNotifyFailure(BleException("notify failed")) }) {
                notifies[it.uuid] = callback
                val cccd = it.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.setCharacteristicNotification(it, true) && gatt.writeDescriptor(cccd)
            }

    fun write(bleDevice: BleDevice?, uuidService: String, uuidWrite: String, data: ByteArray?, callback: BleWriteCallback) =
            start(bleDevice, uuidService, uuidWrite, { if (it) callback.onWriteSuccess(1, 1, data) else callback.onWriteFailure(BleException("write failed")) }) {
                gatt.writeCharacteristic(it.apply { value = data })
            }

    fun disconnect(bleDevice: BleDevice?) {
        links[bleDevice?.mac]?.run { active = true; gatt.disconnect() }
    }

    /** Runs an operation on a characteristic; done follows its callback, or false if it can't start. */
    private fun start(bleDevice: BleDevice?, service: String, characteristic: String, done: (Boolean) -> Unit,
                      operation: Link.(BluetoothGattCharacteristic) -> Boolean) {
        val link = links[bleDevice?.mac]
        link?.pending = done
        if (!runCatching { link!!.operation(link.gatt.getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(characteristic))) }.getOrDefault(false)) {
            link?.pending = null
            post { done(false) }
        }
    }

    private fun post(action: () -> Unit) = Handler(Looper.getMainLooper()).post(action)

    private inner class Link(val bleDevice: BleDevice, val callback: BleGattCallback) : BluetoothGattCallback() {
        lateinit var gatt: BluetoothGatt
        var connected = false
        var active = false
        var pending: ((Boolean) -> Unit)? = null
        val notifies = HashMap<UUID, BleNotifyCallback>()

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            this.gatt = gatt
            if (newState == BluetoothProfile.STATE_CONNECTED) return if (gatt.discoverServices()) Unit else gatt.disconnect()
            links.remove(bleDevice.mac, this)
            gatt.close()
            val wasConnected = connected
            post {
                if (wasConnected) callback.onDisConnected(active, bleDevice, gatt, status)
                else callback.onConnectFail(bleDevice, BleException("connect failed"))
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            connected = true
            post { callback.onConnectSuccess(bleDevice, gatt, status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = done(status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = done(status)

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            notifies[characteristic.uuid]?.let { post { it.onCharacteristicChanged(value) } }
        }

        fun done(status: Int) {
            val action = pending ?: return
            pending = null
            post { action(status == BluetoothGatt.GATT_SUCCESS) }
        }
    }

    companion object {
        private val instance = BleManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
