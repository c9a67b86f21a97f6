/*
 * Application subclass that sets up process-wide services when the app starts. It registers
 * activity lifecycle callbacks, initializes ads, enables Firebase analytics and crash collection,
 * and then builds the Dagger component. The component is stored in a companion-held static so any
 * code in the process can read it.
 */
package sparrow.peter.applockapplicationlocker

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import di.AppComponent
import di.DaggerAppComponent
import di.AppModule
import app.lifecycle.NoOpActivityCallbacks
import logging.LoggerTree
import sparrow.peter.applockapplicationlocker.utils.ads.AdLoader
import android.app.Application
import timber.log.Timber

open class App : Application() {

    /**
     * Open so a subclass can supply a different tree; it is planted at the end of onCreate.
     */
    protected open val loggingTree: Timber.Tree = LoggerTree()

    private fun initComponent() {
        appComponent = DaggerAppComponent.builder()
            .appModule(AppModule())
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(NoOpActivityCallbacks())
        AdLoader.initialize(this)
        val analytics = FirebaseAnalytics.getInstance(this)
        analytics.setAnalyticsCollectionEnabled(true)
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCrashlyticsCollectionEnabled(true)
        // appComponent is lateinit, so reading it before this line has run throws
        // UninitializedPropertyAccessException.
        initComponent()
        Timber.plant(loggingTree)
    }

    companion object AppComponentHolder {

        /**
         * Assigned once by initComponent during onCreate and shared by the whole process through
         * the companion.
         */
        lateinit var appComponent: AppComponent
    }
}
