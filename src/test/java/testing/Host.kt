package testing

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import sparrow.peter.applockapplicationlocker.database.AppDatabase

/**
 * What Android does at process start and Robolectric does not: it creates the manifest's
 * InitializationProvider (which sets splitties' appCtx), and a new process has no open database.
 */
fun startHost() {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zenvetor.janus.androidx-startup")
    AppDatabase::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}
