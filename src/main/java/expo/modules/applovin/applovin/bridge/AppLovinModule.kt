/*
 * Exposes the ad layer to JavaScript as the "ExpoApplovin" module, with its events, async and sync
 * functions, and two native views. Every call goes through one lazily resolved graph that holds
 * pools, init state, consent and the event bus. OnCreate builds the event serializer from the
 * graph's pools config and registers a callback that replaces it when that config changes. It then
 * starts the bus subscription and, if an Activity exists, starts initialization. OnDestroy undoes
 * the subscription and the callback. Async pool calls reject bad pool ids with "invalid_request",
 * while sync readiness checks return false.
 */
package expo.modules.applovin.applovin.bridge

import android.app.Application
import android.util.Log
import expo.modules.applovin.AppLovinGraph
import expo.modules.applovin.AppLovinGraphHolder
import expo.modules.applovin.applovin.config.AdsConfigDto
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdsInitState
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppLovinModule : Module() {
    /** Подписка bus → JS: создаётся в OnCreate, отменяется в OnDestroy. */
    private var subscriptionJob: Job? = null

    /** Пересоздаётся в OnCreate из текущего pools-config. */
    @Volatile
    internal var eventSerializer: EventSerializer = EventSerializer(emptyList())

    /**
     * Resolved once per module instance on first access, which is usually OnCreate. It needs a
     * React context, because the cast to Application does not accept null.
     */
    internal val graph: AppLovinGraph by lazy {
        val ctx = appContext.reactContext?.applicationContext as Application
        AppLovinGraphHolder.getOrBuild(ctx)
    }

    /** Парсит raw в [PoolId] или кидает CodedException("invalid_request"). */
    internal fun parsePoolOrThrow(raw: String): PoolId = try {
        // The PoolId constructor validates the raw string and throws IllegalArgumentException when
        // it is rejected. That exception is turned into a coded error so JS sees a stable code;
        // "invalid pool" is used when the exception has no message.
        PoolId(raw)
    } catch (e: IllegalArgumentException) {
        throw CodedException("invalid_request", e.message ?: "invalid pool", null)
    }

    /** Returns the module definition describing this module's JS API and lifecycle. */
    override fun definition() = ModuleDefinition {
        // Module name exposed to JavaScript
        Name("ExpoApplovin")

        // Events emitted to JS.
        Events(
            "onAdShown",
            "onAdImpression",
            "onAdRevenue",
            "onAdClicked",
            "onAdDismissed",
            "onAdRequested",
            "onPoolFetched",
            "onPoolPrefetch",
            "onPoolChanged",
            "onPoolCreated",
            "onPoolDestroyed",
            "onInitStateChanged",
            "onInitFailed",
            "onInitTiming",
            "onAdBound",
        )

        // Subscription created on MODULE_CREATE, cancelled on MODULE_DESTROY.
        OnCreate {
            val g = graph
            // Built before the collector is launched, so even the first replayed events use the
            // current pools config. The field is volatile, so a replacement made by the
            // config-change callback is visible to readers on any thread.
            eventSerializer = EventSerializer(g.poolsConfig)
            g.onPoolsConfigChanged = SetEventSerializer(this@AppLovinModule, g)
            // One collector per module instance, running on the graph's main scope. It replays init
            // timing and pool-created events, then sends each live bus event through the current
            // serializer. It is cancelled in OnDestroy.
            subscriptionJob = g.mainScope.launch { BusSubscriberRegistration(g, this@AppLovinModule)(this) }
            // If an Activity is already present, hand it to the graph and bootstrap.
            appContext.currentActivity?.let { act ->
                g.setCurrentActivity(act)
                // Runs only when an Activity already exists at creation. Otherwise bootstrap waits
                // for OnActivityEntersForeground.
                g.mainScope.launch { AutoInitOnCreate(g, act)(this) }
            }
        }

        OnDestroy {
            subscriptionJob?.cancel()
            subscriptionJob = null
            // Clearing the callback means the graph no longer refers to this module after it is
            // destroyed.
            graph.onPoolsConfigChanged = null
        }

        // On return to foreground: update the current Activity and bootstrap if not done yet.
        OnActivityEntersForeground {
            val g = graph
            appContext.currentActivity?.let { activity ->
                g.setCurrentActivity(activity)
                // The Activity is updated on every foreground entry, but the auto-init coroutine
                // starts only while the graph reports it is not bootstrapped.
                if (!g.isBootstrapped()) {
                    g.mainScope.launch { autoInitForeground(g, activity) }
                }
            }
        }

        AsyncFunction("initialize") Coroutine { ->
            initializeOnActivity()
        }

        // Configure pool layout from JS.
        AsyncFunction("configurePools") Coroutine { config: AdsConfigDto ->
            applyConfiguredPools(arrayOf<Any?>(config))
        }

        AsyncFunction("loadAd") Coroutine { pool: String ->
            loadAdOnDemand(arrayOf<Any?>(pool))
        }

        // rateLimitPerMin may be null and is passed on unchanged, together with the raw pool id
        // and count.
        AsyncFunction("ensurePreloaded") Coroutine { poolId: String, count: Int, rateLimitPerMin: Long? ->
            ensurePreload(arrayOf<Any?>(poolId, count, rateLimitPerMin))
        }

        // setPoolTarget задаёт target пула, resetPoolTarget снимает его.
        AsyncFunction("setPoolTarget") { poolId: String, target: Int ->
            graph.setPoolTarget(parsePoolOrThrow(poolId), target)
        }
        // Both target calls run synchronously on the graph and reject a bad pool id through
        // parsePoolOrThrow.
        AsyncFunction("resetPoolTarget") { poolId: String ->
            graph.resetPoolTarget(parsePoolOrThrow(poolId))
        }

        AsyncFunction("takeNativeAd") Coroutine { poolId: String, placementId: String? ->
            TakeNativeAdCoroutine(this@AppLovinModule)(arrayOf<Any?>(poolId, placementId))
        }

        // immediate may be null and is forwarded as is; the raw string is wrapped in ResponseId
        // without further checks here.
        AsyncFunction("releaseNativeAd") { responseId: String, immediate: Boolean? ->
            graph.releaseNative(ResponseId(responseId), immediate)
        }

        AsyncFunction("showInterstitial") Coroutine { poolId: String, placementId: String? ->
            ShowInterstitialCoroutine(this@AppLovinModule)(arrayOf<Any?>(poolId, placementId))
        }
        AsyncFunction("showAppOpen") Coroutine { poolId: String, placementId: String? ->
            ShowAppOpenCoroutine(this@AppLovinModule)(arrayOf<Any?>(poolId, placementId))
        }
        // Like the interstitial and app-open calls, the raw pool id and optional placement are
        // packed into an array for the helper.
        AsyncFunction("showRewarded") Coroutine { poolId: String, placementId: String? ->
            showRewardedOutcome(arrayOf<Any?>(poolId, placementId))
        }

        AsyncFunction("showPrivacyOptions") Coroutine { ->
            showPrivacyOptions()
        }

        // Без Activity бросает CodedException("app_not_foreground", …, null).
        AsyncFunction("showMediationDebugger") {
            val activity = appContext.currentActivity
            // The debugger needs a live Activity to show over, so the call rejects when the app
            // has none.
            if (activity == null) {
                throw CodedException("app_not_foreground", "no current Activity", null)
            }
            graph.showMediationDebugger(activity)
        }

        AsyncFunction("hasSupportedCmp") Coroutine { ->
            privacyOptionsRequired()
        }

        Function("isReady") { poolId: String ->
            val pid = try {
                PoolId(poolId)
            } catch (_: IllegalArgumentException) {
                // Returns false instead of throwing, so JS can poll with any string. An unknown
                // but valid pool also yields false through the null-safe chain.
                return@Function false
            }
            val pool = graph.pools[pid]
            pool?.isReady?.value ?: false
        }

        Function("probe") { poolId: String ->
            val pid = try {
                PoolId(poolId)
            } catch (_: IllegalArgumentException) {
                return@Function false
            }
            // До configurePools только логируем и возвращаем false.
            if (!graph.hasPoolsConfig) {
                Log.d("ExpoApplovin", "probe: pools not configured yet, skip pool='$poolId'")
                // Before pools are configured, no Requested event is emitted.
                return@Function false
            }
            val pool = graph.pools[pid]
            val ready = pool?.isReady?.value ?: false
            // The Requested event is emitted whether the pool is ready or not, with no response id
            // or placement. Only an invalid id or an unconfigured state suppresses it.
            graph.bus.emit(
                AdEvent.Requested(
                    pool = pid,
                    responseId = null,
                    placement = null,
                )
            )
            // The readiness value was read before emitting, so it reflects the state at the moment
            // of the probe.
            ready
        }

        /** true только в состоянии [AdsInitState.Ready]. */
        Function("isAdsReady") {
            graph.initState.value is AdsInitState.Ready
        }
        /** JS-facing init state discriminator: "pending" | "consent" | "waiting_pools" | "ready" | "failed". */
        Function("getInitStatus") {
            // The when is exhaustive over the init states. Failed is matched by type because it
            // carries an error; the others are matched as single objects.
            when (graph.initState.value) {
                AdsInitState.Pending -> "pending"
                AdsInitState.Consent -> "consent"
                AdsInitState.WaitingPools -> "waiting_pools"
                AdsInitState.Ready -> "ready"
                is AdsInitState.Failed -> "failed"
            }
        }
        /** Код ошибки при `Failed`, иначе null. */
        Function("getInitErrorCode") {
            (graph.initState.value as? AdsInitState.Failed)?.let { EventSerializer.initCode(it.error) }
        }
        // Null both when the state is not Failed and when the failure's error has no message.
        Function("getInitErrorMessage") {
            (graph.initState.value as? AdsInitState.Failed)?.error?.message
        }

        Function("isPrivacyOptionsRequired") {
            // Reads the current consent flag synchronously, without waiting for the consent flow
            // to update.
            graph.consent.isPrivacyOptionsRequired.value
        }

        // Находит хост NativeAdView по adViewTag и передаёт ему snapshot.
        AsyncFunction("updateAssetViews") { adViewTag: Int, snapshot: List<Map<String, Any>> ->
            val activity = appContext.currentActivity
            // A missing Activity or host view is only logged, so the promise still resolves
            // without an error.
            if (activity == null) {
                Log.e("ExpoApplovin", "updateAssetViews: currentActivity == null, не можем найти хост")
                return@AsyncFunction
            }
            val decor = activity.window?.decorView
            // adViewTag is looked up as an Android view id anywhere under the Activity's decor
            // view.
            val host = decor?.findViewById<NativeAdView>(adViewTag)
            if (host == null) {
                Log.e("ExpoApplovin", "updateAssetViews: хост NativeAdView не найден по adViewTag=$adViewTag")
                return@AsyncFunction
            }
            host.updateAssetViews(snapshot)
        }

        View(NativeAdView::class) {
            // Registers the handler that runs when the view is destroyed, alongside setters for
            // pool, instance, placement and skeleton color.
            OnViewDestroys(DestroyAllOnViewDestroy())
            Prop("pool", SetPool)
            Prop("instanceId", SetInstanceId)
            Prop("placement", SetPlacement)
            Prop("skeletonColor", SetSkeletonColor)
            UseCSSProps()
            // JS children are routed into the view's content view, so index-based add, count, get
            // and remove all refer to that container rather than the host itself.
            GroupView<NativeAdView> {
                // JS children go into the view's content view, at the given index.
                AddChildView(AddContentChild())
                GetChildCount(GetContentChildCount())
                GetChildViewAt(GetContentChildAt())
                RemoveChildViewAt(RemoveContentChildAt())
                RemoveChildView(RemoveContentChild)
            }
        }

        // The slot view registers no props or children beyond CSS style handling.
        View(AppLovinSlotView::class) {
            UseCSSProps()
        }
    }
}
