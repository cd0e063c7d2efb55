/*
 * Owns the process-wide ads state: config, consent gate, AppLovin SDK init, event bus, one
 * SimplePool per configured pool and the native handles on loan. Two memoized Deferreds guarded by
 * lock make the work run once: sdkInitOnce may start from early init or from runBootstrap, and
 * bootstrapIfNeeded runs consent and then SDK init. That moves initState from Pending through
 * Consent to WaitingPools or Failed. applyPools may come before or after bootstrap; markReady
 * moves WaitingPools to Ready whichever finishes last. Every pool loads through a GatedLoader that
 * suspends until init has settled and consent allows ads, so configuring pools early starts no
 * load ahead of consent.
 */
package expo.modules.applovin

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import expo.modules.applovin.applovin.bridge.EventSerializer
import expo.modules.applovin.applovin.config.ConfigReader
import expo.modules.applovin.applovin.config.PoolConfig
import expo.modules.applovin.applovin.config.PrivacyConfig
import expo.modules.applovin.applovin.config.TestingConfig
import expo.modules.applovin.applovin.consent.UmpConsentGate
import expo.modules.applovin.applovin.lifecycle.ProcessLifecycleSignal
import expo.modules.applovin.applovin.loaders.AppLovinAppOpenSingleLoader
import expo.modules.applovin.applovin.loaders.AppLovinInterstitialSingleLoader
import expo.modules.applovin.applovin.loaders.AppLovinNativeSingleLoader
import expo.modules.applovin.applovin.loaders.AppLovinRewardedSingleLoader
import expo.modules.applovin.core.ads.AdHandle
import expo.modules.applovin.core.ads.FullScreenAdHandle
import expo.modules.applovin.core.ads.NativeAdHandle
import expo.modules.applovin.core.ads.ShowOutcome
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.pool.AdLoadException
import expo.modules.applovin.core.pool.AdPool
import expo.modules.applovin.core.pool.SimplePool
import expo.modules.applovin.core.pool.SingleLoader
import expo.modules.applovin.core.ports.Clock
import expo.modules.applovin.core.types.AdError
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdOutcome
import expo.modules.applovin.core.types.AdType
import expo.modules.applovin.core.types.AdsInitState
import expo.modules.applovin.core.types.EnsurePreloadLimitError
import expo.modules.applovin.core.types.InitTimingStatus
import expo.modules.applovin.core.types.LoadedAt
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import expo.modules.kotlin.exception.CodedException
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Process-wide graph: config, consent, AppLovin SDK init, event bus and one [SimplePool] per
 * configured pool. Built once by [AppLovinGraphHolder].
 */
class AppLovinGraph private constructor(
    private val app: Application,
    val scope: CoroutineScope,
    val mainScope: CoroutineScope,
) {
    /**
     * Shared by the consent gate, every pool and loader; each state change and timing is emitted
     * here, and build() collects it for impressions.
     */
    val bus = EventBus()

    /** Read once; a missing resource or blank sdkKey surfaces as a failed init. */
    private val config = runCatching { ConfigReader(app).read() }

    /**
     * Built even when config failed, from empty privacy and testing settings, so a bad config
     * shows up later as a failed init rather than a failed construction.
     */
    val consent = UmpConsentGate(
        app,
        config.getOrNull()?.privacy ?: PrivacyConfig(null, null, null, null),
        config.getOrNull()?.testing ?: TestingConfig.EMPTY,
        bus,
    )

    private val lifecycle = ProcessLifecycleSignal()
    private val clock = object : Clock {
        override fun now(): LoadedAt = kotlinx.datetime.Clock.System.now()
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards the two memoized Deferreds and every replacement or destruction of the pools.
     */
    private val lock = Any()

    /**
     * Moves Pending → Consent → WaitingPools → Ready, or to Failed; GatedLoader suspends on it.
     */
    private val _initState = MutableStateFlow<AdsInitState>(AdsInitState.Pending)
    val initState: StateFlow<AdsInitState> = _initState.asStateFlow()

    @Volatile var poolsConfig: List<PoolConfig> = emptyList()
        private set
    /**
     * Stays false until the first applyPools; runBootstrap reads it to decide whether init can go
     * straight to Ready.
     */
    @Volatile var hasPoolsConfig: Boolean = false
        private set
    @Volatile var poolMetadata: Map<PoolId, PoolConfig> = emptyMap()
        private set

    /** Called after [applyPools] has replaced the pools. */
    @Volatile var onPoolsConfigChanged: (() -> Unit)? = null

    /**
     * The live map behind pools, which exposes it read-only.
     */
    internal val _pools = ConcurrentHashMap<PoolId, SimplePool<*>>()
    val pools: Map<PoolId, AdPool<*>> get() = _pools

    /** Native handles taken by [takeNative] and not yet released. */
    val activeHandles = ConcurrentHashMap<ResponseId, NativeAdHandle>()

    /**
     * Copy-on-write, so a listener may add or remove listeners while applyPools or destroy
     * iterates.
     */
    private val invalidationListeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Weak, so the graph does not keep a finished Activity alive; requireActivity fails a load
     * once it is gone.
     */
    @Volatile private var activityRef: WeakReference<Activity>? = null
    /**
     * Set once under lock and never cleared, so a failed bootstrap is handed to every later
     * caller, not retried.
     */
    private var bootstrap: Deferred<AdOutcome<Unit>>? = null
    /**
     * Shared by early init and runBootstrap, so AppLovinSdk.initialize is reached through it once.
     */
    private var sdkInit: Deferred<AdOutcome<Unit>>? = null
    @Volatile private var initTiming: AdEvent.InitTiming? = null
    @Volatile private var poolCreatedEvents: List<AdEvent.PoolCreated> = emptyList()
    /**
     * Per pool, the elapsedRealtime of each accepted ensurePreloaded call; guarded by
     * synchronizing on the map itself.
     */
    private val ensureCalls = HashMap<PoolId, ArrayDeque<Long>>()

    fun setCurrentActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    suspend fun initialize(activity: Activity): AdOutcome<Unit> = bootstrapIfNeeded(activity)

    /** Starts the one bootstrap (consent → SDK → pools) on first call; every caller awaits it. */
    suspend fun bootstrapIfNeeded(activity: Activity): AdOutcome<Unit> {
        // Runs before the memo check, so every call updates the Activity that later loads use,
        // even after bootstrap finished.
        setCurrentActivity(activity)
        // Check-and-set under lock: concurrent first calls all get the same Deferred, and only one
        // runBootstrap starts.
        val d = synchronized(lock) {
            bootstrap ?: mainScope.async { runBootstrap(activity) }.also { bootstrap = it }
        }
        // Awaited outside the lock so waiting callers do not block each other.
        return d.await()
    }

    fun isBootstrapped(): Boolean = synchronized(lock) { bootstrap != null }

    /** Early init, before any Activity: starts the shared AppLovin SDK initialisation. */
    suspend fun bootstrapPlayServicesAndMobileAds(app: Application) {
        // Joins the same Deferred as runBootstrap, so whichever starts first does the work and the
        // other only waits.
        val outcome = sdkInitOnce().await()
        Log.i(TAG, "early_init: AppLovin SDK init outcome=$outcome")
    }

    private fun sdkInitOnce(): Deferred<AdOutcome<Unit>> = synchronized(lock) {
        sdkInit ?: mainScope.async { doInitApplovinSdk() }.also { sdkInit = it }
    }

    private suspend fun doInitApplovinSdk(): AdOutcome<Unit> {
        // A config read failure returns Err Init.Internal with the exception's message, or its
        // toString when the message is null.
        val cfg = config.getOrElse { return AdOutcome.Err(AdError.Init.Internal(it.message ?: it.toString())) }
        val sdk = AppLovinSdk.getInstance(app)
        // Applied before the isInitialized check, so the flags are set even when the SDK was
        // already initialized; a null flag is left untouched.
        cfg.privacy.hasUserConsent?.let { AppLovinPrivacySettings.setHasUserConsent(it, app) }
        cfg.privacy.doNotSell?.let { AppLovinPrivacySettings.setDoNotSell(it, app) }
        if (sdk.isInitialized) return AdOutcome.Ok(Unit)
        sdk.settings.setTestDeviceAdvertisingIds(cfg.testing.testDeviceAdvertisingIds)
        val done = CompletableDeferred<AdOutcome<Unit>>()
        // The callback completes done; awaitAppLovinSdkOutcome also returns Ok when another caller
        // initializes the SDK first.
        sdk.initialize(cfg.sdkKey) { done.complete(AdOutcome.Ok(Unit)) }
        return awaitAppLovinSdkOutcome(done, sdk)
    }

    private suspend fun runBootstrap(activity: Activity): AdOutcome<Unit> {
        // Durations use the monotonic elapsedRealtime; the epoch time is only the fallback start
        // stamp for the timing event.
        val startedAt = SystemClock.elapsedRealtime()
        val startedAtEpoch = System.currentTimeMillis()
        var umpMs = 0L
        var mobileAdsMs = 0L
        var preloaded = false
        val outcome: AdOutcome<Unit> = try {
            // Rethrows a config failure so the catch below turns it into Err Init.Internal.
            config.getOrThrow()
            setState(AdsInitState.Consent)
            val umpStart = SystemClock.elapsedRealtime()
            val consentOutcome = consent.initialize(activity)
            umpMs = SystemClock.elapsedRealtime() - umpStart
            // On a consent error the SDK step is skipped and mobileAdsMs stays 0.
            if (consentOutcome is AdOutcome.Err) {
                consentOutcome
            } else {
                // True when early init or another caller initialized the SDK before this step.
                preloaded = AppLovinSdk.getInstance(app).isInitialized
                val sdkStart = SystemClock.elapsedRealtime()
                // If early init already started sdkInit, mobileAdsMs measures only the remaining
                // wait.
                sdkInitOnce().await().also { mobileAdsMs = SystemClock.elapsedRealtime() - sdkStart }
            }
        } catch (t: Throwable) {
            AdOutcome.Err(AdError.Init.Internal(t.message ?: t.toString()))
        }
        // Any non-Init error is wrapped as Init.Internal by toString, so Failed always carries an
        // AdError.Init.
        val error = (outcome as? AdOutcome.Err)?.error
            ?.let { it as? AdError.Init ?: AdError.Init.Internal(it.toString()) }
        if (error == null) {
            setState(AdsInitState.WaitingPools)
            // Pools configured before bootstrap finished go to Ready now; otherwise the later
            // applyPools calls markReady.
            if (hasPoolsConfig) markReady()
        } else {
            setState(AdsInitState.Failed(error))
            bus.emit(AdEvent.InitFailed(error))
        }
        // E.g. consent taking 300 ms and SDK init 1200 ms give umpMs 300, mobileAdsMs 1200 and a
        // totalMs of at least 1500.
        val timing = AdEvent.InitTiming(
            status = if (error == null) InitTimingStatus.Success else InitTimingStatus.Failed,
            totalMs = SystemClock.elapsedRealtime() - startedAt,
            mobileAdsMs = mobileAdsMs,
            umpMs = umpMs,
            // No separate Play Services step in this module.
            playServicesMs = 0L,
            mobileAdsPreloaded = preloaded,
            isDebugSession = config.getOrNull()?.testing?.isDebugSession() ?: false,
            nativeStartedAtEpochMs = AppLovinEarlyInit.startedAtEpochMs ?: startedAtEpoch,
            errorCode = error?.let { EventSerializer.initCode(it) },
        )
        initTiming = timing
        bus.emit(timing)
        return if (error == null) AdOutcome.Ok(Unit) else AdOutcome.Err(error)
    }

    private fun setState(state: AdsInitState) {
        _initState.value = state
        bus.emit(AdEvent.InitStateChanged(statusOf(state)))
    }

    private fun markReady() {
        // Only WaitingPools moves to Ready: a call before bootstrap gets there, after Failed, or a
        // second call does nothing and emits nothing.
        if (_initState.compareAndSet(AdsInitState.WaitingPools, AdsInitState.Ready)) {
            bus.emit(AdEvent.InitStateChanged(statusOf(AdsInitState.Ready)))
        }
    }

    private fun statusOf(state: AdsInitState): String = when (state) {
        AdsInitState.Pending -> "pending"
        AdsInitState.Consent -> "consent"
        AdsInitState.WaitingPools -> "waiting_pools"
        AdsInitState.Ready -> "ready"
        is AdsInitState.Failed -> "failed"
    }

    /** Replaces every pool with one per config; old pools are destroyed and listeners told. */
    fun applyPools(configs: List<PoolConfig>) {
        synchronized(lock) {
            // Old pools leave the map before they are destroyed, so no lookup reaches a pool being
            // torn down.
            val old = _pools.values.toList()
            _pools.clear()
            old.forEach { it.destroy() }
            invalidationListeners.forEach { it() }
            // Set before the pools are created, so the type checks in takeNative and
            // showFullScreen match the new pools.
            poolMetadata = configs.associateBy { it.id }
            for (cfg in configs) _pools[cfg.id] = createPool(cfg)
            poolsConfig = configs
            hasPoolsConfig = true
            onPoolsConfigChanged?.invoke()
            // Kept for snapshotPoolCreatedEvents and emitted once each, in config order.
            poolCreatedEvents = configs.map { AdEvent.PoolCreated(it.id, it.type, it.adUnitId, it.preload) }
                .onEach { bus.emit(it) }
        }
        // Outside the lock; if bootstrap has reached WaitingPools this makes init Ready, and
        // runBootstrap covers the other order.
        markReady()
    }

    /**
     * Each real loader is built lazily inside GatedLoader, so requireActivity runs at the first
     * load, not when pools are configured; app-open loads take the Application instead.
     */
    private fun createPool(cfg: PoolConfig): SimplePool<*> {
        val unit = cfg.adUnitId.value
        return when (cfg.type) {
            AdType.Interstitial -> newPool(cfg, GatedLoader { AppLovinInterstitialSingleLoader(requireActivity(), unit, cfg.id, clock, bus) })
            AdType.Rewarded -> newPool(cfg, GatedLoader { AppLovinRewardedSingleLoader(requireActivity(), unit, cfg.id, clock, bus) })
            AdType.AppOpen -> newPool(cfg, GatedLoader { AppLovinAppOpenSingleLoader(app, unit, cfg.id, clock, bus) })
            AdType.Native -> newPool(cfg, GatedLoader { AppLovinNativeSingleLoader(requireActivity(), unit, cfg.id, clock, bus) })
        }
    }

    private fun <H : AdHandle> newPool(cfg: PoolConfig, loader: SingleLoader<H>) =
        SimplePool(cfg.id, cfg.preload, loader, scope, bus, clock)

    /**
     * Thrown inside load, so the pool treats a missing Activity as a failed load with code 0.
     */
    private fun requireActivity(): Activity =
        activityRef?.get() ?: throw AdLoadException(0, "no current Activity")

    /**
     * Waits until init has passed consent and the SDK (failed init fails the load) and consent
     * allows ads, then loads on the main thread through the real loader, built on first use.
     */
    private inner class GatedLoader<H : AdHandle>(private val create: () -> SingleLoader<H>) : SingleLoader<H> {
        // Built on the first load and reused for every later one.
        private var real: SingleLoader<H>? = null

        override suspend fun load(): H {
            // WaitingPools, Ready and Failed pass; Pending and Consent keep the load suspended.
            val state = initState.first { isInitSettled(it) }
            if (state is AdsInitState.Failed) throw AdLoadException(0, "init failed: ${state.error.message}")
            consent.canRequestAds.first { it }
            // Main.immediate runs in place when already on the main thread instead of posting.
            return withContext(Dispatchers.Main.immediate) {
                (real ?: create().also { real = it }).load()
            }
        }
    }

    /**
     * Unlike ensurePreloaded, an unknown pool here throws a CodedException with code
     * "unknown_pool".
     */
    private fun poolOrThrow(pool: PoolId): SimplePool<*> =
        _pools[pool] ?: throw CodedException("unknown_pool", "unknown pool '${pool.value}'")

    fun setPoolTarget(pool: PoolId, target: Int) {
        poolOrThrow(pool).setTarget(target)
    }

    /** Back to the configured preload. */
    fun resetPoolTarget(pool: PoolId) {
        val p = poolOrThrow(pool)
        p.setTarget(poolMetadata[pool]?.preload ?: 0)
    }

    /** More than [rateLimitPerMin] calls for one pool within a minute throw [EnsurePreloadLimitError]. */
    suspend fun ensurePreloaded(pool: PoolId, count: Int, rateLimitPerMin: Long?) {
        // A count of 0 or less, or an unknown pool, throws IllegalArgumentException.
        require(count > 0) { "count must be > 0, got $count" }
        val p = _pools[pool] ?: throw IllegalArgumentException("unknown pool '${pool.value}'")
        // Sliding one-minute window: with limit 5 and calls at 0, 10, 20, 30 and 40 s, a call at
        // 50 s throws, while one at 61 s first drops the 0 s entry (61 − 0 ≥ 60) and is accepted.
        val now = SystemClock.elapsedRealtime()
        synchronized(ensureCalls) {
            val calls = ensureCalls.getOrPut(pool) { ArrayDeque() }
            while (calls.isNotEmpty() && now - calls.first() >= 60_000L) calls.removeFirst()
            // With a null limit, calls are still recorded but never rejected.
            if (rateLimitPerMin != null && calls.size >= rateLimitPerMin) {
                throw EnsurePreloadLimitError("ensurePreloaded: more than $rateLimitPerMin calls per minute for pool '${pool.value}'")
            }
            // Only accepted calls are recorded; a rejected call does not fill the window.
            calls.addLast(now)
        }
        p.ensurePreloaded(count, null)
    }

    fun fetchOnDemand(pool: PoolId) {
        _pools[pool]?.fetchOnDemand()
    }

    /** Takes a native handle and keeps it in [activeHandles] until [releaseNative]. */
    fun takeNative(pool: PoolId, placement: String?): NativeAdHandle? {
        // Returns null without taking when the pool is unknown or not native.
        if (poolMetadata[pool]?.type != AdType.Native) return null
        val handle = _pools[pool]?.take() as? NativeAdHandle ?: return null
        handle.placement = placement
        // Held until releaseNative or destroy destroys it.
        activeHandles[handle.responseId] = handle
        return handle
    }

    /** Destroys the handle; unless [immediate], the destroy waits for the main looper. */
    fun releaseNative(responseId: ResponseId, immediate: Boolean? = null) {
        // An unknown or already released id does nothing.
        val handle = activeHandles.remove(responseId) ?: return
        // The default path runs destroy on the main looper after the work already queued there.
        if (immediate == true) handle.destroy() else mainHandler.post { handle.destroy() }
    }

    suspend fun showInterstitial(pool: PoolId, activity: Activity, placement: String?): AdOutcome<ShowOutcome> =
        showFullScreen(pool, AdType.Interstitial, activity, placement)

    suspend fun showAppOpen(pool: PoolId, activity: Activity, placement: String?): AdOutcome<ShowOutcome> =
        showFullScreen(pool, AdType.AppOpen, activity, placement)

    suspend fun showRewarded(pool: PoolId, activity: Activity, placement: String?): AdOutcome<ShowOutcome> =
        showFullScreen(pool, AdType.Rewarded, activity, placement)

    private suspend fun showFullScreen(
        pool: PoolId,
        type: AdType,
        activity: Activity,
        placement: String?,
    ): AdOutcome<ShowOutcome> {
        // An unknown pool or one of another type is not touched, so showInterstitial on a rewarded
        // pool leaves its ad queued and returns NotReady with code -1.
        val handle = (if (poolMetadata[pool]?.type == type) _pools[pool]?.take() else null) as? FullScreenAdHandle
            ?: return AdOutcome.Err(AdError.Show.NotReady("no ad ready in pool '${pool.value}'", "com.applovin.sdk", -1))
        handle.setPlacement(placement)
        handle.markShowStart(SystemClock.elapsedRealtime())
        // Shows on the main thread; finally destroys the handle whether show returns, throws or is
        // cancelled, so each handle is shown once.
        return withContext(Dispatchers.Main.immediate) {
            try {
                handle.show(activity)
            } finally {
                handle.destroy()
            }
        }
    }

    fun showMediationDebugger(activity: Activity) {
        AppLovinSdk.getInstance(activity).showMediationDebugger()
    }

    fun addInvalidationListener(listener: () -> Unit) {
        invalidationListeners.add(listener)
    }

    fun removeInvalidationListener(listener: () -> Unit) {
        invalidationListeners.remove(listener)
    }

    fun snapshotInitTiming(): AdEvent.InitTiming? = initTiming

    fun snapshotPoolCreatedEvents(): List<AdEvent.PoolCreated> = poolCreatedEvents

    /**
     * Destroys pools and active handles and stops the main scope. [scope] stays alive so the
     * destroyed pools can drain their queues.
     */
    fun destroy() {
        synchronized(lock) {
            _pools.values.forEach { it.destroy() }
            _pools.clear()
        }
        // Each destroy runs in runCatching, so one failing handle does not stop the rest.
        activeHandles.values.forEach { runCatching { it.destroy() } }
        activeHandles.clear()
        invalidationListeners.forEach { it() }
        mainHandler.post { lifecycle.detach() }
        // Also stops the bootstrap and the collectors that build() launched on mainScope.
        mainScope.cancel()
    }

    companion object {
        private const val TAG = "ExpoAdmob"

        /** Builds the graph and joins the lifecycle signal and the impression collector to it. */
        fun build(app: Application, backgroundScope: CoroutineScope, mainScope: CoroutineScope): AppLovinGraph {
            // Both collectors run on mainScope and end when destroy cancels it.
            val g = AppLovinGraph(app, backgroundScope, mainScope)
            mainScope.launch {
                g.lifecycle.attach()
                g.lifecycle.isInForeground.collect(AppLovinGraphPoolLifecycleCollector(g))
            }
            mainScope.launch { g.bus.events.collect(AppLovinGraphImpressionCollector(g)) }
            return g
        }
    }
}
