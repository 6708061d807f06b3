/*
 * Keeps process-wide services: a lazily built engine, a visibility tracker that feeds appInUse,
 * and a runtime policy that starts or stops HomeService. onCreate sets the vision context in every
 * process. On API 28 and above it returns early in the :ai and :vision processes, before any
 * lifecycle callbacks are registered. Activity start and stop events mark camera use for the
 * vision and room screens and feed the tracker. The tracker's callback updates appInUse and then
 * re-checks whether the home service should run.
 */
package home.garrizo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle

/**
 * Process-wide services. The engine lives here rather than in an Activity so it outlives them.
 */
class GarrizoApp : Application() {
    val engine: Engine by lazy { Engine(this) }
    /**
     * Volatile, so a read on another thread sees the latest value written by the visibility
     * callback.
     */
    @Volatile var appInUse = false
        private set

    private val visibility = HomeVisibility { inUse ->
        appInUse = inUse
        refreshHomeAvailability()
    }

    /**
     * Built on first use, so the first refreshHomeAvailability call creates it; its two lambdas
     * start HomeService as a foreground service or stop it.
     */
    private val runtimePolicy: HomeRuntimePolicy by lazy {
        HomeRuntimePolicy(
            { startForegroundService(Intent(this, HomeService::class.java)) },
            { stopService(Intent(this, HomeService::class.java)) },
        )
    }

    override fun onCreate() {
        super.onCreate()
        // Vision providers need the application context in every process.
        VisionProviders.context = applicationContext
        // The :ai and :vision worker processes do not track activities.
        if (Build.VERSION.SDK_INT >= 28) {
            // Below API 28 this check is skipped, so the callbacks are registered in every
            // process.
            val process = Application.getProcessName()
            if (process.endsWith(":ai") || process.endsWith(":vision")) return
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (activity is VisionActivity || activity is RoomAwarenessActivity) engine.arming.cameraInUse.value = true
                visibility.started(activity)
            }
            override fun onActivityStopped(activity: Activity) {
                if (activity is VisionActivity || activity is RoomAwarenessActivity) engine.arming.cameraInUse.value = false
                // Passes whether the stop comes from a configuration change, so the tracker can
                // tell a recreate apart from a real stop.
                visibility.stopped(activity, recreating = activity.isChangingConfigurations)
            }
            override fun onActivityResumed(activity: Activity) {
                if (activity is MainActivity) {
                    engine.arming.resumeWhenVisible(activity)
                }
            }
            override fun onActivityCreated(activity: Activity, b: Bundle?) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, b: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Asks the engine whether the home runtime is wanted and hands that answer to the policy,
     * which chooses between its start and stop lambdas.
     */
    fun refreshHomeAvailability() {
        runtimePolicy.update(engine.homeRuntimeWanted())
    }
}
