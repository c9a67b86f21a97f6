package sparrow.peter.applockapplicationlocker

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import di.AppComponent
import di.AppComponentBuilder
import di.AppModule
import app.lifecycle.NoOpActivityCallbacks
import logging.LoggerTree
import sparrow.peter.applockapplicationlocker.utils.ads.AdLoader
import y0.b_2

open class App : b_2() {

    /**
     * Open so a subclass can supply a different provider; it is handed over at the end of
     * onCreate.
     */
    protected open val databaseProvider: db.a_2.b_2 = LoggerTree()

    private fun initComponent() {
        appComponent = AppComponentBuilder.builder()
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
        initComponent()
        db.a_2.a.n(databaseProvider)
    }

    companion object AppComponentHolder {

        /**
         * Set only by initComponent in onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appComponent: AppComponent
    }
}
