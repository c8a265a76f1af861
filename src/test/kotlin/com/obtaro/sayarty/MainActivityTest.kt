/*
 * Drives MainActivity's device and obd method channels and its obd_stream event channel through a
 * Host, which acts as the Dart side, the phone and the OBD adapter. Each test then checks the
 * replies and stream events that Host records in order. Replies that come later, such as a
 * permission dialog's answer or a connect that was held, are read from host.replies after the step
 * that produces them.
 */
package com.obtaro.sayarty

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothAdapter
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit 4 makes a new instance for each test method, so every test starts its own activity
     * with empty reply and event lists.
     */
    private val host = Host()
    private val adapterAddress = "00:1D:A5:68:98:8B"

    /**
     * Grants BLUETOOTH_CONNECT directly, so no dialog opens. Returns only after connect has
     * replied true within Host's settle.
     */
    private fun connected(): Host {
        shadowOf(host.activity.application).grantPermissions(BLUETOOTH_CONNECT)
        assertEquals(true, host.call("obd", "connect", mapOf("address" to adapterAddress)))
        return host
    }

    /**
     * Any device method other than deviceId, and an unknown obd method like scan, replies
     * notImplemented.
     */
    @Test fun deviceIdRepliesAndroidIdAndNothingElse() {
        Settings.Secure.putString(host.activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", host.call("device", "deviceId"))
        assertEquals("notImplemented", host.call("device", "model"))
        assertEquals("notImplemented", host.call("obd", "scan"))
    }

    /**
     * The adapter's text arrives as a single event, exactly as sent. Closing the input stream then
     * adds an error event with code disconnected.
     */
    @Test fun streamDeliversAdapterTextThenConnectionLost() {
        connected().call("obd_stream", "listen")
        host.send("41 0C 1A F8\r>")
        host.drop()
        assertEquals(listOf("41 0C 1A F8\r>", "error disconnected Connection lost"), host.events)
    }

    /**
     * Text sent after cancel is not delivered. After disconnect, the closed stream raises no
     * lost-connection error, even with a listener attached again.
     */
    @Test fun streamIsQuietAfterDisconnectOrCancel() {
        connected().call("obd_stream", "listen")
        host.call("obd_stream", "cancel")
        host.send("ELM327 v1.5\r>")
        host.call("obd_stream", "listen")
        host.call("obd", "disconnect")
        host.drop()
        assertEquals(emptyList<Any?>(), host.events)
    }

    @Test fun openAppSettingsShowsThisApp() {
        assertEquals(true, host.call("obd", "openAppSettings"))
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:com.obtaro.sayarty"), intent.data)
    }

    @Test fun enableBluetoothAsksToTurnItOn() {
        assertEquals(true, host.call("obd", "enableBluetooth"))
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host.activity).nextStartedActivity.action)
    }

    /**
     * Request false with no grant replies denied and opens no dialog. Omitting it opens the dialog
     * (code 7301) with no reply yet, and a second call meanwhile gets busy. Denying while a
     * rationale should show gives denied, denying without one gives permanentlyDenied, and
     * granting gives granted.
     */
    @Test fun permissionAnswersEachWayOfTheDialog() {
        assertEquals("denied", host.call("obd", "permission", mapOf("request" to false)))
        assertNull(shadowOf(host.activity).lastRequestedPermission)
        assertNull(host.call("obd", "permission"))
        assertEquals(7301, shadowOf(host.activity).lastRequestedPermission.requestCode)
        assertEquals("error busy Permission request already running", host.call("obd", "permission"))
        host.answer(grant = false, rationale = true)
        assertEquals("denied", host.replies.last())
        host.call("obd", "permission")
        host.answer(grant = false)
        assertEquals("permanentlyDenied", host.replies.last())
        host.call("obd", "permission")
        host.answer(grant = true)
        assertEquals("granted", host.replies.last())
        assertEquals("granted", host.call("obd", "permission", mapOf("request" to false)))
    }

    /**
     * With Bluetooth unsupported, isAvailable and isEnabled both reply false, and bondedDevices
     * replies an empty list.
     */
    @Test fun availabilityAndStateFollowTheAdapter() {
        host.adapter.setEnabled(true)
        assertEquals(true, host.call("obd", "isEnabled"))
        host.adapter.setEnabled(false)
        assertEquals(false, host.call("obd", "isEnabled"))
        assertEquals(true, host.call("obd", "isAvailable"))
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals(false, host.call("obd", "isAvailable"))
        assertEquals(false, host.call("obd", "isEnabled"))
        assertEquals(emptyList<Any>(), host.call("obd", "bondedDevices"))
    }

    /**
     * A device with no name is listed with its address as the name. The result is compared as a
     * set, so list order does not matter.
     */
    @Test fun bondedDevicesListsNamesOrAddresses() {
        host.bond(adapterAddress, "OBDII")
        host.bond("AA:BB:CC:DD:EE:FF", null)
        assertEquals(
            setOf(mapOf("name" to "OBDII", "address" to adapterAddress), mapOf("name" to "AA:BB:CC:DD:EE:FF", "address" to "AA:BB:CC:DD:EE:FF")),
            (host.call("obd", "bondedDevices") as List<*>).toSet(),
        )
    }

    @Test fun connectRefusesAMalformedAddress() {
        connected()
        val reply = host.call("obd", "connect", mapOf("address" to "not-an-address"))
        assertEquals("error connect not-an-address is not a valid Bluetooth address", reply)
    }

    /**
     * With holdConnect set, the socket's connect waits, so the call returns no reply yet.
     * Disconnect replies true at once. Once released, the pending connect replies a cancelled
     * error and the link stays closed.
     */
    @Test fun disconnectCancelsAConnectStillUnderWay() {
        shadowOf(host.activity.application).grantPermissions(BLUETOOTH_CONNECT)
        host.holdConnect = true
        assertNull(host.call("obd", "connect", mapOf("address" to adapterAddress)))
        assertEquals(true, host.call("obd", "disconnect"))
        host.release()
        assertEquals("error connect Connection cancelled", host.replies.last())
        assertFalse(host.socket.isConnected)
        assertEquals("error disconnected Not connected", host.call("obd", "write", mapOf("data" to "ATZ\r")))
    }

    /**
     * The adapter receives exactly the ASCII bytes of the data argument.
     */
    @Test fun writeSendsAsciiOnlyWhileConnected() {
        assertEquals("error disconnected Not connected", host.call("obd", "write", mapOf("data" to "ATZ\r")))
        connected()
        assertEquals(true, host.call("obd", "write", mapOf("data" to "010C\r")))
        assertEquals("010C\r", host.received())
    }

    @Test fun disconnectAndDestroyCloseTheLink() {
        connected()
        assertEquals(true, host.call("obd", "disconnect"))
        assertFalse(host.socket.isConnected)
        assertEquals("error disconnected Not connected", host.call("obd", "write", mapOf("data" to "ATZ\r")))
        // The second Host's activity runs in the same application, so the permission granted by
        // connected() still holds for its connect.
        val other = Host()
        assertEquals(true, other.call("obd", "connect", mapOf("address" to adapterAddress)))
        // Taking the activity through pause, stop and destroy closes its link, just as disconnect
        // does.
        other.controller.pause().stop().destroy()
        assertEquals("error disconnected Not connected", other.call("obd", "write", mapOf("data" to "ATZ\r")))
    }
}
