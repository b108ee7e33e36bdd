/*
 * Bridges a host app to a paired watch over the Wear Engine peer-to-peer channel, using one shared
 * instance that holds a bounded outgoing queue and an inbox of received text. Sending or enabling
 * starts a chain of asynchronous steps: permission check or request, bonded-device lookup,
 * receiver registration and a ping. Each step records a state string and continues only while the
 * connection stays enabled, ending in sendNext, which sends one queued payload at a time and
 * reschedules itself from the send callback. Snapshot payloads are cached as they are queued and
 * requeued when the watch sends REQUEST_STATE. Callers poll getStatusJSON and
 * consumeReceivedMessagesJSON, and fail records errors and resets the chain so a later call starts
 * over.
 */
package uts.sdk.modules.ironmateWearEngine

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.huawei.wearengine.HiWear
import com.huawei.wearengine.WearEngineException
import com.huawei.wearengine.auth.AuthCallback
import com.huawei.wearengine.auth.Permission
import com.huawei.wearengine.device.Device
import com.huawei.wearengine.device.DeviceClient
import com.huawei.wearengine.p2p.Message
import com.huawei.wearengine.p2p.P2pClient
import com.huawei.wearengine.p2p.PingCallback
import com.huawei.wearengine.p2p.Receiver
import com.huawei.wearengine.p2p.SendCallback
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * Has a private constructor, so the single instance in the companion object is the only one, and
 * every caller shares its queue, caches and connection state.
 */
internal class WearEnginePluginBridge private constructor() {
    /**
     * retryCount is 0 for a freshly queued payload and 1 after its one retry; sendNext allows a
     * retry only while it is below 1.
     */
    private data class PendingMessage(
        val payload: String,
        val retryCount: Int,
    )

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Filled by the receiver callback, drained by consumeReceivedMessagesJSON and cleared when the
     * connection is disabled.
     */
    val receivedMessages: MutableList<String> = mutableListOf()
    /**
     * enqueuePayload caps this at 32 entries, and retries are put at the front so they go out
     * before newer payloads.
     */
    private val pendingMessages: ArrayDeque<PendingMessage> = ArrayDeque()

    // Snapshot caches resent when the watch requests the current state
    private var cachedCurrentState: String? = null
    /**
     * The revision whose chunks are currently held; a chunk carrying a different revision empties
     * cachedExerciseChunks first.
     */
    private var cachedExerciseRevision: String = ""
    /**
     * Keyed by chunkIndex, so a later chunk with the same index replaces the earlier one.
     */
    private val cachedExerciseChunks: MutableMap<Int, String> = mutableMapOf()

    /**
     * Lets only one setup chain run at a time; fail and disabling reset it so the next call can
     * start again.
     */
    private var initializationStarted = false
    private var receiverRegistered = false
    /**
     * True while one send waits for its callback, so sendNext never has two messages outstanding.
     */
    private var sendInFlight = false
    private var connectionEnabled = false
    private var state = "idle"
    private var deviceName = ""
    private var peerSigningMode = ""
    private var lastError = ""
    /**
     * Null until the first send callback arrives, and reported as JSON null in the status.
     */
    private var lastSendResult: Int? = null

    private var selectedDevice: Device? = null
    private var deviceClient: DeviceClient? = null
    private var p2pClient: P2pClient? = null
    private var receiver: Receiver? = null

    fun logAvailabilityEntry(activityAvailable: Boolean) {
        Log.i(TAG, "UTS availability entry activityAvailable=$activityAvailable")
    }

    fun logSendEntry(activityAvailable: Boolean, payloadCharacters: Int) {
        Log.i(TAG, "UTS send entry activityAvailable=$activityAvailable payloadCharacters=$payloadCharacters")
    }

    @Synchronized
    fun sendMessage(activity: Activity, payload: String): Boolean {
        // The limit is counted in UTF-8 bytes, not characters: 600 two-byte characters make 1200
        // bytes, which is over the 1024 limit and is rejected.
        val messageSize = payload.toByteArray(StandardCharsets.UTF_8).size
        if (payload.isBlank() || messageSize > MAX_MESSAGE_BYTES) {
            // resetConnection is false, so a rejected payload records lastError but leaves a
            // running connection and its state untouched.
            fail("invalid_message_size:$messageSize", resetConnection = false)
            return false
        }
        // Sending also enables the connection.
        connectionEnabled = true
        enqueuePayload(payload)
        val device = selectedDevice
        // Sends directly only once the whole chain has finished; otherwise the payload waits in
        // the queue for the chain, which ends in sendNext. If a chain is already running,
        // startIfNeeded returns at once.
        if (state == "ready" && device != null && receiverRegistered) {
            sendNext(device)
        } else {
            startIfNeeded(activity)
        }
        // True means the payload was queued, not that it was delivered.
        return true
    }

    @Synchronized
    fun setConnectionEnabled(activity: Activity, enabled: Boolean): Boolean {
        connectionEnabled = enabled
        if (enabled) {
            startIfNeeded(activity)
            return true
        }

        // Disabling drops both queued outgoing messages and unread incoming ones.
        pendingMessages.clear()
        receivedMessages.clear()
        initializationStarted = false
        sendInFlight = false
        // The client and receiver are captured before the fields are cleared, so the asynchronous
        // unregister can still use them.
        val unregisteringClient = p2pClient
        val unregisteringReceiver = receiver
        receiverRegistered = false
        selectedDevice = null
        deviceName = ""
        receiver = null
        state = if (unregisteringClient != null && unregisteringReceiver != null) {
            "disconnecting"
        } else {
            "disabled"
        }
        lastError = ""

        if (unregisteringClient != null && unregisteringReceiver != null) {
            unregisteringClient.unregisterReceiver(unregisteringReceiver)
                .addOnSuccessListener {
                    synchronized(this) {
                        // If the connection was re-enabled before the unregister finished, the new
                        // chain's state is left alone.
                        if (!connectionEnabled) {
                            state = "disabled"
                        }
                    }
                    Log.i(TAG, "Wear Engine receiver unregistered")
                }
                .addOnFailureListener { error: Exception ->
                    synchronized(this) {
                        if (!connectionEnabled) {
                            state = "disabled"
                            lastError = "receiver_unregister_failed:${describe(error)}"
                        }
                    }
                    Log.w(TAG, "Unable to unregister Wear Engine receiver", error)
                }
        }
        return true
    }

    @Synchronized
    private fun enqueuePayload(payload: String, retryCount: Int = 0, priority: Boolean = false) {
        // Cache snapshot messages for later resend
        if (retryCount == 0) {
            // Only fresh payloads are cached; retries were cached when first queued.
            cacheSnapshotPayload(payload)
        }

        if (retryCount == 0) {
            // If enqueuing a new CURRENT_SET, remove previous pending CURRENT_SET entries
            if (payload.contains("\"type\":\"CURRENT_SET\"")) {
                // Only the newest CURRENT_SET is worth sending, so older unsent ones are removed.
                // The match is a substring test on the compact form "type":"CURRENT_SET", so
                // spacing around the colon would not match.
                val iterator = pendingMessages.iterator()
                while (iterator.hasNext()) {
                    val pending = iterator.next()
                    if (pending.payload.contains("\"type\":\"CURRENT_SET\"")) iterator.remove()
                }
            }
        }

        // Deduplicate same payload & retryCount
        val exists = pendingMessages.any { it.payload == payload && it.retryCount == retryCount }
        // An identical payload with the same retryCount is dropped, but the same payload with a
        // different retryCount is kept.
        if (exists) return

        // When full, entries are removed from the front: with 32 queued, a new payload drops the
        // head before being added.
        while (pendingMessages.size >= 32) pendingMessages.removeFirst()
        val item = PendingMessage(payload, retryCount)
        if (priority) pendingMessages.addFirst(item) else pendingMessages.addLast(item)
    }

    @Synchronized
    private fun cacheSnapshotPayload(payload: String) {
        // Cache CURRENT_SET full payload
        if (payload.contains("\"type\":\"CURRENT_SET\"")) {
            cachedCurrentState = payload
            return
        }
        // Cache EXERCISE_LIST chunks (they contain revision and chunkIndex)
        if (payload.contains("\"type\":\"EXERCISE_LIST\"")) {
            try {
                val root = JSONObject(payload)
                // Without a "payload" object nothing is cached; a missing revision reads as "" and
                // a missing chunkIndex as 0.
                val inner = root.optJSONObject("payload") ?: return
                val revision = inner.optString("revision", "")
                val chunkIndex = inner.optInt("chunkIndex", 0)
                // With revision "a" holding chunks 0 and 1, chunk 0 of revision "b" clears both
                // and leaves only itself.
                if (revision != cachedExerciseRevision) {
                    // new revision - clear cached chunks
                    cachedExerciseRevision = revision
                    cachedExerciseChunks.clear()
                }
                cachedExerciseChunks[chunkIndex] = payload
            } catch (e: Exception) {
                // A parse failure only skips caching; the caller still queues the payload.
                Log.w(TAG, "Unable to cache EXERCISE_LIST payload", e)
            }
        }
    }

    /**
     * Called from the receiver callback. Queuing goes through enqueuePayload, so older pending
     * CURRENT_SET entries are replaced and identical queued entries are skipped. The send is
     * posted to the main thread after the lock is released, and with no selected device the
     * entries wait for the next chain.
     */
    fun resendCachedStateToWatch() {
        // When receiving REQUEST_STATE, queue cached current + exercise chunks in order
        var device: Device? = null
        synchronized(this) {
            cachedCurrentState?.let { enqueuePayload(it) }
            // Sorting by index sends the chunks in order 0, 1, 2 after the current state.
            cachedExerciseChunks.toSortedMap().values.forEach { enqueuePayload(it) }
            device = selectedDevice
        }
        Log.i(TAG, "Watch requested current state; queued cached snapshot")
        device?.let { d -> mainHandler.post { sendNext(d) } }
    }

    @Synchronized
    private fun startIfNeeded(activity: Activity) {
        if (initializationStarted) return
        initializationStarted = true
        state = "checking_permission"
        lastError = ""

        // Also sets peerSigningMode, which the next line logs and getStatusJSON reports.
        val peerFingerPrint = resolveWatchFingerprint(activity)
        Log.i(TAG, "Using $peerSigningMode wearable certificate fingerprint")
        // New clients are created for each chain, and the P2P client is configured with the watch
        // package and the fingerprint chosen for the build type.
        p2pClient = HiWear.getP2pClient(activity)
            .setPeerPkgName(WATCH_PACKAGE_NAME)
            .setPeerFingerPrint(peerFingerPrint)
        deviceClient = HiWear.getDeviceClient(activity)
        checkPermission(activity)
    }

    private fun resolveWatchFingerprint(activity: Activity): String {
        // A debuggable host build pairs with the debug fingerprint and any other build with the
        // release fingerprint.
        val debuggable = (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        peerSigningMode = if (debuggable) "debug" else "release"
        return if (debuggable) WATCH_DEBUG_FINGERPRINT else WATCH_RELEASE_FINGERPRINT
    }

    private fun checkPermission(activity: Activity) {
        // Each step and callback checks connectionEnabled, so disabling mid-chain makes pending
        // callbacks stop without changing state.
        if (!connectionEnabled) return
        synchronized(this) { state = "checking_permission" }
        Log.i(TAG, "Checking DEVICE_MANAGER permission")
        HiWear.getAuthClient(activity)
            .checkPermission(Permission.DEVICE_MANAGER)
            .addOnSuccessListener { granted ->
                if (!connectionEnabled) return@addOnSuccessListener
                // Compared with true because the callback value may be a nullable Boolean.
                if (granted == true) {
                    Log.i(TAG, "DEVICE_MANAGER permission already granted")
                    discoverDevice()
                } else {
                    Log.i(TAG, "DEVICE_MANAGER permission not granted; requesting")
                    requestPermission(activity)
                }
            }
            .addOnFailureListener { error: Exception ->
                if (!connectionEnabled) return@addOnFailureListener
                fail("permission_check_failed:${describe(error)}")
            }
    }

    private fun requestPermission(activity: Activity) {
        synchronized(this) { state = "requesting_permission" }
        Log.i(TAG, "Requesting DEVICE_MANAGER permission")
        HiWear.getAuthClient(activity)
            .requestPermission(object : AuthCallback {
                // Any onOk continues to discovery; the granted array is not inspected.
                override fun onOk(permissions: Array<Permission>) {
                    if (!connectionEnabled) return
                    Log.i(TAG, "DEVICE_MANAGER permission granted")
                    discoverDevice()
                }

                override fun onCancel() {
                    if (!connectionEnabled) return
                    fail("permission_cancelled")
                }
            }, Permission.DEVICE_MANAGER)
            .addOnSuccessListener {
                // Success here only means the request was submitted; the outcome arrives through
                // the AuthCallback.
                Log.i(TAG, "DEVICE_MANAGER permission request submitted")
            }
            .addOnFailureListener { error: Exception ->
                if (!connectionEnabled) return@addOnFailureListener
                fail("permission_request_failed:${describe(error)}")
            }
    }

    private fun discoverDevice() {
        if (!connectionEnabled) return
        synchronized(this) { state = "discovering_device" }
        // deviceClient is null if startIfNeeded has not run.
        val client = deviceClient ?: run {
            fail("device_client_unavailable")
            return
        }
        client.bondedDevices
            .addOnSuccessListener { devices ->
                if (!connectionEnabled) return@addOnSuccessListener
                // The first connected bonded device is chosen.
                val connectedDevice = devices?.find { it.isConnected }
                if (connectedDevice == null) {
                    // Separates having no bonded device from having bonded devices of which none
                    // is connected.
                    val reason = if (devices.isNullOrEmpty()) {
                        "no_bonded_wear_engine_device"
                    } else {
                        "no_connected_lite_wearable_device"
                    }
                    fail(reason)
                    return@addOnSuccessListener
                }
                synchronized(this) {
                    selectedDevice = connectedDevice
                    deviceName = connectedDevice.name ?: connectedDevice.model ?: "Huawei wearable"
                    state = "registering_receiver"
                }
                registerReceiver(connectedDevice)
            }
            .addOnFailureListener { error: Exception ->
                if (!connectionEnabled) return@addOnFailureListener
                fail("device_query_failed:${describe(error)}")
            }
    }

    private fun registerReceiver(device: Device) {
        if (!connectionEnabled) return
        val client = p2pClient ?: run {
            fail("p2p_client_unavailable")
            return
        }
        // Prefers the message bytes decoded as UTF-8, falls back to the description, and ignores
        // blank text.
        val activeReceiver = object : Receiver {
            override fun onReceiveMessage(message: Message?) {
                if (message == null) return
                val text = if (message.getData()?.isNotEmpty() == true) String(message.getData(), StandardCharsets.UTF_8) else if (!message.getDescription().isNullOrBlank()) message.getDescription() else ""
                if (text.isNotBlank()) {
                    // Locks on the bridge explicitly, because this here would be the anonymous
                    // receiver.
                    synchronized(this@WearEnginePluginBridge) { receivedMessages.add(text) }
                    Log.i(TAG, "P2P message received (${text.toByteArray(StandardCharsets.UTF_8).size} bytes)")
                    if (text.contains("\"type\":\"REQUEST_STATE\"")) {
                        resendCachedStateToWatch()
                    }
                }
            }
        }
        // A receiver left by an earlier chain is unregistered before it is replaced.
        receiver?.let { client.unregisterReceiver(it) }
        receiver = activeReceiver
        client.registerReceiver(device, activeReceiver)
            .addOnSuccessListener {
                // If the connection was disabled while registering, the new registration is undone
                // at once.
                if (!connectionEnabled) {
                    client.unregisterReceiver(activeReceiver)
                    return@addOnSuccessListener
                }
                synchronized(this) {
                    receiverRegistered = true
                    state = "ready"
                    lastError = ""
                }
                // Pings before the first send of this chain.
                pingAndSend(device)
            }
            .addOnFailureListener { error: Exception ->
                if (!connectionEnabled) return@addOnFailureListener
                fail("receiver_register_failed:${describe(error)}")
            }
    }

    private fun pingAndSend(device: Device) {
        if (!connectionEnabled) return
        val client = p2pClient ?: return
        synchronized(this) { state = "pinging_watch" }
        // The ping result is only logged; any result leads to a send 600 ms later, and a failed
        // ping task leads to an immediate send.
        client.ping(device, object : PingCallback {
            override fun onPingResult(result: Int) {
                if (!connectionEnabled) return
                Log.i(TAG, "Wearable ping result=$result")
                mainHandler.postDelayed({
                    if (!connectionEnabled) return@postDelayed
                    synchronized(this@WearEnginePluginBridge) { state = "ready" }
                    sendNext(device)
                }, 600)
            }
        }).addOnFailureListener { error: Exception ->
            if (!connectionEnabled) return@addOnFailureListener
            Log.w(TAG, "Wearable ping failed; attempting direct send", error)
            synchronized(this) { state = "ready" }
            sendNext(device)
        }
    }

    /**
     * Sends at most one entry per call; the next call is posted from the send callback, and an
     * empty queue sets state to ready.
     */
    @Synchronized
    private fun sendNext(device: Device) {
        if (!connectionEnabled) return
        if (sendInFlight) return
        val entry = pendingMessages.pollFirst() ?: run {
            state = "ready"
            return
        }
        val payload = entry.payload
        val client = p2pClient ?: run {
            // The entry goes back to the front so it is not lost before fail resets the chain.
            enqueuePayload(payload, entry.retryCount, priority = true)
            fail("p2p_client_unavailable")
            return
        }
        val message = Message.Builder().setPayload(payload.toByteArray(StandardCharsets.UTF_8)).build()
        sendInFlight = true
        state = "sending"
        client.send(device, message, object : SendCallback {
            override fun onSendResult(resultCode: Int) {
                if (!connectionEnabled) return
                // Any result code other than 207 is retried once: a payload at retryCount 0 is
                // requeued at the front with 1 and resent after a 250 ms delay and a ping; a
                // second such result drops it and sendNext moves on. This path does not set
                // lastError.
                val shouldRetry = resultCode != 207 && entry.retryCount < 1
                synchronized(this@WearEnginePluginBridge) {
                    lastSendResult = resultCode
                    sendInFlight = false
                    if (shouldRetry) {
                        enqueuePayload(payload, entry.retryCount + 1, priority = true)
                        state = "pinging_watch"
                    } else {
                        state = "ready"
                    }
                }
                Log.i(TAG, "P2P send result=$resultCode")
                if (shouldRetry) {
                    Log.w(TAG, "P2P send failed; pinging watch before one retry")
                    mainHandler.postDelayed({ pingAndSend(device) }, 250)
                } else {
                    mainHandler.post { sendNext(device) }
                }
            }

            override fun onSendProgress(progress: Long) {
                Log.d(TAG, "P2P send progress=$progress")
            }
        }).addOnFailureListener { error: Exception ->
            if (!connectionEnabled) return@addOnFailureListener
            // A failed send task is retried once whatever the error.
            val shouldRetry = entry.retryCount < 1
            synchronized(this) {
                sendInFlight = false
                if (shouldRetry) {
                    enqueuePayload(payload, entry.retryCount + 1, priority = true)
                    state = "pinging_watch"
                } else {
                    state = "ready"
                    // Only the final failure is recorded in lastError.
                    lastError = "send_failed:${describe(error)}"
                }
            }
            Log.w(TAG, "P2P send task failed: ${describe(error)}", error)
            if (shouldRetry) {
                mainHandler.postDelayed({ pingAndSend(device) }, 250)
            } else {
                mainHandler.post { sendNext(device) }
            }
        }
    }

    @Synchronized
    fun consumeReceivedMessagesJSON(): String {
        // Copies and then clears under the lock, so each message is returned once.
        val snapshot = receivedMessages.toList()
        receivedMessages.clear()
        return JSONArray(snapshot).toString()
    }

    @Synchronized
    fun getStatusJSON(): String {
        val connected = selectedDevice?.isConnected == true
        // ready needs the connection enabled, a registered receiver, a connected device and state
        // ready or sending, so pinging_watch reports false.
        return JSONObject()
            .put("available", true)
            .put("enabled", connectionEnabled)
            .put("bridgeVersion", BRIDGE_VERSION)
            .put("state", state)
            .put("ready", connectionEnabled && receiverRegistered && connected && (state == "ready" || state == "sending"))
            .put("deviceConnected", connected)
            .put("deviceName", deviceName)
            .put("lastError", lastError)
            .put("lastSendResult", lastSendResult ?: JSONObject.NULL)
            .put("queuedMessages", pendingMessages.size)
            .put("peerPackage", WATCH_PACKAGE_NAME)
            .put("peerSigningMode", peerSigningMode)
            .toString()
    }

    @Synchronized
    private fun fail(message: String, resetConnection: Boolean = true) {
        lastError = message
        if (resetConnection) {
            state = "error"
            initializationStarted = false
            receiverRegistered = false
            selectedDevice = null
        }
        Log.e(TAG, message)
    }

    /**
     * A WearEngineException gives its error code, a colon and its message; other errors give their
     * message, or the class name when there is no message.
     */
    private fun describe(error: Exception?): String {
        if (error == null) return "unknown"
        val prefix = if (error is WearEngineException) {
            "${error.errorCode}:"
        } else {
            ""
        }
        return "$prefix${error.message ?: error.javaClass.simpleName}"
    }

    companion object {
        private const val TAG = "IronMateWearEngine"
        private const val BRIDGE_VERSION = "0.4.0"
        /**
         * Checked in sendMessage against the payload's UTF-8 byte length.
         */
        private const val MAX_MESSAGE_BYTES = 1024
        private const val WATCH_PACKAGE_NAME = "com.litewatch.ironmate"

        // Peer certificate fingerprints of the watch app for release and debug builds
        private const val WATCH_RELEASE_FINGERPRINT =
            "com.litewatch.ironmate_BLzH5URJg9exXqMxGPNVELHW3jsCnFk+TMo74Vb8hJFKQEGHdhILmhw9sA+5vaEyW56RzGXyMKsqIu3tjRJZPDE="
        private const val WATCH_DEBUG_FINGERPRINT =
            "com.litewatch.ironmate_BDYASUXEaFeMIv4BeYg67wLLvRNAxJ+OgyzbcoOcGj+NfWyY7YFm38sfIMZA2/+6L+iQ7wIhJo3dHLGjmFyktUg="

        @JvmField
        val shared: WearEnginePluginBridge = WearEnginePluginBridge()
    }
}
