package uts.sdk.modules.ironmateWearEngine

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.os.Looper
import com.huawei.wearengine.WearService
import com.huawei.wearengine.auth.Permission
import com.huawei.wearengine.device.Device
import com.huawei.wearengine.p2p.Message
import io.dcloud.uts.UTSAndroid
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WearEngineJobsTest {
    /**
     * JUnit makes a fresh instance for each test, so this watch and its received list start empty
     * every time.
     */
    private val watch = Device("Test Watch", "stand-in", isConnected = true)
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        // Granted up front so connect needs no prompt; the connect test clears it to force a
        // request.
        WearService.grantedPermissions.add(Permission.DEVICE_MANAGER)
        WearService.bondedDevices.add(watch)
    }

    @After
    fun tearDown() {
        // Disabling and settling first lets the disconnect finish while the watch is still bonded
        // and the activity still set.
        setWearEngineConnectionEnabledByJs(false)
        settle()
        UTSAndroid.setUniActivity(null)
        WearService.grantedPermissions.clear()
        // Restored because connectFailuresLandInLastError sets it false.
        WearService.userGrantsPermission = true
        WearService.bondedDevices.clear()
    }

    // The jobs, one test each

    @Test
    fun availabilityFollowsTheUniActivityAndEveryCallIsLogged() {
        assertTrue(isWearEngineAvailableByJs())
        // With no activity, the test expects availability, enabling and sending all to answer
        // false and the state to stay "disabled".
        UTSAndroid.setUniActivity(null)
        assertFalse(isWearEngineAvailableByJs())
        assertFalse(setWearEngineConnectionEnabledByJs(true))
        assertFalse(sendWearEngineMessageByJs("hello"))
        // ShadowLog captures android.util.Log calls, so each bridge call's log line can be checked
        // by tag.
        val entries = ShadowLog.getLogsForTag("IronMateWearEngine").map { it.msg }
        assertTrue(entries.contains("UTS availability entry activityAvailable=true"))
        assertTrue(entries.contains("UTS availability entry activityAvailable=false"))
        assertEquals("disabled", status().getString("state"))
    }

    @Test
    fun connectRequestsThePermissionAndPicksTheFirstConnectedWatch() {
        WearService.grantedPermissions.clear()
        // Put first in the list so the test shows that connecting skips a bonded but unconnected
        // watch rather than taking index 0.
        WearService.bondedDevices.add(0, Device("Sleeping Watch", "stand-in", isConnected = false))
        connect()
        val status = status()
        assertEquals("ready", status.getString("state"))
        assertTrue(status.getBoolean("ready"))
        assertEquals("Test Watch", status.getString("deviceName"))
        assertEquals("", status.getString("lastError"))
        assertTrue(Permission.DEVICE_MANAGER in WearService.grantedPermissions)
    }

    @Test
    fun disconnectClearsQueueAndInboxAndUnregistersTheReceiver() {
        connect()
        watch.sendToPhone(text("hello phone"))
        settle()
        // The first send is taken in flight and the second waits, which is why queuedMessages is
        // 1.
        assertTrue(sendWearEngineMessageByJs("in flight"))
        assertTrue(sendWearEngineMessageByJs("queued"))
        assertEquals(1, status().getInt("queuedMessages"))

        assertTrue(setWearEngineConnectionEnabledByJs(false))
        // The queue is emptied at once, while the state only reaches "disabled" after settling;
        // the in-flight text still reaches the watch.
        assertEquals("disconnecting", status().getString("state"))
        assertEquals(0, status().getInt("queuedMessages"))
        settle()
        assertEquals("disabled", status().getString("state"))
        assertEquals("[]", consumeWearEngineMessagesJSONByJs())
        watch.sendToPhone(text("after disconnect"))
        settle()
        assertEquals("[]", consumeWearEngineMessagesJSONByJs())
        assertEquals(listOf("in flight"), watch.received)
    }

    @Test
    fun sendEnablesTheConnectionAndDeliversToTheWatch() {
        assertTrue(sendWearEngineMessageByJs("hello watch"))
        settle()
        assertEquals(listOf("hello watch"), watch.received)
        val status = status()
        assertEquals("ready", status.getString("state"))
        assertEquals(207, status.getInt("lastSendResult"))
        assertEquals(0, status.getInt("queuedMessages"))
    }

    @Test
    fun receivedTextsAreConsumedOnceFromDataElseDescription() {
        connect()
        watch.sendToPhone(text("from data"))
        watch.sendToPhone(Message.Builder().setDescription("from description").build())
        // Blank data with an empty description yields no text, so only two entries come back; the
        // second message has empty data, so its description is used.
        watch.sendToPhone(text("  "))
        settle()
        assertEquals("[\"from data\",\"from description\"]", consumeWearEngineMessagesJSONByJs())
        assertEquals("[]", consumeWearEngineMessagesJSONByJs())
    }

    @Test
    fun requestStateResendsCurrentSetThenNewestExerciseChunksInOrder() {
        val currentSet = "{\"type\":\"CURRENT_SET\",\"payload\":{\"set\":1}}"
        val oldChunk = exerciseChunk("resend-old", 2)
        val chunk1 = exerciseChunk("resend-new", 1)
        val chunk0 = exerciseChunk("resend-new", 0)
        connect()
        // Sent order is old chunk, current set, chunk 1, chunk 0. On REQUEST_STATE the test
        // expects the current set, then only the last revision's chunks sorted by chunkIndex (0
        // before 1), and nothing from "resend-old".
        listOf(oldChunk, currentSet, chunk1, chunk0).forEach { assertTrue(sendWearEngineMessageByJs(it)) }
        settle()
        watch.received.clear()

        watch.sendToPhone(text("{\"type\":\"REQUEST_STATE\"}"))
        settle()
        assertEquals(listOf(currentSet, chunk0, chunk1), watch.received)
    }

    @Test
    fun statusReportsTheConnectionAndTheHostSigningMode() {
        connect()
        var status = status()
        assertTrue(status.getBoolean("enabled"))
        assertTrue(status.getBoolean("deviceConnected"))
        assertEquals("com.litewatch.ironmate", status.getString("peerPackage"))
        assertEquals("release", status.getString("peerSigningMode"))

        setWearEngineConnectionEnabledByJs(false)
        settle()
        // The reconnect after setting FLAG_DEBUGGABLE should report "debug"; the finally clears
        // the flag even if an assertion fails.
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        try {
            connect()
            status = status()
            assertEquals("debug", status.getString("peerSigningMode"))
        } finally {
            activity.applicationInfo.flags = activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        }
    }

    // The rules the jobs rest on

    @Test
    fun messageSizeCountsUtf8BytesAndRefusesBlankTextKeepingTheConnection() {
        connect()
        // "€" is 3 UTF-8 bytes, so 400 of them count as 1200. "   " is refused as 3 bytes although
        // it is short, while 1024 ASCII bytes still pass.
        assertFalse(sendWearEngineMessageByJs("€".repeat(400)))
        assertEquals("invalid_message_size:1200", status().getString("lastError"))
        assertFalse(sendWearEngineMessageByJs("   "))
        assertEquals("invalid_message_size:3", status().getString("lastError"))
        assertTrue(status().getBoolean("ready"))
        assertTrue(sendWearEngineMessageByJs("a".repeat(1024)))
    }

    @Test
    fun undeliveredSendsAreRetriedOnceThenDropped() {
        connect()
        watch.isConnected = false
        assertTrue(sendWearEngineMessageByJs("first"))
        assertTrue(sendWearEngineMessageByJs("second"))
        settle()
        val results = ShadowLog.getLogsForTag("IronMateWearEngine").filter { it.msg == "P2P send result=1" }
        assertEquals(4, results.size)
        assertEquals(1, status().getInt("lastSendResult"))
        assertEquals(0, status().getInt("queuedMessages"))

        WearService.bondedDevices.remove(watch)
        assertTrue(sendWearEngineMessageByJs("third"))
        settle()
        assertEquals("send_failed:2:device not bonded", status().getString("lastError"))
        assertEquals(0, status().getInt("queuedMessages"))
        assertTrue(watch.received.isEmpty())
    }

    @Test
    fun newCurrentSetReplacesAQueuedOneAndRepeatsAreSkipped() {
        val olderSet = "{\"type\":\"CURRENT_SET\",\"payload\":{\"set\":1}}"
        val newerSet = "{\"type\":\"CURRENT_SET\",\"payload\":{\"set\":2}}"
        // The newer CURRENT_SET replaces the queued older one and the repeated "note" is skipped,
        // leaving 2 queued.
        listOf(olderSet, "note", "note", newerSet).forEach { assertTrue(sendWearEngineMessageByJs(it)) }
        assertEquals(2, status().getInt("queuedMessages"))
        settle()
        assertEquals(listOf("note", newerSet), watch.received)
    }

    @Test
    fun connectFailuresLandInLastError() {
        // Each failure is set up by changing WearService before connecting; assertConnectFails
        // disables afterwards so the next case starts from "disabled".
        WearService.grantedPermissions.clear()
        WearService.userGrantsPermission = false
        assertConnectFails("permission_cancelled")

        WearService.userGrantsPermission = true
        WearService.bondedDevices.clear()
        assertConnectFails("no_bonded_wear_engine_device")

        // Re-added as bonded but unconnected, so a watch is found yet none is connected.
        watch.isConnected = false
        WearService.bondedDevices.add(watch)
        assertConnectFails("no_connected_lite_wearable_device")
    }

    @Test
    fun disablingWhileTheChainRunsStopsIt() {
        // Disabled before the looper runs, so the chain started by this send never reaches the
        // watch.
        assertTrue(sendWearEngineMessageByJs("never sent"))
        assertTrue(setWearEngineConnectionEnabledByJs(false))
        settle()
        assertEquals("disabled", status().getString("state"))
        assertFalse(status().getBoolean("ready"))
        assertTrue(watch.received.isEmpty())

        // Turned off and on again before the first chain answers: one receiver stays registered.
        setWearEngineConnectionEnabledByJs(true)
        setWearEngineConnectionEnabledByJs(false)
        connect()
        watch.sendToPhone(text("hello phone"))
        settle()
        // Device.sendToPhone posts to every registered receiver, so this exact one-element array
        // is what shows a single receiver.
        assertEquals("[\"hello phone\"]", consumeWearEngineMessagesJSONByJs())
    }

    private fun assertConnectFails(reason: String) {
        connect()
        assertEquals("error", status().getString("state"))
        assertEquals(reason, status().getString("lastError"))
        setWearEngineConnectionEnabledByJs(false)
        settle()
    }

    /**
     * Enabling returns true even when the connect later fails; assertConnectFails relies on this
     * and reads the failure from status.
     */
    private fun connect() {
        assertTrue(setWearEngineConnectionEnabledByJs(true))
        settle()
    }

    // Runs the main looper past the bridge's 250 ms and 600 ms delays.
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    private fun status() = JSONObject(getWearEngineStatusJSONByJs())

    private fun text(value: String) = Message.Builder().setPayload(value.toByteArray()).build()

    /**
     * Builds an EXERCISE_LIST message whose revision and chunkIndex drive the REQUEST_STATE resend
     * order.
     */
    private fun exerciseChunk(revision: String, chunkIndex: Int) =
        "{\"type\":\"EXERCISE_LIST\",\"payload\":{\"revision\":\"$revision\",\"chunkIndex\":$chunkIndex}}"
}
