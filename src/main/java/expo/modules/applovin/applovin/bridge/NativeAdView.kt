/*
 * Shows a native ad inside a layout built in JS. When the view enters the viewport, it takes a
 * NativeAdHandle from the graph's pool for its pool id, or starts an on-demand fetch that later
 * binds through bindHandle. It then emits AdBound and waits for updateAssetViews to report the
 * reactTags of the asset views. Rendering is deferred to the next pre-draw pass, with a short
 * fallback timer. It then takes one of two paths: if a Google Mobile Ads NativeAd can be pulled
 * out of the MAX ad by reflection, the assets are registered on the wrapping GMA NativeAdView;
 * otherwise a flat list of clickable views is handed to the MAX loader through PathACompatibility.
 * After a successful bind, a per-frame scroll pump runs until the handle reports an impression,
 * and a Shown event goes out; exit from the viewport, detach, a pool change, a failed bind and
 * graph invalidation all end in releaseCurrentHandle, which undoes this state and hands the handle
 * back.
 */
package expo.modules.applovin.applovin.bridge

import android.app.Application
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.applovin.mediation.nativeAds.MaxNativeAd
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView as GmaNativeAdView

import expo.modules.applovin.AppLovinGraph
import expo.modules.applovin.AppLovinGraphHolder
import expo.modules.applovin.applovin.handles.AppLovinNativeAdHandle
import expo.modules.applovin.core.ads.NativeAdHandle
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.PoolId
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

import java.lang.reflect.Method
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * ExpoView компонента `<AppLovinNativeAdView>`.
 *
 * При входе во viewport берёт готовый handle из пула (или запускает on-demand fetch)
 * и биндит asset-view'ы: через GMA `NativeAdView` + `MediaView`, если из `MaxNativeAd`
 * удаётся достать GMA `NativeAd` (Google-медиация), иначе — через MAX loader
 * (`PathACompatibility`) с flat-списком clickable view.
 */
class NativeAdView(
    context: Context,
    appContext: AppContext,
) : ExpoView(context, appContext) {

    /**
     * The graph comes from a holder keyed on the Application. This view takes handles from it,
     * releases them back to it, listens for its invalidation and emits events on its bus.
     */
    private val graph: AppLovinGraph =
        AppLovinGraphHolder.getOrBuild(context.applicationContext as Application)

    /**
     * Stays null until setPool gets a non-null id. While it is null, onEnterViewport does nothing
     * and emitShown sends no event.
     */
    @Volatile private var poolId: PoolId? = null

    /** Id placement из JS-пропа. */
    @Volatile private var placement: String? = null
    /**
     * The handle this view currently owns. bindHandle sets it and only releaseCurrentHandle clears
     * it, and that method also returns it to the graph. Whether it is non-null decides if
     * updateAssetViews accepts tags, and it feeds hasActiveHandle in the on-demand controller.
     */
    @Volatile internal var currentHandle: NativeAdHandle? = null
        private set

    /**
     * Only copied into AdBound events. Changing it does not resend an event that has already gone
     * out.
     */
    @Volatile private var instanceId: String? = null
    /**
     * Turns true after either render path finishes its bind and false on release. While it is
     * true, every requestLayout also posts measureAndLayout.
     */
    @Volatile private var registered = false
    /**
     * Set before the render is posted, so another doRenderAd in the meantime returns early. The
     * posted block checks it again, and a release in between sets it back to false.
     */
    @Volatile private var isBound = false

    /** ReactTags сдетекченных asset-view'ов внутри нашей коробочки. */
    private var titleTag = -1
    /**
     * Like titleTag, the value -1 means JS reported no view for this role.
     */
    private var bodyTag = -1
    private var iconTag = -1
    private var ctaTag = -1
    private var mediaTag = -1
    private var advertiserTag = -1
    /**
     * Only updateAssetViews sets this to true. Every resetAssetTags clears it (bindHandle,
     * release, destroyAll), so doRenderAd only uses tags that arrived after the current handle was
     * bound.
     */
    private var assetViewsReady = false

    /** Внутренний content wrapper: сюда добавляются дочерние view из JS. */
    private val contentView = object : FrameLayout(context) {}

    /** GMA-обёртка над contentView; используется Google-путём рендера. */
    private val gmaNativeAdView: GmaNativeAdView = GmaNativeAdView(context).apply {
        // JS children go into contentView, which fills the GMA NativeAdView. The GMA view is the
        // child added to this view in init, so findViewById on this view reaches the asset views
        // through both layers.
        addView(contentView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * The media view that the last render put into the slot: either a GMA MediaView or the view
     * from the MAX SDK. Release clears it.
     */
    @Volatile private var currentMediaView: View? = null
    /**
     * Kept so that releaseCurrentHandle can empty the slot with setContent(null).
     */
    private var currentMediaSlot: AppLovinSlotView? = null

    /** Detector видимости. */
    private val viewportDetector: ViewportDetector = ViewportDetector(
        this,
        0L,
        0L,
        ::onEnterViewport,
        ::onExitViewport,
    )

    /** Контроллер on-demand fetch при пустом пуле. */
    private val onDemandController: OnDemandFetchController = OnDemandFetchController(
        graph = graph,
        isStillVisible = viewportDetector::isVisible,
        hasActiveHandle = { currentHandle != null },
        ::bindHandle,
        placementProvider = { this.placement },
    )

    /** Pending pre-draw listener, поставленный scheduleRender. */
    private var bindPreDrawListener: ViewTreeObserver.OnPreDrawListener? = null

    /**
     * Runs when no pre-draw has come within BIND_FALLBACK_MS after scheduleRender. It removes the
     * listener first, so the pre-draw path cannot start a second render.
     */
    private val bindFallbackRunnable: Runnable = Runnable {
        removeBindPreDrawListener()
        doRenderAd()
    }

    /**
     * Bumped on every icon bind on both paths. A download only applies its bitmap if the counter
     * still equals the id it started with, so a slow download for an older creative cannot
     * overwrite a newer icon.
     */
    private var iconLoadRequestId: Int = 0

    /**
     * Scroll-pump: на каждом кадре дёргает `dispatchOnScrollChanged` (через reflection,
     * иначе scrollBy(±1)), пока native-impression не подтверждён, но не дольше [PUMP_MAX_FRAMES] кадров.
     */
    @Volatile private var impressionDone: Boolean = false
    /**
     * Counts pump steps since startDrawPump. The limit check uses a strict greater-than, so with
     * PUMP_MAX_FRAMES = 900 the runs at counts 0 through 900 pump (901 steps), and the next run
     * stops the chain.
     */
    private var pumpFrames: Int = 0

    /**
     * Looked up once per view by reflection on the public ViewTreeObserver class. Any failure
     * leaves it null, and then drawPump always uses the one-pixel scroll.
     */
    private val dispatchScroll: Method? = try {
        ViewTreeObserver::class.java.getMethod("dispatchOnScrollChanged")
    } catch (_: Throwable) {
        null
    }

    /**
     * Each run fires the tree's scroll-changed listeners, then re-posts itself for the next
     * animation frame. It fires them either directly through dispatchScroll or by scrolling down
     * and back up one pixel, which leaves the scroll offset where it was.
     */
    private val drawPump: Runnable = object : Runnable {
        override fun run() {
            // Останавливаемся, когда impression подтверждён или исчерпан лимит кадров.
            if (impressionDone || (currentHandle?.hadImpression == true) || pumpFrames > PUMP_MAX_FRAMES) {
                // Marking the pump done here makes any later run that gets posted return at once.
                impressionDone = true
                return
            }
            pumpFrames++
            val vto = viewTreeObserver
            // When the observer is no longer alive, nothing is pumped, but the run still re-posts,
            // so the frame count keeps rising toward the limit.
            if (vto.isAlive) {
                val m = dispatchScroll
                if (m != null) {
                    // If the reflective call throws, this frame falls back to the one-pixel
                    // scroll.
                    try { m.invoke(vto) } catch (_: Throwable) { scrollBy(0, 1); scrollBy(0, -1) }
                } else {
                    scrollBy(0, 1)
                    scrollBy(0, -1)
                }
            }
            postOnAnimation(this)
        }
    }

    /**
     * One main-looper handler carries the fallback render, the render posted from onPreDraw, graph
     * invalidation and the results of icon downloads.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Registered with the graph only between attach and detach. Posting to the main handler runs
     * the release on the UI thread, whichever thread invalidates the graph.
     */
    private val invalidationListener: () -> Unit = {
        // Граф инвалидирован — релизим текущий handle на main thread.
        mainHandler.post {
            releaseCurrentHandle(reason = "graph_invalidated")
        }
    }

    /** Принудительный measure/layout после requestLayout, пока ad зарегистрирован. */
    private val measureAndLayout: Runnable = Runnable {
        // Measures at exactly the current width and height and lays out at the current bounds.
        // Children get new positions while this view keeps its size.
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        layout(left, top, right, bottom)
    }

    /**
     * Stacks the GMA wrapper so it fills this view. JS children are placed through addContentChild
     * into contentView inside that wrapper.
     */
    init {
        orientation = VERTICAL
        super.addView(
            gmaNativeAdView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }

    // -----------------------------------------------------------------------
    // JS props setters
    // -----------------------------------------------------------------------

    fun setPool(id: String?) {
        // A null id gives a null PoolId. Setting the same pool again returns early and keeps the
        // current handle.
        val newId = id?.let { PoolId(it) }
        if (newId == poolId) return
        Log.i(TAG, "setPool: $poolId → $newId")
        // Both the pending fetch and the bound ad belong to the old pool, so they are dropped
        // before the new id is stored.
        onDemandController.cancel(reason = "pool_changed")
        releaseCurrentHandle(reason = "pool_changed")
        poolId = newId
        // Only while attached. A detached view gets its check from onAttachedToWindow.
        if (isAttachedToWindow) viewportDetector.recheck()
    }

    fun setPlacement(value: String?) {
        if (placement == value) return
        placement = value
        // Обновляем placement и у уже привязанного handle.
        currentHandle?.placement = value
    }

    /**
     * Not checked against the previous value; it is only read when AdBound is built.
     */
    fun setInstanceId(id: String?) {
        instanceId = id
    }

    fun setSkeletonColor(color: String?) {
        // Prop принимается, но нативно не используется.
    }

    /**
     * Получает asset tag'и из `ExpoViewProps` (asset views уже привязаны на JS-уровне).
     */
    fun updateAssetViews(assetViews: List<Map<String, Any?>>) {
        // Без активного handle tag'и игнорируются.
        if (currentHandle == null) {
            Log.d(TAG, "updateAssetViews: нет active handle — игнорируем")
            return
        }
        // Сбрасываем предыдущие tag'и перед новым набором.
        resetAssetTags()
        // Entries without a String "type" or a Number "viewTag" are skipped silently. Unknown
        // types are skipped with a warning, because parseNativeAssetType throws for them. Example:
        // {"type": "Headline", "viewTag": 42} sets titleTag to 42.
        for (asset in assetViews) {
            val typeStr = asset["type"] as? String ?: continue
            val viewTag = (asset["viewTag"] as? Number)?.toInt() ?: continue
            val type = try {
                parseNativeAssetType(typeStr)
            } catch (_: Exception) {
                Log.w(TAG, "updateAssetViews: неизвестный тип '$typeStr', пропускаем")
                continue
            }
            assignTag(type, viewTag)
        }
        // Set to true even if no entry could be used. doRenderAd still refuses to render when all
        // six tags are -1.
        assetViewsReady = true
        Log.d(
            TAG,
            "updateAssetViews: title=$titleTag body=$bodyTag adv=$advertiserTag " +
                "icon=$iconTag cta=$ctaTag media=$mediaTag",
        )
        // If a render is already pending, scheduleRender returns at once, and that pending render
        // reads these new tags when it runs.
        scheduleRender("update_asset_views")
    }

    private fun resetAssetTags() {
        titleTag = -1
        bodyTag = -1
        advertiserTag = -1
        iconTag = -1
        ctaTag = -1
        mediaTag = -1
        assetViewsReady = false
    }

    /**
     * A later entry of the same role overwrites an earlier one, so only the last view of each role
     * is bound.
     */
    private fun assignTag(type: NativeAssetType, viewTag: Int) {
        when (type) {
            NativeAssetType.TITLE -> titleTag = viewTag
            NativeAssetType.BODY -> bodyTag = viewTag
            NativeAssetType.ADVERTISER -> advertiserTag = viewTag
            NativeAssetType.ICON -> iconTag = viewTag
            NativeAssetType.CALL_TO_ACTION -> ctaTag = viewTag
            NativeAssetType.MEDIA -> mediaTag = viewTag
            // Overlay/star-rating в native bind не нужны.
            NativeAssetType.OVERLAY, NativeAssetType.STAR_RATING -> Unit
        }
    }

    /**
     * Сбрасывает asset-tag'и и освобождает текущий handle.
     */
    fun destroyAll() {
        // The pool id, placement, instance id and any running on-demand fetch are left as they
        // are; only the tags and the bound handle are cleared.
        resetAssetTags()
        releaseCurrentHandle(reason = "destroy")
    }

    /**
     * These delegates place JS children into contentView rather than into this view, so they end
     * up inside the GMA wrapper.
     */
    fun addContentChild(child: View, index: Int) {
        contentView.addView(child, index)
    }

    fun removeContentChild(child: View) {
        contentView.removeView(child)
    }

    fun removeContentChildAt(index: Int) {
        contentView.removeViewAt(index)
    }

    fun contentChildAt(index: Int): View = contentView.getChildAt(index)

    fun contentChildCount(): Int = contentView.childCount

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        LIVE_VIEWS.incrementAndGet()
        Log.i(TAG, "onAttachedToWindow, pool=$poolId")
        // The listener and the detector are attached here and removed again in
        // onDetachedFromWindow.
        graph.addInvalidationListener(invalidationListener)
        viewportDetector.attach()
        viewportDetector.recheck()
    }

    override fun onDetachedFromWindow() {
        LIVE_VIEWS.decrementAndGet()
        Log.i(TAG, "onDetachedFromWindow, pool=$poolId")
        graph.removeInvalidationListener(invalidationListener)
        viewportDetector.detach()
        // Снимаем pending pre-draw listener / fallback.
        removeBindPreDrawListener()
        onDemandController.cancel(reason = "detached")
        releaseCurrentHandle(reason = "detached")
        super.onDetachedFromWindow()
    }

    // -----------------------------------------------------------------------
    // Viewport hooks (зовутся ViewportDetector'ом)
    // -----------------------------------------------------------------------

    private fun onEnterViewport() {
        // Without a pool there is nothing to take or fetch, and the view stays empty until
        // setPool.
        val pool = poolId
        if (pool == null) {
            Log.w(TAG, "onEnterViewport: poolId не задан, пропускаем")
            return
        }
        Log.i(TAG, "onEnterViewport: берём handle из пула для pool=$pool, placement=$placement")

        // A null result means the pool had nothing ready. The on-demand controller was built with
        // bindHandle as its bind callback.
        val handle = graph.takeNative(pool, placement)
        if (handle == null) {
            Log.i(TAG, "onEnterViewport: пул пуст для pool=$pool — запускаем on-demand fetch")
            onDemandController.start(pool)
            return
        }
        bindHandle(handle, pool)
    }

    private fun onExitViewport() {
        // The same cancel-then-release pair that a pool change and detach use.
        onDemandController.cancel(reason = "exit_viewport")
        releaseCurrentHandle(reason = "exit_viewport")
    }

    // -----------------------------------------------------------------------
    // Bind / release
    // -----------------------------------------------------------------------

    private fun bindHandle(handle: NativeAdHandle, poolId: PoolId) {
        // Снимаем любой pending bind listener до перерисовки — иначе возможен двойной doRenderAd.
        removeBindPreDrawListener()
        // Сбрасываем старые tag'и: новый handle может прийти со свежими reactTag'ами.
        resetAssetTags()
        // isBound goes back to false, so doRenderAd treats the new handle as not yet rendered,
        // even if the previous handle had been bound.
        currentHandle = handle
        isBound = false
        // AdBound is emitted before anything is rendered. The tags were just reset, so doRenderAd
        // waits for updateAssetViews to report tags for this handle.
        emitAdBoundEvent(handle, poolId)

        // Сам bind — в OnPreDraw (с fallback через BIND_FALLBACK_MS), см. scheduleRender.
        scheduleRender(reason = "enter_viewport")
    }

    private fun scheduleRender(reason: String) {
        Log.d(TAG, "scheduleRender ($reason) — ждём OnPreDraw (post-layout) + invalidate + fallback")
        // Only one render is pending at a time. A second call returns here and relies on the
        // pending render, which reads the state as it is when it runs.
        if (bindPreDrawListener != null) return
        val vto = viewTreeObserver
        // With a dead observer nothing is scheduled, not even the fallback.
        if (!vto.isAlive) return
        val listener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Снимаем listener и fallback, рендер — отдельным сообщением main looper.
                removeBindPreDrawListener()
                // The render is posted so that it runs after the current draw pass rather than
                // inside it. Returning true lets this frame draw.
                mainHandler.post { doRenderAd() }
                return true
            }
        }
        bindPreDrawListener = listener
        vto.addOnPreDrawListener(listener)
        // Без invalidate OnPreDraw может не прийти.
        invalidate()
        // Removing before posting keeps a single fallback timer, due 32 ms after the latest call.
        mainHandler.removeCallbacks(bindFallbackRunnable)
        mainHandler.postDelayed(bindFallbackRunnable, BIND_FALLBACK_MS)
    }

    /**
     * Биндит ассеты текущего handle: через GMA `NativeAdView`, если из `MaxNativeAd`
     * извлекается GMA `NativeAd`, иначе через MAX loader (`PathACompatibility`).
     */
    private fun doRenderAd() {
        // Each guard returns without changing any state, so a later scheduleRender can try again.
        // A render needs an attached view, a handle, no bind already in progress, and at least one
        // tag from updateAssetViews.
        if (!isAttachedToWindow) {
            Log.w(TAG, "doRenderAd: view не attached, пропускаю")
            return
        }
        val handle = currentHandle ?: run {
            Log.d(TAG, "doRenderAd: нет handle — ждём onEnterViewport")
            return
        }
        if (isBound) {
            Log.d(TAG, "doRenderAd: уже bound, пропускаем")
            return
        }
        if (!assetViewsReady) {
            Log.d(TAG, "doRenderAd: свежие reactTag'и ассетов ещё не пришли — ждём updateAssetViews")
            return
        }
        if (titleTag == -1 && bodyTag == -1 &&
            ctaTag == -1 && iconTag == -1 && mediaTag == -1 && advertiserTag == -1
        ) {
            Log.d(TAG, "doRenderAd: reactTag'и ассетов ещё не пришли — ждём updateAssetViews")
            return
        }

        // Only an AppLovin handle carries the MAX ad and the loader that both render paths need.
        val nativeHandle = handle as? AppLovinNativeAdHandle ?: run {
            Log.w(TAG, "doRenderAd: handle не AppLovinNativeAdHandle, пропускаем")
            return
        }
        // runCatching turns a getter that throws into the same skip as a null native ad.
        val maxNativeAd = runCatching { nativeHandle.maxAd.nativeAd }.getOrNull() ?: run {
            Log.w(TAG, "doRenderAd: maxAd.nativeAd == null, пропускаем")
            return
        }
        // Only used for logging below. A null name or a failing getter becomes the empty string.
        val mediationName = runCatching { nativeHandle.maxAd.networkName }.getOrNull().orEmpty()
        Log.d(TAG, "doRenderAd: responseId=${nativeHandle.responseId.value} networkName='$mediationName' путь=IN_TREE")

        // The reflection result alone picks the path. The network name only adds a warning when
        // they disagree.
        val gma = extractGmaNativeAd(maxNativeAd)
        if (gma == null && mediationName.equals("Google", ignoreCase = true)) {
            Log.w(TAG, "doRenderAd: Google, но extractGmaNativeAd вернул null (обновился адаптер?) — фоллбэк на flat-путь, non-media клики не будут работать")
        }

        if (gma != null) {
            isBound = true
            // Рендер и Shown — отдельным сообщением, если handle за это время не сменился.
            post {
                // The identity check drops this render if a different handle was bound before the
                // post ran. isBound being false covers a release in between.
                if (!isBound || currentHandle !== handle) return@post
                renderGoogle(gma, maxNativeAd)
                Log.i(TAG, "doRenderAd: Google → GMA-рендер (responseId=${handle.responseId.value})")
                // This turns on the measureAndLayout hook, and the requestLayout right after it
                // posts one forced layout.
                registered = true
                requestLayout()
                startDrawPump()
                emitShown(handle, nativeHandle)
            }
            return
        }

        // Each binder adds its view only when both the tag and the asset are present. The list
        // order is title, advertiser, body, CTA, icon, media.
        val clickables = ArrayList<View>()
        bindTextAsset(titleTag, maxNativeAd.title, TITLE_TAG, clickables)
        bindTextAsset(advertiserTag, maxNativeAd.advertiser, ADVERTISER_TAG, clickables)
        bindTextAsset(bodyTag, maxNativeAd.body, BODY_TAG, clickables)
        bindCta(maxNativeAd, clickables)
        bindIcon(maxNativeAd, clickables)
        bindMedia(maxNativeAd, clickables)

        // Nothing is bound and isBound stays false, so a later updateAssetViews can schedule
        // another try.
        if (clickables.isEmpty()) {
            Log.e(TAG, "doRenderAd: clickable пуст — loader.a() не вызывается")
            return
        }
        Log.i(TAG, "doRenderAd: clickable=${clickables.size}, mediaIncluded=${currentMediaView != null}")
        isBound = true
        post {
            if (isBound && currentHandle === handle) {
                try {
                    // An IllegalStateException from the bind clears isBound and releases the
                    // handle back to the graph, so no half-bound handle is kept.
                    PathACompatibility.invokeBind(
                        loader = nativeHandle.loaderRef,
                        clickableViews = clickables.toList(),
                        container = contentView,
                        ad = nativeHandle.maxAd,
                    )
                    Log.i(TAG, "doRenderAd: loader.a()/b() выполнены успешно (container=contentView ${contentView.width}x${contentView.height})")
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "doRenderAd: PathACompatibility.invokeBind failed", e)
                    isBound = false
                    releaseCurrentHandle(reason = "bind_failed")
                    return@post
                }
                registered = true
                requestLayout()
                startDrawPump()
                emitShown(handle, nativeHandle)
            }
        }
    }

    /** Extracts the Google mediation wrapper's live GMA NativeAd. */
    private fun extractGmaNativeAd(maxNativeAd: MaxNativeAd): NativeAd? {
        // First it looks for a declared field whose type name contains GoogleMediationAdapter.
        // Without one it reads the this$0 outer-class field, and getDeclaredField throws if that
        // is absent. On the object found, it takes the first field whose type is exactly the GMA
        // NativeAd class. Any failure is logged and gives null, which sends doRenderAd to the flat
        // path.
        return try {
            // Ищем поле адаптера Google-медиации (или ссылку на внешний класс), затем его поле GMA NativeAd.
            val wrapperField = maxNativeAd.javaClass.declaredFields
                .firstOrNull { it.type.name.contains("GoogleMediationAdapter") }
                ?: maxNativeAd.javaClass.getDeclaredField("this\$0")
            wrapperField.isAccessible = true
            val adapter = wrapperField.get(maxNativeAd) ?: return null
            val nativeField = adapter.javaClass.declaredFields
                .firstOrNull { it.type.name == "com.google.android.gms.ads.nativead.NativeAd" }
                ?: return null
            nativeField.isAccessible = true
            // A null field value, or a value of another type, gives null.
            nativeField.get(adapter) as? NativeAd
        } catch (e: Throwable) {
            Log.w(TAG, "extractGmaNativeAd: $e")
            null
        }
    }

    /** Google mediation path: clicks go через GMA NativeAdView click registration. */
    private fun renderGoogle(gma: NativeAd, maxNativeAd: MaxNativeAd) {
        // A role is assigned only when its tag is set and findViewById finds the view. Otherwise
        // the GMA view keeps whatever it held for that role before.
        val gmaView = gmaNativeAdView
        if (titleTag != -1) findViewById<View>(titleTag)?.let { gmaView.headlineView = it }
        if (bodyTag != -1) findViewById<View>(bodyTag)?.let { gmaView.bodyView = it }
        if (advertiserTag != -1) findViewById<View>(advertiserTag)?.let { gmaView.advertiserView = it }
        if (ctaTag != -1) findViewById<View>(ctaTag)?.let { gmaView.callToActionView = it }

        var iconImageView: ImageView? = null
        // An ImageView carrying ICON_TAG is reused from an earlier render. Only a newly created
        // one is added to the container with a layout-change listener.
        if (iconTag != -1) {
            val iconContainer = findViewById<ViewGroup>(iconTag)
            if (iconContainer != null) {
                val icon = iconContainer.findViewWithTag<ImageView>(ICON_TAG)
                    ?: ImageView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        tag = ICON_TAG
                    }.also {
                        iconContainer.addView(it)
                        // Added with the icon, so repeated renders don't stack listeners: on every
                        // container layout change the icon is sized again.
                        iconContainer.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                            sizeToFit(it, iconContainer)
                        }
                    }
                iconImageView = icon
                gmaView.iconView = icon
            }
        }
        // Each Google render puts a new MediaView into the slot. Both currentMediaView and
        // currentMediaSlot point at it, so release can take it out again.
        if (mediaTag != -1) {
            val slotView = findViewById<View>(mediaTag)
            if (slotView is AppLovinSlotView) {
                val gmaMediaView = MediaView(context)
                slotView.setContent(gmaMediaView)
                gmaView.mediaView = gmaMediaView
                currentMediaView = gmaMediaView
                currentMediaSlot = slotView
            } else {
                Log.w(TAG, "renderGoogle: слот по tag=$mediaTag не AppLovinSlotView (${slotView?.javaClass?.simpleName})")
            }
        }
        // Called after all asset views are assigned, so the GMA view registers the ad with the
        // views set above.
        gmaView.setNativeAd(gma)

        val icon = iconImageView
        if (icon != null) {
            val iconContainer = icon.parent as? ViewGroup
            // The GMA icon comes first and the MAX icon second; within each, a drawable comes
            // before a uri.
            val drawable = gma.icon?.drawable ?: maxNativeAd.icon?.drawable
            val uri = gma.icon?.uri ?: maxNativeAd.icon?.uri
            // Taking a new request id makes any download still running from an earlier render drop
            // its result.
            val requestId = ++iconLoadRequestId
            icon.setImageDrawable(null)
            when {
                drawable != null -> icon.setImageDrawable(drawable)
                uri != null && iconContainer != null -> loadIconUri(icon, iconContainer, uri.toString(), requestId)
                else -> Log.w(TAG, "renderGoogle: иконка без drawable и uri")
            }
            // Sized now, and again on every container layout change (the listener added with the
            // icon), because the container may still be 0x0 here.
            sizeToFit(icon, iconContainer)
        }
    }

    private fun bindTextAsset(
        tag: Int,
        text: String?,
        assetTag: Int,
        sink: MutableList<View>,
    ) {
        // Skipped when the tag is -1 or the ad has no text for this role.
        if (tag == -1 || text == null) return
        val v = findViewById<View>(tag) ?: run {
            Log.w(TAG, "bindTextAsset: вью не найдена по tag=$tag (role=$assetTag)")
            return
        }
        // The role constant replaces any tag the view already had, and the view is made clickable
        // before it is registered.
        v.isClickable = true
        v.tag = assetTag
        sink.add(v)
    }

    /**
     * CTA: if the container is a ViewGroup, a hidden native Button overlay is added to it
     * to own the touch target and carry the CTA text; otherwise the container itself is registered.
     */
    private fun bindCta(
        nativeAd: MaxNativeAd,
        sink: MutableList<View>,
    ) {
        // Missing CTA text skips the bind. The log line appears only when JS did report a CTA
        // view.
        val cta = nativeAd.callToAction ?: run {
            if (ctaTag != -1) Log.d(TAG, "CTA: callToAction == null, пропускаем")
            return
        }
        if (ctaTag == -1) {
            Log.d(TAG, "CTA: reactTag отсутствует — пропускаем")
            return
        }
        val container = findViewById<View>(ctaTag) ?: run {
            Log.w(TAG, "CTA: вью не найдена по tag=$ctaTag")
            return
        }
        container.isClickable = true
        // Both touch listeners only log on ACTION_UP and return false, so the view still handles
        // the touch as usual.
        container.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                Log.i(
                    TAG,
                    "CTA: touch-up на registered view class=${view.javaClass.simpleName} size=${view.width}x${view.height}",
                )
            }
            false
        }

        val host = container as? ViewGroup
        if (host != null) {
            // The invisible overlay is found again by its tag on later binds, so only one is ever
            // added. Alpha 0 hides it, but it still receives touches.
            val button = host.findViewWithTag<Button>(CALL_TO_ACTION_TAG)
                ?: Button(context).apply {
                    alpha = 0f
                    minWidth = 0
                    minHeight = 0
                    setPadding(0, 0, 0, 0)
                    tag = CALL_TO_ACTION_TAG
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }.also {
                    host.addView(it)
                    // Added with the overlay, so rebinds don't stack listeners.
                    host.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> sizeToFit(it, host) }
                }
            button.text = cta
            button.isClickable = true
            button.setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    Log.i(
                        TAG,
                        "CTA: touch-up на overlay Button size=${view.width}x${view.height}",
                    )
                }
                false
            }
            // Sized now and again on each layout change of the host. sizeToFit does nothing while
            // the host is 0x0.
            sizeToFit(button, host)
            sink.add(button)
            Log.d(
                TAG,
                "CTA: registered overlay Button container=${container.width}x${container.height} text='$cta'",
            )
        } else {
            // A CTA view that is not a ViewGroup cannot hold an overlay, so the view itself gets
            // the CTA tag and is registered.
            container.tag = CALL_TO_ACTION_TAG
            sink.add(container)
            Log.d(
                TAG,
                "CTA: registered direct view class=${container.javaClass.simpleName} size=${container.width}x${container.height}",
            )
        }
    }

    private fun bindIcon(
        nativeAd: MaxNativeAd,
        sink: MutableList<View>,
    ) {
        if (iconTag == -1) {
            Log.d(TAG, "ICON: reactTag отсутствует — пропускаем")
            return
        }
        val container = findViewById<ViewGroup>(iconTag) ?: run {
            Log.w(TAG, "ICON: контейнер не найден по tag=$iconTag")
            return
        }
        val icon = nativeAd.icon
        val drawable = icon?.drawable
        val uri = icon?.uri
        val uriText = uri?.toString()
        // Only used for the warning below. An http(s) icon loads asynchronously, so an empty
        // drawable right after bind is expected for it.
        val isHttpUri = uriText?.startsWith("http://") == true || uriText?.startsWith("https://") == true
        Log.d(
            TAG,
            "ICON: bind tag=$iconTag container=${container.width}x${container.height} " +
                "icon=${icon != null} drawable=${drawable != null} uri=$uri",
        )
        val imageView = container.findViewWithTag<ImageView>(ICON_TAG)
            ?: ImageView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.FIT_CENTER
                tag = ICON_TAG
            }.also {
                container.addView(it)
                // Added with the icon, so rebinds don't stack listeners.
                container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                    sizeToFit(it, container)
                }
            }
        // Taking a new request id makes any download still running for an earlier icon drop its
        // result.
        val requestId = ++iconLoadRequestId
        // При каждом bind стираем старую иконку, чтобы она не протекала между creative'ами.
        imageView.setImageDrawable(null)
        when {
            drawable != null -> {
                imageView.setImageDrawable(drawable)
                Log.d(TAG, "ICON: установлен drawable")
            }
            uri != null -> loadIconUri(imageView, container, uriText.orEmpty(), requestId)
            else -> Log.w(TAG, "ICON: MaxNativeAd.icon без drawable и uri")
        }
        sizeToFit(imageView, container)
        if (!isHttpUri && imageView.drawable == null) {
            Log.w(TAG, "ICON: ImageView drawable пуст после bind")
        }
        // The icon is registered as clickable even when no image could be set.
        imageView.isClickable = true
        sink.add(imageView)
    }

    /**
     * Media: moves the SDK-provided media view into the `AppLovinSlotView` and registers it
     * as a clickable asset.
     */
    private fun bindMedia(
        nativeAd: MaxNativeAd,
        sink: MutableList<View>,
    ) {
        // The media slot must be an AppLovinSlotView; a missing slot or one of any other type only
        // logs, and media is left out of the clickables.
        if (mediaTag == -1) return
        val slotView = findViewById<View>(mediaTag) ?: run {
            Log.w(TAG, "MEDIA: слот не найден по tag=$mediaTag")
            return
        }
        val adSlot = slotView as? AppLovinSlotView ?: run {
            Log.w(TAG, "MEDIA: слот по tag=$mediaTag не AppLovinSlotView (${slotView.javaClass.simpleName})")
            return
        }
        val sdkMediaView = runCatching { nativeAd.mediaView }.getOrNull() ?: run {
            Log.w(TAG, "MEDIA: nativeAd.getMediaView() == null")
            return
        }
        (sdkMediaView.parent as? ViewGroup)?.removeView(sdkMediaView)
        adSlot.setContent(sdkMediaView)
        // The media role constant replaces any tag the SDK view had.
        sdkMediaView.tag = MEDIA_VIEW_CONTAINER_TAG
        sdkMediaView.isClickable = true
        sink.add(sdkMediaView)
        currentMediaView = sdkMediaView
        currentMediaSlot = adSlot
        Log.d(
            TAG,
            "MEDIA: registered sdkMediaView as clickable media asset " +
                "slot=${adSlot.width}x${adSlot.height} sdkMediaView=${sdkMediaView.javaClass.simpleName}",
        )
    }

    private fun loadIconUri(imageView: ImageView, container: ViewGroup, uriText: String, requestId: Int) {
        // Local and content uris are set right away on the UI thread. http and https uris are
        // downloaded on a new thread, with ICON_URI_TIMEOUT_MS applied to connect and to read
        // separately.
        if (!uriText.startsWith("http://") && !uriText.startsWith("https://")) {
            imageView.setImageURI(Uri.parse(uriText))
            Log.d(TAG, "ICON: установлен local/content uri=$uriText drawableAfterSet=${imageView.drawable != null}")
            return
        }
        Thread {
            val bitmap = runCatching {
                val connection = URL(uriText).openConnection()
                connection.connectTimeout = ICON_URI_TIMEOUT_MS
                connection.readTimeout = ICON_URI_TIMEOUT_MS
                // use closes the stream. decodeStream can return null for data it cannot decode,
                // and the post below treats that like a failed download.
                connection.getInputStream().use { input -> BitmapFactory.decodeStream(input) }
            }.onFailure { e ->
                Log.w(TAG, "ICON: не удалось загрузить uri=$uriText", e)
            }.getOrNull()
            mainHandler.post {
                // The bitmap is dropped if a newer icon bind took a fresh request id, or if the
                // ImageView no longer sits in this container.
                if (requestId != iconLoadRequestId || imageView.parent !== container) {
                    Log.d(TAG, "ICON: uri=$uriText устарел, пропускаем")
                    return@post
                }
                if (bitmap == null) {
                    Log.w(TAG, "ICON: bitmap пуст для uri=$uriText")
                    return@post
                }
                imageView.setImageBitmap(bitmap)
                sizeToFit(imageView, container)
                Log.d(TAG, "ICON: загружен bitmap uri=$uriText size=${bitmap.width}x${bitmap.height}")
            }
        }.start()
    }

    private fun emitAdBoundEvent(handle: NativeAdHandle, poolId: PoolId) {
        val nativeHandle = handle as? AppLovinNativeAdHandle ?: run {
            Log.w(TAG, "emitAdBoundEvent: handle не AppLovinNativeAdHandle, пропускаем")
            return
        }
        // price and store are always sent as null, and hasVideo is always false.
        val payload = NativeAdBridge.serialize(nativeHandle)
        // headline, body, callToAction, advertiser, starRating and aspectRatio come from
        // NativeAdBridge.serialize; pool, instance id and placement come from this view.
        graph.bus.emit(
            AdEvent.AdBound(
                pool = poolId,
                responseId = handle.responseId,
                headline = payload.headline,
                body = payload.body,
                callToAction = payload.callToAction,
                advertiser = payload.advertiser,
                price = null,
                store = null,
                starRating = payload.starRating,
                instanceId = instanceId,
                placement = placement,
                aspectRatio = payload.aspectRatio,
                hasVideo = false,
            ),
        )
        Log.d(
            TAG,
            "emitAdBoundEvent: pool=${poolId.value}, instanceId=$instanceId, " +
                "placement=$placement, aspectRatio=${payload.aspectRatio}",
        )
    }

    private fun releaseCurrentHandle(reason: String) {
        // With no handle this returns at once, so an exit followed by a detach releases only once.
        val prevHandle = currentHandle ?: return
        Log.i(
            TAG,
            "releaseCurrentHandle ($reason): responseId=${prevHandle.responseId}, " +
                "pool=${prevHandle.poolId}",
        )
        // The pending render, the pump and the layout hook are stopped before the state is
        // cleared. The graph gets the handle back last, after this view has dropped every
        // reference to it.
        removeBindPreDrawListener()
        stopDrawPump()
        removeCallbacks(measureAndLayout)
        registered = false
        // Emptying the slot takes the media view of either path out of the hierarchy.
        currentMediaSlot?.setContent(null)
        currentMediaSlot = null
        currentMediaView = null
        resetAssetTags()
        isBound = false
        currentHandle = null
        graph.releaseNative(prevHandle.responseId)
    }

    /** Шлёт Shown после bind (оба пути рендера). */
    private fun emitShown(handle: NativeAdHandle, nativeHandle: AppLovinNativeAdHandle) {
        // No event without a pool. requestToShownMs is always 0 and hasVideo is always null here.
        val pool = poolId ?: return
        graph.bus.emit(
            AdEvent.Shown(
                pool = pool,
                responseId = handle.responseId,
                requestToShownMs = 0L,
                placement = placement,
                aspectRatio = nativeHandle.mediaAspectRatio,
                hasVideo = null,
                mediationAdapter = nativeHandle.mediationAdapter,
            ),
        )
    }

    // -----------------------------------------------------------------------
    // Layout helpers
    // -----------------------------------------------------------------------

    override fun requestLayout() {
        // Once an ad is registered, each layout request also posts a forced measure and layout at
        // the current size.
        super.requestLayout()
        if (registered) post(measureAndLayout)
    }

    private fun removeBindPreDrawListener() {
        // The fallback timer is removed even when no listener is pending.
        mainHandler.removeCallbacks(bindFallbackRunnable)
        val listener = bindPreDrawListener ?: return
        val vto = viewTreeObserver
        if (vto.isAlive) vto.removeOnPreDrawListener(listener)
        bindPreDrawListener = null
    }

    /**
     * Resets the counters and removes any queued run, so only one pump chain is active at a time.
     */
    private fun startDrawPump() {
        impressionDone = false
        pumpFrames = 0
        removeCallbacks(drawPump)
        postOnAnimation(drawPump)
    }

    private fun stopDrawPump() {
        // Setting the flag makes a run that is already queued exit on its first check.
        impressionDone = true
        pumpFrames = 0
        removeCallbacks(drawPump)
    }

    companion object {
        private const val TAG = "ExpoAdmob.AppLovinAdView"

        /** Значения `setTag(...)` для asset-view'ов. */
        const val TITLE_TAG = 1
        /**
         * These values are set as view tags on registered assets. ICON_TAG and CALL_TO_ACTION_TAG
         * are also used with findViewWithTag to reuse the icon ImageView and the CTA overlay.
         */
        const val MEDIA_VIEW_CONTAINER_TAG = 2
        const val ICON_TAG = 3
        const val BODY_TAG = 4
        const val CALL_TO_ACTION_TAG = 5
        const val STAR_RATING_TAG = 7
        const val ADVERTISER_TAG = 8

        /**
         * Applied to connect and read separately, so one download can wait about 5 s to connect
         * and then up to 5 s on each stalled read.
         */
        private const val ICON_URI_TIMEOUT_MS = 5_000

        /** Максимум кадров scroll-pump. */
        private const val PUMP_MAX_FRAMES: Int = 900

        /** Задержка fallback-рендера, если OnPreDraw не пришёл. */
        private const val BIND_FALLBACK_MS: Long = 32L

        /** Число view, сейчас прикреплённых к окну. */
        private val LIVE_VIEWS = AtomicInteger(0)

        /**
         * Растягивает child-вью ровно на bounds родителя (measure + layout),
         * если у родителя ненулевой размер.
         */
        fun sizeToFit(child: View?, parent: View?) {
            // Does nothing when either size of the parent is 0. For example, a 120x0 parent leaves
            // the child unchanged, and the layout listeners added next to the icon and the overlay
            // call this again once the parent has a size. The child fills the parent from (0, 0).
            if (child == null || parent == null) return
            val containerWidth = parent.width
            val containerHeight = parent.height
            if (containerWidth <= 0 || containerHeight <= 0) return
            val widthSpec = View.MeasureSpec.makeMeasureSpec(containerWidth, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(containerHeight, View.MeasureSpec.EXACTLY)
            child.measure(widthSpec, heightSpec)
            child.layout(0, 0, containerWidth, containerHeight)
        }
    }
}

/**
 * Matching ignores case, so "CallToAction" gives CALL_TO_ACTION. "headline" and "title" both give
 * TITLE, and "attribution" and "overlay" both give OVERLAY. Any other string throws
 * IllegalArgumentException, which updateAssetViews catches so that it can skip the entry.
 */
fun parseNativeAssetType(raw: String): NativeAssetType = when (raw.lowercase()) {
  "headline"  -> NativeAssetType.TITLE
  "title"     -> NativeAssetType.TITLE
  "body"      -> NativeAssetType.BODY
  "advertiser"-> NativeAssetType.ADVERTISER
  "calltoaction" -> NativeAssetType.CALL_TO_ACTION
  "icon"      -> NativeAssetType.ICON
  "media"     -> NativeAssetType.MEDIA
  "starrating"-> NativeAssetType.STAR_RATING
  "attribution" -> NativeAssetType.OVERLAY
  "overlay"   -> NativeAssetType.OVERLAY
  else -> throw IllegalArgumentException("Неизвестный тип ассета: '$raw'")
}
