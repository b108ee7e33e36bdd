// Stand-in for the uni-app runtime's UTSAndroid, which no registry serves: it hands back the activity
// that the host (the example, or a test) gave it, and null until then.
package io.dcloud.uts

import android.app.Activity

object UTSAndroid {
    private var uniActivity: Activity? = null

    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getUniActivity(): Activity? = uniActivity
}
