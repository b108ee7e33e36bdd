// Stand-in for a watch bonded to the phone (part of the Wear Engine stand-in): it is connected or not,
// keeps the texts it was sent, and its app can send a message back through the phone's receivers.
package com.huawei.wearengine.device

import com.huawei.wearengine.onMainThread
import com.huawei.wearengine.p2p.Message
import com.huawei.wearengine.p2p.Receiver

class Device(val name: String?, val model: String?, var isConnected: Boolean) {
    val received: MutableList<String> = mutableListOf()
    internal val receivers: MutableList<Receiver> = mutableListOf()

    fun sendToPhone(message: Message) {
        if (!isConnected) return
        receivers.toList().forEach { receiver -> onMainThread { receiver.onReceiveMessage(message) } }
    }
}
