// Stand-in for the Wear Engine SDK's message client (part of the Wear Engine stand-in): a watch that
// is still bonded is reached; a connected one keeps what it is sent and answers RESULT_DELIVERED.
package com.huawei.wearengine.p2p

import com.huawei.wearengine.Task
import com.huawei.wearengine.WearEngineException
import com.huawei.wearengine.WearService
import com.huawei.wearengine.device.Device
import com.huawei.wearengine.onMainThread
import java.nio.charset.StandardCharsets

class P2pClient internal constructor() {
    // The stand-in watch runs the one peer app, so its package and fingerprint are not checked.
    fun setPeerPkgName(packageName: String): P2pClient = this

    fun setPeerFingerPrint(fingerPrint: String): P2pClient = this

    fun registerReceiver(device: Device, receiver: Receiver): Task<Unit> =
        reach(device) { device.receivers.add(receiver) }

    fun unregisterReceiver(receiver: Receiver): Task<Unit> {
        WearService.bondedDevices.forEach { it.receivers.remove(receiver) }
        return Task.done(Unit)
    }

    fun ping(device: Device, callback: PingCallback): Task<Unit> = reach(device) {
        val result = resultFor(device)
        onMainThread { callback.onPingResult(result) }
    }

    fun send(device: Device, message: Message, callback: SendCallback): Task<Unit> = reach(device) {
        val result = resultFor(device)
        if (result == RESULT_DELIVERED) device.received.add(String(message.getData(), StandardCharsets.UTF_8))
        onMainThread { callback.onSendResult(result) }
    }

    private fun resultFor(device: Device) = if (device.isConnected) RESULT_DELIVERED else RESULT_NOT_CONNECTED

    private fun reach(device: Device, action: () -> Unit): Task<Unit> {
        if (device !in WearService.bondedDevices) {
            return Task.failed(WearEngineException(ERROR_NOT_BONDED, "device not bonded"))
        }
        action()
        return Task.done(Unit)
    }

    companion object {
        const val RESULT_DELIVERED = 207
        const val RESULT_NOT_CONNECTED = 1
        const val ERROR_NOT_BONDED = 2
    }
}
