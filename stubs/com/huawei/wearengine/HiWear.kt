// Stand-in for Huawei's Wear Engine SDK, which no registry serves. Together with WearService and the
// classes beside it, it plays the SDK, the phone's wear service and the watch: HiWear hands out the
// clients, which work on what the host (the example, or a test) set up in WearService.
package com.huawei.wearengine

import android.content.Context
import com.huawei.wearengine.auth.AuthClient
import com.huawei.wearengine.device.DeviceClient
import com.huawei.wearengine.p2p.P2pClient

object HiWear {
    fun getAuthClient(context: Context): AuthClient = AuthClient()

    fun getDeviceClient(context: Context): DeviceClient = DeviceClient()

    fun getP2pClient(context: Context): P2pClient = P2pClient()
}
