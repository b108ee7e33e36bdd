// Stand-in for the phone's wear service (part of the Wear Engine stand-in): the permissions it has
// granted, the user's answer to the next permission request, and the watches bonded to the phone.
package com.huawei.wearengine

import com.huawei.wearengine.auth.Permission
import com.huawei.wearengine.device.Device

object WearService {
    val grantedPermissions: MutableSet<Permission> = mutableSetOf()
    var userGrantsPermission = true
    val bondedDevices: MutableList<Device> = mutableListOf()
}
