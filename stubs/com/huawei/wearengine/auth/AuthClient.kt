// Stand-in for the Wear Engine SDK's permission client (part of the Wear Engine stand-in): the user
// answers a request as WearService.userGrantsPermission says, and a grant is kept by the wear service.
package com.huawei.wearengine.auth

import com.huawei.wearengine.Task
import com.huawei.wearengine.WearService
import com.huawei.wearengine.onMainThread

class AuthClient internal constructor() {
    fun checkPermission(permission: Permission): Task<Boolean> =
        Task.done(permission in WearService.grantedPermissions)

    fun requestPermission(callback: AuthCallback, vararg permissions: Permission): Task<Unit> {
        onMainThread {
            if (WearService.userGrantsPermission) {
                WearService.grantedPermissions.addAll(permissions)
                callback.onOk(arrayOf(*permissions))
            } else {
                callback.onCancel()
            }
        }
        return Task.done(Unit)
    }
}
