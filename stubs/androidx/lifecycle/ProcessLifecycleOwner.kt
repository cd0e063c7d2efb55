// Stand-in for androidx lifecycle's process lifecycle (its Maven artifact doesn't resolve here),
// written from this project's callers: counts the started activities of the running Application;
// onStart on the first start, onStop after the last stop. Callbacks come on the main thread.
package androidx.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

interface LifecycleOwner {
  val lifecycle: Lifecycle
}

interface DefaultLifecycleObserver {
  fun onStart(owner: LifecycleOwner) {}

  fun onStop(owner: LifecycleOwner) {}
}

class Lifecycle internal constructor(private val owner: LifecycleOwner) {
  enum class State { CREATED, STARTED }

  private val observers = mutableListOf<DefaultLifecycleObserver>()

  var currentState = State.CREATED
    private set

  /** A late observer is brought up to the current state right away. */
  fun addObserver(observer: DefaultLifecycleObserver) {
    if (observer in observers) return
    observers += observer
    if (currentState == State.STARTED) observer.onStart(owner)
  }

  fun removeObserver(observer: DefaultLifecycleObserver) {
    observers -= observer
  }

  internal fun moveTo(state: State) {
    if (state == currentState) return
    currentState = state
    observers.toList().forEach { if (state == State.STARTED) it.onStart(owner) else it.onStop(owner) }
  }

  internal fun forget() {
    observers.clear()
    currentState = State.CREATED
  }
}

object ProcessLifecycleOwner : LifecycleOwner {
  override val lifecycle = Lifecycle(this)

  private var application: Application? = null
  private var started = 0

  private val callbacks = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
      if (++started == 1) lifecycle.moveTo(Lifecycle.State.STARTED)
    }

    override fun onActivityStopped(activity: Activity) {
      // An activity recreated for a configuration change starts again right after.
      if (started > 0 && --started == 0 && !activity.isChangingConfigurations) lifecycle.moveTo(Lifecycle.State.CREATED)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
  }

  /**
   * Tracks the running Application from the first call on (activities started earlier are not
   * seen); a new Application (a fresh process or test) starts over with no observers.
   */
  @JvmStatic
  fun get(): LifecycleOwner {
    val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
    if (app !== application) {
      application?.unregisterActivityLifecycleCallbacks(callbacks)
      application = app
      started = 0
      lifecycle.forget()
      app.registerActivityLifecycleCallbacks(callbacks)
    }
    return this
  }
}
