/*
 * Connects a Flutter method channel named "zalvino" to printer links on Android. onMethodCall
 * dispatches each call by name: it opens a Port through AppExecutors, writes to it or reads from
 * it, starts firmware and BLE OTA updates, and runs UDP device search and IP setup. Results go
 * back to Dart either through the call's Result or later through channel.invokeMethod, as
 * connectRet, readDataRet, posFirmwareUpdate and SearchUDPResult. Only one port is held at a time:
 * each connect method closes the previous one, and connectCallback drops it on failure or
 * interruption. AT-command sends run a chained BLE sequence (connect, two notify subscriptions,
 * write, disconnect, optional reconnect) guarded by the busy flag.
 */
package app.zalvino

import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import listener.DataListener
import listener.ProgressListener
import ota.OtaUpgrader
import printer.AppExecutors
import printer.ConnectListener
import printer.Port
import printer.UdpUtils
import update.FirmwareUpdater
import util.ByteUtil

class ZalvinoPlugin : FlutterPlugin, MethodCallHandler {

    /**
     * Set only by setConnectMethod. It is echoed in every connectRet map, and it decides whether
     * writeATCommandWithData is allowed and whether closeBle reconnects (both need 0).
     */
    private var connectType = 0;
    /**
     * The single active port. It is null before any connect, after disconnect, and after
     * connectCallback reports state 2 or 4; the write, read and firmware branches all check it.
     */
    private var connection: Port? = null
    /**
     * Non-null while an update runs. It receives every incoming chunk through onDataReceived and
     * is dropped when progress turns negative.
     */
    private var firmwareUpdater: FirmwareUpdater? = null
    private lateinit var channel: MethodChannel
    private lateinit var appContext: Context
    private val TAG: String = "ZalvinoPlugin"


    /**
     * Records the path in address, closes any open port and opens a new one. Success or failure
     * arrives later through connectCallback, not as a return value.
     */
    private fun connectUsb(path: String) {
        this.address = path
        connection?.close()

        // The four connect methods differ only in the number passed to createPort; the open and
        // callback flow is the same.
        connection = AppExecutors.createPort(1)
        connection!!.open(path, connectCallback)
    }

    private fun connectSerial(path: String) {
        this.address = path
        connection?.close()

        connection = AppExecutors.createPort(4)
        connection!!.open(path, connectCallback)
    }

    /**
     * Progress values are forwarded to Dart as posFirmwareUpdate. A negative value clears the
     * field, so later incoming bytes no longer reach that updater. The posFirmwareUpdate branch
     * checks for a connection before calling this.
     */
    private fun startFirmwareUpdate(filePath: String) {
        firmwareUpdater = FirmwareUpdater(connection, filePath, {
            Log.i(TAG, "${Thread.currentThread().name}, 进度:${it}")

            channel.invokeMethod("posFirmwareUpdate", it)
            if (it < 0) {
                firmwareUpdater = null
            }
        }, true)
        firmwareUpdater?.start()
    }


    /**
     * Also called by the BLE sequence's reconnect step, using the stored address.
     */
    private fun connectByAddress(address: String) {
        this.address = address
        connection?.close()

        connection = AppExecutors.createPort(2)
        connection!!.open(address, connectCallback)
    }

    private fun connectByHost(address: String) {
        this.address = address
        connection?.close()

        connection = AppExecutors.createPort(3)
        connection!!.open(address, connectCallback)
    }

    /**
     * Each later step of the AT sequence runs only when the previous callback succeeds: first
     * subscription, then enableBleNotify, then sendBleCommand. Every failure and disconnect
     * callback resets busy, so a new AT call can start.
     */
    private fun connectBle(address: String, data: ByteArray?) {
        // A malformed Bluetooth address ends the sequence, as a failed connect does.
        val bluetoothDevice = runCatching { BleManager.getInstance().bluetoothAdapter.getRemoteDevice(address) }.getOrElse {
            busy = false
            return
        }
        // Kept in a field because enableBleNotify, sendBleCommand and closeBle all use it instead
        // of the callback's parameter.
        bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        BleManager.getInstance().connect(bleDevice, object : BleGattCallback() {
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                Log.i(TAG, "onConnectFail")
                busy = false
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                Log.i(TAG, "onConnectSuccess")

                BleManager.getInstance().notify(bleDevice,
                        "0000ff00-0000-1000-8000-00805f9b34fb",
                        "0000ff03-0000-1000-8000-00805f9b34fb",
                        object : BleNotifyCallback() {
                            // Data on this first characteristic is ignored; only a successful
                            // subscription matters for moving on.
                            override fun onCharacteristicChanged(data: ByteArray) {

                            }

                            override fun onNotifyFailure(exception: BleException) {
                                Log.i(TAG, "onNotifyFailure" + exception)
                                busy = false
                                BleManager.getInstance().disconnect(bleDevice)
                            }

                            override fun onNotifySuccess() {
                                Log.i(TAG, "onNotifySuccess")
                                enableBleNotify(data)
                            }

                        })
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                Log.i(TAG, "onDisConnected")
                busy = false
            }

            override fun onStartConnect() {
                Log.i(TAG, "onStartConnect")
            }

        })
    }

    /**
     * The last target passed to a connect method. writeATCommandWithData reuses it as the BLE
     * address, and writeATCommandWithAddr sets it to "" so closeBle skips the reconnect.
     */
    private var address = ""

    private var bleDevice: BleDevice? = null;

    /**
     * Attached to the port by connectCallback only after it reports state 1.
     */
    private val dataCallback = DataListener { data -> onDataReceived(data) }

    /**
     * data!! throws if the port delivers null. Example: a chunk of [ACK] goes only to the updater,
     * while [ACK, 0x01] goes to both Dart and the updater.
     */
    private fun onDataReceived(data: ByteArray?) {
        // a lone 0xFE byte is only passed to the firmware updater, not to Dart
        if (data!!.size != 1 || data[0] != FirmwareUpdater.ACK) {
            channel.invokeMethod("readDataRet", data)
        }

        firmwareUpdater?.appendReceived(data)
    }

    /**
     * Subscribes to the second characteristic. Its data is sent to Dart under the same readDataRet
     * name as port data, so Dart cannot tell the source from the name. A successful subscription
     * triggers the write.
     */
    private fun enableBleNotify(data: ByteArray?) {
        BleManager.getInstance().notify(bleDevice,
                "0000eee0-0000-1000-8000-00805f9b34fb",
                "0000eee1-0000-1000-8000-00805f9b34fb",
                object : BleNotifyCallback() {
                    override fun onCharacteristicChanged(data: ByteArray) {
                        channel.invokeMethod("readDataRet", data)
                    }

                    override fun onNotifyFailure(exception: BleException) {
                        Log.i(TAG, "onNotifyFailure2:" + exception)
                        busy = false
                        BleManager.getInstance().disconnect(bleDevice)
                    }

                    override fun onNotifySuccess() {
                        sendBleCommand(data)
                    }

                })
    }

    /**
     * Set true when an AT sequence starts. It is cleared on every BLE failure and in closeBle, and
     * while it is true both AT entry points return immediately.
     */
    private var busy: Boolean = false
    /**
     * Writes to the same service and characteristic that enableBleNotify subscribed to.
     */
    private fun sendBleCommand(data: ByteArray?) {
        BleManager.getInstance().write(bleDevice,
                "0000eee0-0000-1000-8000-00805f9b34fb",
                "0000eee1-0000-1000-8000-00805f9b34fb",
                data,
                object : BleWriteCallback() {

                    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                        Log.i(TAG, "send success")

                        // The disconnect waits 300 ms on the main looper, and busy stays true
                        // until then, so AT calls made in that gap are ignored.
                        Handler(Looper.getMainLooper()).postDelayed({
                            closeBle()
                        }, 300)
                    }

                    override fun onWriteFailure(exception: BleException?) {
                        Log.i(TAG, "send fail")
                        busy = false
                        BleManager.getInstance().disconnect(bleDevice)
                    }

                    // after the BLE write, reconnect the classic Bluetooth printer if one was in use
                    private fun closeBle() {
                        BleManager.getInstance().disconnect(bleDevice)
                        busy = false
                        Log.i(TAG, "close ble")

                        // Only a writeATCommandWithData sequence can get here with a non-empty
                        // address, because writeATCommandWithAddr clears it. The reconnect then
                        // waits another 1000 ms, about 1.3 s after the write succeeded.
                        if (connectType == 0 && address.length > 0) {

                            Handler(Looper.getMainLooper()).postDelayed({
                                connectBtDelayed()
                            }, 1000)

                        }
                    }

                    private fun connectBtDelayed() {
                        connectByAddress(address)
                        Log.i(TAG, "connect bt")
                    }

                })
    }

    private val sendCallback = ProgressListener { offset -> onSendSuccess(offset) }

    private fun onSendSuccess(offset: Int) {
        Log.i(TAG, "SEND SUCCESS:" + offset)
    }

    /**
     * Runs on a worker thread started by writeCommandWithData. Example: write returns 12, giving
     * 0; write returns 0, giving -1.
     */
    private fun writeCommand(data: ByteArray): Int {
        if (connection != null) {
            if (data.size >= 100) {
                Log.i(TAG, "writeCommandWithData data Size:" + data.size)
            }
            // Return codes: 0 means the port accepted bytes, -1 means the write failed, -2 means
            // there is no connection.
            return if ((connection?.write(data) ?: 0) > 0) 0 else -1
        } else {
            Log.i(TAG, "writeCommandWithData:连接已断开")
            return -2
        }
    }

    /**
     * State 1 attaches dataCallback and reports result 0. State 2 reports -1 and state 4 reports
     * -2, and both drop the port. Any other state is ignored.
     */
    private val connectCallback = ConnectListener { state, s ->
        if (state == 1) {
            Log.i(TAG, "连接成功")
            connection?.setDataListener(dataCallback)
            channel.invokeMethod("connectRet", mapOf("result" to 0, "connectType" to connectType))
        } else if (state == 2) {
            Log.i(TAG, "连接失败")
            channel.invokeMethod("connectRet", mapOf("result" to -1, "connectType" to connectType))
            connection = null

        } else if (state == 4) {
            Log.i(TAG, "连接中断")
            channel.invokeMethod("connectRet", mapOf("result" to -2, "connectType" to connectType))
            connection = null

        }
    }

    /**
     * charset(name) throws for an unknown or illegal charset name, and the exception propagates
     * out of onMethodCall.
     */
    private fun encodeString(data: String, charset: String): ByteArray {
        return data.toByteArray(charset(charset))
    }

    private fun decodeString(byteArray: ByteArray, charset: String): String {
        return String(byteArray, charset(charset))
    }

    /**
     * Must run before any call, because it creates the channel and initializes AppExecutors and
     * BleManager, which the rest of the class uses.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "zalvino")
        channel.setMethodCallHandler(this);
        appContext = flutterPluginBinding.applicationContext
        AppExecutors.init(appContext)
        BleManager.getInstance().init(appContext)
    }

    /**
     * Many branches return without answering result. Their outcome, such as connection state or
     * read data, reaches Dart later through invokeMethod on the channel.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.i(TAG, "call.method:" + call.method)
        if (call.method == "getPlatformVersion") {
            result.success("Android ${android.os.Build.VERSION.RELEASE}")
        } else if (call.method == "disconnect") {
            connection?.close()
            connection = null
            return
        } else if (call.method == "isConnected") {
            return
        } else if (call.method == "connect") {
            val address: String = call.argument<String>("address")!!
            connectByAddress(address)
            return
        } else if (call.method == "startScan") {
            return
        } else if (call.method == "connectWithHost") {
            val host: String = call.argument<String>("host")!!
            connectByHost(host)
            return
        } else if (call.method == "stopScan") {
            return
        } else if (call.method == "setConnectMethod") {
            // The argument is parsed as text, so a non-numeric value throws NumberFormatException.
            connectType = call.arguments.toString().toInt()
            return
        } else if (call.method == "addDelegate") {

        } else if (call.method == "getUsbPaths") {
            result.success(AppExecutors.toPaths(AppExecutors.usbDevices()))
            return
        } else if (call.method == "getSerialPaths") {
            result.success(AppExecutors.serialPaths())
            return
        } else if (call.method == "connectUsb") {
            connectUsb(call.arguments as String)
            return
        } else if (call.method == "connectSerial") {
            connectSerial(call.arguments as String)
            return
        } else if (call.method == "readData") {
            if (connection != null) {
                val length = call.arguments as Int
                // Bytes read are delivered as readDataRet, not through result.
                connection!!.read(length, {
                    channel.invokeMethod("readDataRet", it)
                })
            }
            return
        } else if (call.method == "writeCommandWithData") {
            // The write runs on its own thread so port I/O stays off the main thread. The reply is
            // posted back through mainThread because Flutter Result methods must be called on the
            // platform main thread.
            Thread {
                val data = call.arguments as ByteArray
                val ret = writeCommand(data)
                AppExecutors.mainThread.execute { result.success(ret) }
            }.start()
            return
        } else if (call.method == "byteArray2String") {
            result.success(decodeString(
                    call.argument<ByteArray>("bytes")!!,
                    call.argument<String>("charset")!!
            ))
            return
        } else if (call.method == "string2ByteArray") {
            result.success(encodeString(
                    call.argument<String>("data")!!,
                    call.argument<String>("charset")!!
            ))
            return
        } else if (call.method == "posFirmwareUpdate") {
            if (connection == null) {
                // -2 matches writeCommand's code for no connection.
                result.success(-2)
                return
            }
            val filePath: String = call.arguments as String
            startFirmwareUpdate(filePath)
            result.success(0)
            return
        } else if (call.method == "searchUDP") {

            // Each discovered device arrives as a separate SearchUDPResult, with dhcp converted to
            // a string.
            UdpUtils.search({
                Log.i(TAG, "SearchUDPResult:" + it.deviceMac + ", dhcp:" + it.dhcp)
                val map = mapOf(
                        "host" to it.host,
                        "deviceMac" to it.deviceMac,
                        "gateway" to it.gateway,
                        "mask" to it.mask,
                        "dhcp" to it.dhcp.toString()
                )
                channel.invokeMethod("SearchUDPResult", map)
            })

        } else if (call.method == "setIPConfig") {
            val ip = call.argument<String>("ip")?.let {
                parseIpBytes(it)
            }
            val mask = call.argument<String>("mask")?.let {
                parseIpBytes(it)
            }
            val gateway = call.argument<String>("gateway")?.let {
                parseIpBytes(it)
            }
            val dhcp = call.argument<Boolean>("dhcp")
            val deviceMac = call.argument<String>("deviceMac")?.let {
                return@let ByteUtil.toBytes(it.replace(":",""))
            }

            // Sent only when all five values are present. An address with the wrong part count,
            // such as "10.0.0", becomes null and is only logged.
            if (ip != null && mask != null && gateway != null && deviceMac != null && dhcp != null) {
                UdpUtils.setIpConfig(deviceMac, ip, mask, gateway, dhcp)
            } else {
                Log.e(TAG, "null, ip:" + ip + ", mask:" + mask + ", gateway:"+ gateway + ", deviceMac:"+ deviceMac + ", dhcp:"+ dhcp)
            }
        } else if (call.method == "writeATCommandWithData") {
            // Requires an open port and connectType 0. The port is closed first, and 300 ms later
            // a BLE connection is made to the stored address.
            if (connection == null || connectType != 0) {
                return
            }
            if (busy) {
                return
            }
            busy = true
            connection?.close()

            Handler(Looper.getMainLooper()).postDelayed({ sendDelayedAtData(call) }, 300)
            return
        } else if (call.method == "writeATCommandWithAddr") {
            if (busy) {
                return
            }
            busy = true
            // Clearing address keeps closeBle from reconnecting after this sequence.
            val data: ByteArray = call.argument<ByteArray>("data")!!
            this.address = ""
            val addr: String = call.argument<String>("addr")!!
            connectBle(addr, data)
            return
        } else if (call.method == "bleOtaUpgrade") {
            val data: ByteArray = call.argument<ByteArray>("data")!!
            val addr: String = call.argument<String>("addr")!!

            // A new OtaUpgrader is created for each call and given the channel and context;
            // nothing is returned through result.
            OtaUpgrader().upgrade(data ,appContext, addr, channel)
            return
        } else {
            result.notImplemented()
        }
    }

    /**
     * The call object is captured by the delayed task, and its arguments are read only when the
     * task runs.
     */
    private fun sendDelayedAtData(call: MethodCall) {
        val data: ByteArray = call.arguments as ByteArray
        connectBle(this.address, data)
    }


    private fun parseIpBytes(ip: String): ByteArray? {
        val parts = ip.split(".")

        if (parts.size != 4) return null

        val b1 = parts[0].toUByte().toByte()
        val b2 = parts[1].toUByte().toByte()
        val b3 = parts[2].toUByte().toByte()
        val b4 = parts[3].toUByte().toByte()

        return byteArrayOf(b1, b2, b3, b4)
    }


    /**
     * Removes the handler first, so no further calls arrive, then closes the current port.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null);
        connection?.close()
    }
}
