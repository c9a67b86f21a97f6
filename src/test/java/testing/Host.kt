/*
 * startHost clears the static sInstance fields of AppInitializer and AppDatabase, then creates
 * InitializationProvider, so each test starts like a fresh process; every test calls it first.
 */
package testing

import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import sparrow.peter.applockapplicationlocker.database.AppDatabase

/**
 * What Android does at process start and Robolectric does not: it creates the manifest's
 * InitializationProvider (which sets splitties' appCtx) in a new process, with no open database.
 */
fun startHost() {
    for (holder in listOf(AppInitializer::class.java, AppDatabase::class.java)) {
        holder.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zenvetor.janus.androidx-startup")
}
