// Stand-ins for the Wear Engine SDK's message callbacks (part of the Wear Engine stand-in).
package com.huawei.wearengine.p2p

interface Receiver {
    fun onReceiveMessage(message: Message?)
}

interface PingCallback {
    fun onPingResult(result: Int)
}

interface SendCallback {
    fun onSendResult(resultCode: Int)

    fun onSendProgress(progress: Long)
}
