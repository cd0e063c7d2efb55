/*
 * Sets up each module test the way the app starts: process state is reset, the package's lifecycle
 * listeners run on the Robolectric application, an Activity is started, and AppLovinModule is
 * loaded into HostStandIn. call and rejection wait for AsyncFunctions by idling the main looper,
 * because the module's work and events are delivered there, while sync calls synchronous functions
 * directly. The fixture must be closed, usually through use, so the next test starts from a reset
 * graph and reset SDK state.
 */
package expo.modules.applovin

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.applovin.sdk.AppLovinStandIn
import com.google.android.ump.UmpStandIn
import expo.modules.applovin.applovin.bridge.AppLovinModule
import expo.modules.kotlin.HostStandIn
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part for tests, as the app joins it: the Application has run the package's listener, an
 * Activity is started, and `AppLovinModule` is loaded into the host stand-in and created. [close]
 * resets the process-wide graph and the outside SDK stand-ins for the next test.
 */
class HostFixture(withActivity: Boolean = true) : AutoCloseable {
    // A test without the fixture leaves in the process the graph its Application's early init built,
    // bound to that test's main looper: start from a fresh graph and fresh stand-ins, then play the
    // app start again (the package's listener, as ExampleApplication runs it).
    init {
        resetProcessState()
        val app = RuntimeEnvironment.getApplication()
        ExpoApplovinPackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) }
    }

    /**
     * Property initializers run after the init block above, in text order, so the Activity and the
     * module are created against the fresh graph.
     */
    val activityController = Robolectric.buildActivity(Activity::class.java).setup()
    val activity: Activity = activityController.get()
    val host = HostStandIn(activity.application).apply {
        if (withActivity) appContext.currentActivity = activity
        load(AppLovinModule())
        create()
    }

    /** Calls an AsyncFunction and waits for it; a rejection is thrown. */
    fun call(name: String, vararg args: Any?): Any? {
        val d = host.call(name, *args)
        // The deferred completes only once the looper has run the work, so it is polled before
        // await; await then rethrows a rejection.
        idleUntil { d.isCompleted }
        idle() // delivers the events the call sent
        return runBlocking { d.await() }
    }

    /** Calls an AsyncFunction that must reject, and gives its code. */
    fun rejection(name: String, vararg args: Any?): String {
        try {
            call(name, *args)
        } catch (e: CodedException) {
            return e.code
        }
        // fail always throws, so error only satisfies the String return type.
        fail("$name resolved")
        error("unreachable")
    }

    fun sync(name: String, vararg args: Any?): Any? = host.callSync(name, *args)

    /** The bodies of the events sent to JS under [name], in order. */
    fun events(name: String): List<Bundle> = host.events.filter { it.first == name }.map { it.second!! }

    /**
     * Advances the main looper by 20 ms, running the tasks that fall due in that time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            idle()
            Thread.sleep(5)
        }
    }

    override fun close() {
        host.destroy()
        resetProcessState()
    }

    private fun resetProcessState() {
        AppLovinGraphHolder.reset()
        AppLovinStandIn.reset()
        UmpStandIn.reset()
    }
}
