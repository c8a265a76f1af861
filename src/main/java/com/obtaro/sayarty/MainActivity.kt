/*
 * Bridges the Flutter side to a classic Bluetooth RFCOMM serial link and reports device and
 * permission state over platform channels. Dart calls on the obd method channel to check
 * permission, list bonded devices, connect, write and disconnect. A connect opens the socket on a
 * background thread and stores the socket and its streams in shared fields. It then starts a
 * reader thread that forwards received text to the obd_stream event sink. Every background outcome
 * is posted to the main looper before it reaches a channel. closeSocket clears the shared fields
 * and runs on disconnect, before each new connect, and on destroy.
 */
package com.obtaro.sayarty

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

import kotlin.concurrent.thread

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * The standard Serial Port Profile service UUID, used by both record-based socket attempts
         * in connectSocket.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * onRequestPermissionsResult matches this code to recognise the answer to
         * bluetoothPermission's request.
         */
        private const val BT_PERMISSION_REQUEST = 7301
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    /**
     * Written on the main and connect threads and read by the reader thread. Clearing it both ends
     * the read loop and suppresses the "Connection lost" event.
     */
    @Volatile private var reading = false
    /**
     * Counts closeSocket calls. A connect thread publishes its socket only while the count still
     * matches the one taken when it started, so a disconnect or newer connect cancels it.
     */
    @Volatile private var connectId = 0
    /**
     * Holds the Dart result while the system permission dialog is open, so the answer can be
     * delivered later from onRequestPermissionsResult.
     */
    private var pendingPermission: MethodChannel.Result? = null
    /**
     * Null while no Dart listener is attached; chunks read in that time are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null

    override fun getRenderMode(): RenderMode = RenderMode.texture

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        MethodChannel(messenger, "com.obtaro.sayarty/device").setMethodCallHandler { call, result ->
            if (call.method == "deviceId") result.success(androidId()) else result.notImplemented()
        }

        EventChannel(messenger, "com.obtaro.sayarty/obd_stream")
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    eventSink = events
                }
                override fun onCancel(arguments: Any?) {
                    eventSink = null
                }
            })

        MethodChannel(messenger, "com.obtaro.sayarty/obd").setMethodCallHandler { call, result ->
            when (call.method) {
                "openAppSettings" -> {
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                    result.success(true)
                }

                "enableBluetooth" -> enableBluetooth(result)

                "permission" -> bluetoothPermission(
                    request = call.argument<Boolean>("request") ?: true,
                    result = result,
                )

                "isAvailable" -> result.success(adapter() != null)

                "isEnabled" -> result.success(adapter()?.isEnabled ?: false)

                "bondedDevices" -> bondedDevices(result)

                "connect" -> connect(call.argument<String>("address") ?: "", result)

                "write" -> write(call.argument<String>("data") ?: "", result)

                "disconnect" -> {
                    closeSocket()
                    result.success(true)
                }

                else -> result.notImplemented()
            }
        }
    }

    /**
     * Replies with "granted", "denied", "permanentlyDenied" or a "busy" error. On API levels below
     * S (31) BLUETOOTH_CONNECT is not a runtime permission, so it reports "granted" at once. With
     * request=false it only checks and never shows a dialog.
     */
    private fun bluetoothPermission(request: Boolean, result: MethodChannel.Result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            result.success("granted")
            return
        }
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            result.success("granted")
            return
        }
        if (!request) {
            result.success("denied")
            return
        }
        // A second request is refused because replacing the stored result would leave the first
        // caller without an answer.
        if (pendingPermission != null) {
            result.error("busy", "Permission request already running", null)
            return
        }
        pendingPermission = result
        requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), BT_PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != BT_PERMISSION_REQUEST) return
        val result = pendingPermission ?: return
        // Cleared before replying so a new request can start even if the reply throws.
        pendingPermission = null
        when {
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED ->
                result.success("granted")
            // A denial with no rationale to show means the system will not prompt again, so Dart
            // is told "permanentlyDenied" and can use openAppSettings.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT) ->
                result.success("permanentlyDenied")
            else -> result.success("denied")
        }
    }

    /**
     * Returns true when either the enable prompt or the Bluetooth settings screen was launched. It
     * does not mean Bluetooth is now on.
     */
    private fun enableBluetooth(result: MethodChannel.Result) {
        try {
            startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            result.success(true)
        } catch (_: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                result.success(true)
            } catch (_: Exception) {
                result.success(false)
            }
        }
    }

    @Suppress("HardwareIds")
    private fun androidId(): String? =
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

    private fun adapter(): BluetoothAdapter? {
        val manager = getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }

    private fun bondedDevices(result: MethodChannel.Result) {
        try {
            // A missing adapter gives an empty list. A device with no name is listed under its
            // address.
            val devices = adapter()?.bondedDevices?.map {
                mapOf(
                    "name" to (it.name ?: it.address),
                    "address" to it.address,
                )
            } ?: emptyList()
            result.success(devices)
        } catch (e: SecurityException) {
            result.error("permission", e.message, null)
        } catch (e: Exception) {
            result.error("bluetooth", e.message, null)
        }
    }

    /**
     * Any existing link is closed first. The blocking connect then runs off the main thread, and
     * the result is posted back to the main looper. A SecurityException replies without calling
     * closeSocket, unlike other failures. A link that comes up after a later disconnect or connect
     * is closed and reported as cancelled.
     */
    private fun connect(address: String, result: MethodChannel.Result) {
        closeSocket()
        val id = connectId
        thread(name = "sayarty-obd-connect") {
            try {
                val currentAdapter = adapter() ?: throw IOException("Bluetooth not available")
                currentAdapter.cancelDiscovery()
                val device = currentAdapter.getRemoteDevice(address)
                val newSocket = connectSocket(device)
                // The fields are published only after connect() succeeds, and only if no
                // closeSocket came since, so write() sees a null output until the link is up.
                synchronized(this) {
                    if (id != connectId) {
                        try { newSocket.close() } catch (_: IOException) {}
                        mainHandler.post { result.error("connect", "Connection cancelled", null) }
                        return@thread
                    }
                    socket = newSocket
                    input = newSocket.inputStream
                    output = newSocket.outputStream
                    startReader()
                }
                mainHandler.post { result.success(true) }
            } catch (e: SecurityException) {
                mainHandler.post { result.error("permission", e.message, null) }
            } catch (e: Exception) {
                synchronized(this) { if (id == connectId) closeSocket() }
                mainHandler.post { result.error("connect", e.message ?: e.toString(), null) }
            }
        }
    }

    // Tries a secure SPP socket first, then an insecure one, then the hidden
    // createRfcommSocket(1) channel; a failure of the last attempt propagates.
    private fun connectSocket(device: BluetoothDevice): BluetoothSocket {
        // Each failed attempt's socket is closed before the next one is created.
        var candidate: BluetoothSocket? = null
        try {
            candidate = device.createRfcommSocketToServiceRecord(SPP_UUID)
            candidate.connect()
        } catch (_: IOException) {
            try { candidate?.close() } catch (_: IOException) {}
            try {
                candidate = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                candidate.connect()
            } catch (_: IOException) {
                try { candidate?.close() } catch (_: IOException) {}
                // Exceptions from this reflective lookup or invocation, and a failing connect on
                // channel 1, propagate to connect's catch blocks; that socket is closed first.
                val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                candidate = method.invoke(device, 1) as BluetoothSocket
                try {
                    candidate.connect()
                } catch (e: IOException) {
                    try { candidate.close() } catch (_: IOException) {}
                    throw e
                }
            }
        }
        // Non-null here because every path that reaches this line assigned a socket whose
        // connect() returned.
        return candidate!!
    }

    private fun startReader() {
        reading = true
        // The stream is captured once, so the loop keeps reading it even after closeSocket nulls
        // the field.
        val stream = input ?: return
        thread(name = "sayarty-obd-reader") {
            val buffer = ByteArray(1024)
            while (reading) {
                val count = try {
                    // Blocks until data arrives. An IOException, such as the one raised when
                    // closeSocket closes the stream, is treated like end of stream.
                    stream.read(buffer)
                } catch (_: IOException) {
                    -1
                }
                if (count < 0) break
                if (count > 0) {
                    // Chunk boundaries follow read sizes, not message boundaries. One reply may
                    // arrive across several events, for example "41 0C" in one event and " 1A
                    // F8\r>" in the next.
                    val chunk = String(buffer, 0, count, Charsets.US_ASCII)
                    mainHandler.post { eventSink?.success(chunk) }
                }
            }
            // Still true only when the link ended without closeSocket. A deliberate disconnect
            // clears the flag first, so it emits no error.
            if (reading) {
                reading = false
                mainHandler.post { eventSink?.error("disconnected", "Connection lost", null) }
            }
        }
    }

    private fun write(data: String, result: MethodChannel.Result) {
        // Snapshot of the current output stream. Each write runs on its own thread, so concurrent
        // writes have no guaranteed order.
        val stream = output
        if (stream == null) {
            result.error("disconnected", "Not connected", null)
            return
        }
        thread(name = "sayarty-obd-write") {
            try {
                // Characters outside US-ASCII are encoded as replacement bytes by the charset
                // encoder.
                stream.write(data.toByteArray(Charsets.US_ASCII))
                stream.flush()
                mainHandler.post { result.success(true) }
            } catch (e: IOException) {
                mainHandler.post { result.error("write", e.message, null) }
            }
        }
    }

    @Synchronized
    private fun closeSocket() {
        connectId++
        // Cleared before the streams close so that the reader's resulting read failure ends its
        // loop quietly.
        reading = false
        try { input?.close() } catch (_: IOException) {}
        try { output?.close() } catch (_: IOException) {}
        try { socket?.close() } catch (_: IOException) {}
        input = null
        output = null
        socket = null
    }

    override fun onDestroy() {
        // Releases the socket so the reader thread ends with the activity.
        closeSocket()
        super.onDestroy()
    }
}
