// Stand-in for the Wear Engine SDK's permissions (part of the Wear Engine stand-in).
package com.huawei.wearengine.auth

enum class Permission {
    DEVICE_MANAGER,
}
