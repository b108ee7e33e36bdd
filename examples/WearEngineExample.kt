package uts.sdk.modules.ironmateWearEngine

import android.app.Activity
import android.os.Looper
import com.huawei.wearengine.WearService
import com.huawei.wearengine.device.Device
import com.huawei.wearengine.p2p.Message
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the uni-app runtime: hands the module an activity and calls the five ...ByJs functions, with
 * one stand-in watch bonded to the phone. Run it with -Dphone=<file> -Dwatch=<file>: each line of the
 * phone file is sent to the watch, and each line of the watch file is sent back to the phone.
 */
@RunWith(RobolectricTestRunner::class)
class WearEngineExample {
    @Test
    fun run() {
        println("isWearEngineAvailableByJs() = ${isWearEngineAvailableByJs()}")
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        println("isWearEngineAvailableByJs() = ${isWearEngineAvailableByJs()}")

        val watch = Device("Example Watch", "stand-in", isConnected = true)
        WearService.bondedDevices.add(watch)
        println("setWearEngineConnectionEnabledByJs(true) = ${setWearEngineConnectionEnabledByJs(true)}")
        settle()

        File(System.getProperty("phone")).readLines().forEach { line ->
            println("sendWearEngineMessageByJs($line) = ${sendWearEngineMessageByJs(line)}")
        }
        settle()
        println("watch received: ${watch.received}")

        val receivedBefore = watch.received.size
        File(System.getProperty("watch")).readLines().forEach { line ->
            watch.sendToPhone(Message.Builder().setPayload(line.toByteArray()).build())
        }
        settle()
        println("consumeWearEngineMessagesJSONByJs() = ${consumeWearEngineMessagesJSONByJs()}")
        println("consumeWearEngineMessagesJSONByJs() = ${consumeWearEngineMessagesJSONByJs()}")
        println("watch received since: ${watch.received.drop(receivedBefore)}")

        println("getWearEngineStatusJSONByJs() = ${getWearEngineStatusJSONByJs()}")
        println("setWearEngineConnectionEnabledByJs(false) = ${setWearEngineConnectionEnabledByJs(false)}")
        println("getWearEngineStatusJSONByJs() = ${getWearEngineStatusJSONByJs()}")
        settle()
        println("getWearEngineStatusJSONByJs() = ${getWearEngineStatusJSONByJs()}")
    }

    // Runs the main looper past the bridge's delays, as the runtime's main thread would.
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }
}
