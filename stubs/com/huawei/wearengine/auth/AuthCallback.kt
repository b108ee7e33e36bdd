// Stand-in for the Wear Engine SDK's answer to a permission request (part of the Wear Engine stand-in).
package com.huawei.wearengine.auth

interface AuthCallback {
    fun onOk(permissions: Array<Permission>)

    fun onCancel()
}
