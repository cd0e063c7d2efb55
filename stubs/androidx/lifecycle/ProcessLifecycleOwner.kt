// Stand-in for androidx lifecycle's ProcessLifecycleOwner (lifecycle-process doesn't resolve here;
// LifecycleOwner, Lifecycle and DefaultLifecycleObserver come from lifecycle-common), written from
// this project's callers: counts the started activities of the running Application;
// onStart on the first start, onStop after the last stop. Callbacks come on the main thread.
package androidx.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** The process lifecycle: moves between CREATED and STARTED and tells its observers. */
private class ProcessLifecycle(private val owner: LifecycleOwner) : Lifecycle() {
  private val observers = mutableListOf<DefaultLifecycleObserver>()

  override var currentState = State.CREATED
    private set

  /** A late observer is brought up to the current state right away. */
  override fun addObserver(observer: LifecycleObserver) {
    if (observer in observers) return
    // Only DefaultLifecycleObserver is accepted here; any other observer type throws
    // ClassCastException, unlike the androidx registry, which takes every LifecycleObserver.
    observers += observer as DefaultLifecycleObserver
    if (currentState == State.STARTED) observer.onStart(owner)
  }

  override fun removeObserver(observer: LifecycleObserver) {
    observers -= observer as DefaultLifecycleObserver
  }

  fun moveTo(state: State) {
    if (state == currentState) return
    currentState = state
    observers.toList().forEach { if (state == State.STARTED) it.onStart(owner) else it.onStop(owner) }
  }

  fun forget() {
    observers.clear()
    currentState = State.CREATED
  }
}

object ProcessLifecycleOwner : LifecycleOwner {
  private val processLifecycle = ProcessLifecycle(this)
  override val lifecycle: Lifecycle get() = processLifecycle

  private var application: Application? = null
  private var started = 0

  private val callbacks = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
      if (++started == 1) processLifecycle.moveTo(Lifecycle.State.STARTED)
    }

    // The move to CREATED happens at once on the last stop, whereas androidx dispatches the
    // process stop only after a short delay.
    override fun onActivityStopped(activity: Activity) {
      // An activity recreated for a configuration change starts again right after.
      if (started > 0 && --started == 0 && !activity.isChangingConfigurations) processLifecycle.moveTo(Lifecycle.State.CREATED)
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
      processLifecycle.forget()
      app.registerActivityLifecycleCallbacks(callbacks)
    }
    return this
  }
}
