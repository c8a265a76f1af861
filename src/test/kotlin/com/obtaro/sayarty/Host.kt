package com.obtaro.sayarty

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowLooper
import java.util.UUID

/**
 * Starts MainActivity as Android does and plays the Dart side through the stand-in's messenger;
 * the phone and the OBD adapter are Robolectric's shadows. Replies and stream events are kept in
 * arrival order.
 */
class Host {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    private val handlers = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers
    val replies = mutableListOf<Any?>()
    val events = mutableListOf<Any?>()
    val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())!!
    private val bonded = mutableSetOf<BluetoothDevice>()

    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { replies += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            replies += "error $errorCode $errorMessage"
        }
        override fun notImplemented() { replies += "notImplemented" }
    }
    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) { events += event }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            events += "error $errorCode $errorMessage"
        }
    }

    /** Sends a call on com.obtaro.sayarty/<channel> and returns its reply, or null while none came. */
    fun call(channel: String, method: String, arguments: Map<String, Any> = emptyMap()): Any? {
        val name = "com.obtaro.sayarty/$channel"
        if (channel == "obd_stream") {
            val handler = handlers[name] as EventChannel.StreamHandler
            if (method == "listen") handler.onListen(null, sink) else handler.onCancel(null)
            return null
        }
        // Robolectric hands every RFCOMM connect one socket until reset; a phone makes a new one.
        if (method == "connect") {
            ShadowBluetoothDevice.reset()
            if (holdConnect) link.blockConnect()
        }
        val count = replies.size
        (handlers[name] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), result)
        settle()
        return if (replies.size > count) replies.last() else null
    }

    /** Answers the open permission dialog: grant, deny (rationale still to show) or deny for good. */
    fun answer(grant: Boolean, rationale: Boolean = false) {
        val request = shadowOf(activity).lastRequestedPermission
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(BLUETOOTH_CONNECT, rationale)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Delivered the way Android returns the dialog's answer to the activity.
        val data = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(1) { answer })
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
        settle()
    }

    fun bond(address: String, name: String?) {
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName(name)
        bonded += device
        adapter.setBondedDevices(bonded)
    }

    /** The adapter's end of the last link. */
    val socket: BluetoothSocket
        get() = ShadowBluetoothDevice.newInstance("00:00:00:00:00:00").createRfcommSocketToServiceRecord(UUID(0, 0))
    private val link get() = Shadow.extract<ShadowBluetoothSocket>(socket)

    /** While set, the adapter keeps each new link's connect waiting until release. */
    var holdConnect = false

    fun release() {
        link.unblockConnect()
        settle()
    }

    fun send(text: String) {
        link.inputStreamFeeder.apply { write(text.toByteArray(Charsets.US_ASCII)); flush() }
        settle()
    }

    fun drop() {
        link.inputStreamFeeder.close()
        settle()
    }

    /** What the adapter has received since the last look. */
    fun received(): String {
        val sink = link.outputStreamSink
        return String(ByteArray(sink.available()).also { sink.read(it) }, Charsets.US_ASCII)
    }

    /**
     * Runs the main looper until MainActivity's connect, write and reader threads have ended or
     * wait for data, and what they posted is delivered; bounded at five seconds.
     */
    fun settle() {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            val busy = Thread.getAllStackTraces().keys.any {
                it.name.startsWith("sayarty-obd") && it.isAlive &&
                    it.state != Thread.State.WAITING && it.state != Thread.State.TIMED_WAITING
            }
            if (!busy) break
            Thread.sleep(5)
        }
        ShadowLooper.idleMainLooper()
    }
}
