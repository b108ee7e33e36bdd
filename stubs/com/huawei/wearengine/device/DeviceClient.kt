// Stand-in for the Wear Engine SDK's device client (part of the Wear Engine stand-in).
package com.huawei.wearengine.device

import com.huawei.wearengine.Task
import com.huawei.wearengine.WearService

class DeviceClient internal constructor() {
    val bondedDevices: Task<List<Device>>
        get() = Task.done(WearService.bondedDevices.toList())
}
