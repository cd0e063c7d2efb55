package expo.modules.applovin.applovin.bridge

import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Compatibility layer for the AppLovin SDK Path A methods.
 *
 * MaxNativeAdLoader has two non-public methods used here:
 *
 *   a(List<View> clickableViews, ViewGroup container, MaxAd ad)
 *   b(MaxAd ad)
 *
 * These are NOT in the public API. We call them via Java reflection (getDeclaredMethod + setAccessible)
 * with method names hardcoded in this file for easy maintenance.
 */
object PathACompatibility {

    private const val TAG = "ExpoAdmob.AppLovinPathA"

    // Hardcoded method names — update here if SDK changes in future version
    const val METHOD_BIND_NAME = "a"   // MaxNativeAdLoader.a(List<View>, ViewGroup, MaxAd) — declared
    const val METHOD_RENDER_NAME = "b" // MaxNativeAdLoader.b(MaxAd) — declared

    // Cached reflection references (resolved lazily)
    @Volatile private var methodA: Method? = null
    @Volatile private var methodB: Method? = null

    private val CHECKED = AtomicBoolean(false)

    /**
     * Verify that Path A methods exist in MaxNativeAdLoader.
     * Checks only once. Logs an error if any method is missing.
     * Does NOT throw.
     */
    fun verify(loader: MaxNativeAdLoader) {
        // Flips the flag before checking, so only the first loader passed in is inspected and a
        // missing method is logged once per process, never again.
        if (!CHECKED.compareAndSet(false, true)) return

        val loaderClass = loader.javaClass
        val hasA = try {
            // Looks only at methods declared on the loader's own runtime class; getDeclaredMethod
            // does not search superclasses.
            loaderClass.getDeclaredMethod(METHOD_BIND_NAME, java.util.List::class.java,
                    android.view.ViewGroup::class.java, com.applovin.mediation.MaxAd::class.java)
            true
        } catch (_: NoSuchMethodException) { false }

        val hasB = try {
            loaderClass.getDeclaredMethod(METHOD_RENDER_NAME, com.applovin.mediation.MaxAd::class.java)
            true
        } catch (_: NoSuchMethodException) { false }

        // Logging is the only outcome here; callers still reach invokeBind or invokeRegister,
        // which throw if a method is absent.
        if (!hasA || !hasB) {
            Log.e(TAG, "verify: AppLovin SDK API changed — Path A broken: " +
                    "${if (!hasA) "MaxNativeAdLoader.$METHOD_BIND_NAME(List, ViewGroup, MaxAd) NOT FOUND; " else ""}" +
                    "${if (!hasB) "MaxNativeAdLoader.$METHOD_RENDER_NAME(MaxAd) NOT FOUND; " else ""}" +
                    "check SDK version compatibility (expected 13.x).")
        } else {
            Log.i(TAG, "verify: Path A methods .$METHOD_BIND_NAME/.$METHOD_RENDER_NAME found, native ads OK")
        }
    }

    /**
     * Invokes a(...) and then b(ad) (two-step).
     * Throws IllegalStateException on NoSuchMethodException or other reflection failure.
     */
    fun invokeBind(loader: MaxNativeAdLoader, clickableViews: List<View>, container: ViewGroup, ad: MaxAd) {
        // Both methods are resolved before either runs, so a missing b means a is never invoked.
        try {
            // Unsynchronized cache: concurrent first calls may each resolve and store a Method for
            // the same declaration, which is harmless.
            val mA = methodA
                ?: loader.javaClass.getDeclaredMethod(METHOD_BIND_NAME, java.util.List::class.java,
                        android.view.ViewGroup::class.java, com.applovin.mediation.MaxAd::class.java)
                    .also { it.isAccessible = true; methodA = it }
            val mB = methodB
                ?: loader.javaClass.getDeclaredMethod(METHOD_RENDER_NAME, com.applovin.mediation.MaxAd::class.java)
                    .also { it.isAccessible = true; methodB = it }

            mA.invoke(loader, clickableViews, container, ad)
            mB.invoke(loader, ad)
        } catch (e: NoSuchMethodException) {
            throw IllegalStateException(
                "AppLovin SDK API changed — Path A broken (MaxNativeAdLoader.$METHOD_BIND_NAME / .$METHOD_RENDER_NAME not found). " +
                "Check SDK version compatibility.", e
            )
        } catch (e: Exception) {
            // InvocationTargetException lands here with its own message usually null, so the
            // exception thrown inside the SDK is kept as the cause.
            throw IllegalStateException(
                "AppLovin Path A invocation failed: ${e.message}", e
            )
        }
    }

    /**
     * Invokes only a(...), without b.
     * Throws IllegalStateException on failure.
     */
    fun invokeRegister(loader: MaxNativeAdLoader, clickableViews: List<View>, container: ViewGroup, ad: MaxAd) {
        // Same lookup and cache as invokeBind, but b is never resolved, so this works even when
        // only a exists.
        try {
            val mA = methodA
                ?: loader.javaClass.getDeclaredMethod(METHOD_BIND_NAME, java.util.List::class.java,
                        android.view.ViewGroup::class.java, com.applovin.mediation.MaxAd::class.java)
                    .also { it.isAccessible = true; methodA = it }

            mA.invoke(loader, clickableViews, container, ad)
        } catch (e: NoSuchMethodException) {
            throw IllegalStateException(
                "AppLovin SDK API changed — Path A broken (MaxNativeAdLoader.$METHOD_BIND_NAME / .$METHOD_RENDER_NAME not found). " +
                "Check SDK version compatibility.", e
            )
        } catch (e: Exception) {
            throw IllegalStateException(
                "AppLovin Path A invocation failed: ${e.message}", e
            )
        }
    }
}
