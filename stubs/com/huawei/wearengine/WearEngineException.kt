// Stand-in for the Wear Engine SDK's error (part of the Wear Engine stand-in).
package com.huawei.wearengine

class WearEngineException(val errorCode: Int, message: String) : Exception(message)
