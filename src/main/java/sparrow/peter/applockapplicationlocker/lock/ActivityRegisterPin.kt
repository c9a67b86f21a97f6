/*
 * PIN setup screen that runs the base setup and then shows this app's own icon as the background
 * image.
 */
package sparrow.peter.applockapplicationlocker.lock

import android.os.Bundle
import app.lock.util.AppUtils
import app.pinlock.PinLockActivity

class ActivityRegisterPin : PinLockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setBackgroundImage(AppUtils.getAppIcon(packageName))
    }
}
