// Stand-in for the Wear Engine SDK's message (part of the Wear Engine stand-in).
package com.huawei.wearengine.p2p

class Message private constructor(private val data: ByteArray, private val description: String) {
    fun getData(): ByteArray = data

    fun getDescription(): String = description

    class Builder {
        private var payload = ByteArray(0)
        private var description = ""

        fun setPayload(bytes: ByteArray): Builder = apply { payload = bytes }

        fun setDescription(text: String): Builder = apply { description = text }

        fun build(): Message = Message(payload, description)
    }
}
