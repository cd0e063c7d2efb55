/*
 * Tracks whether a view is actually on screen and reports the transitions through onEnter and
 * onExit. Scroll, global-layout and pre-draw events from the view's ViewTreeObserver all lead to
 * checkVisibility. It compares the current visibility with lastVisible and then either fires a
 * callback at once or posts a delayed Runnable on the main-thread handler. The pendingEnter and
 * pendingExit flags record which delayed callback is queued, so a quick reversal cancels it
 * instead of reporting both edges. Call attach to start listening and detach to cancel queued
 * callbacks and unsubscribe; recheck forces an evaluation.
 */
package expo.modules.applovin.applovin.bridge

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver

/**
 * Detects when a View enters/exits the screen viewport.
 * Uses ViewTreeObserver listeners (onScrollChanged + onGlobalLayout + onPreDraw).
 *
 * - onEnter/onExit callbacks
 * - Configurable enter/exit debounce delay
 * - Idempotent detach
 */
class ViewportDetector(
    private val view: View,
    private val enterDebounceMs: Long = 0,
    private val exitDebounceMs: Long = 0,
    private val onEnter: () -> Unit,
    private val onExit: () -> Unit,
) {
    private companion object {
        const val TAG = "ExpoAdmob.Viewport"
    }

    /**
     * Set to true as soon as an enter is detected, even while onEnter is still waiting on the
     * debounce, and kept true while an exit is pending.
     */
    private var lastVisible = false
    private var pendingEnter = false
    private var pendingExit = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val visibleRect = Rect()

    private val debouncedEnter = Runnable {
        pendingEnter = false
        Log.d(TAG, "debouncedEnter: срабатывает")
        onEnter()
    }

    /**
     * lastVisible is cleared only here when the exit is debounced, so isVisible stays true until
     * the exit is actually reported.
     */
    private val debouncedExit = Runnable {
        pendingExit = false
        lastVisible = false
        Log.d(TAG, "debouncedExit: срабатывает")
        onExit()
    }

    private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
        checkVisibility()
    }

    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        checkVisibility()
    }

    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        checkVisibility()
        true
    }

    private fun checkVisibility() {
        // The view must be shown and have a non-empty part on screen; visibleRect is reused on
        // every check.
        val visible = view.isShown &&
            view.getGlobalVisibleRect(visibleRect) &&
            visibleRect.width() > 0 &&
            visibleRect.height() > 0

        // While an exit is pending the check must continue, because a visible result is what
        // cancels that exit.
        if (visible == lastVisible && !pendingExit) return

        if (visible) {
            // Example: with exitDebounceMs = 300, a view that scrolls off and back within 300 ms
            // cancels the exit, and onEnter is not repeated.
            if (pendingExit) {
                Log.d(TAG, "checkVisibility: транзиентный выход отменён")
                mainHandler.removeCallbacks(debouncedExit)
                pendingExit = false
                return
            }
            lastVisible = true
            Log.d(TAG, "checkVisibility: вошёл в viewport")
            // This clears any enter already queued, so at most one delayed enter is pending at a
            // time.
            mainHandler.removeCallbacks(debouncedEnter)
            if (enterDebounceMs <= 0) {
                onEnter()
            } else {
                pendingEnter = true
                mainHandler.postDelayed(debouncedEnter, enterDebounceMs)
            }
        } else if (!pendingExit) {
            Log.d(TAG, "checkVisibility: выход (debounce)")
            mainHandler.removeCallbacks(debouncedEnter)
            // An enter cancelled before it fired was never reported, so there is no exit to report.
            if (pendingEnter) {
                pendingEnter = false
                lastVisible = false
                return
            }
            if (exitDebounceMs <= 0) {
                lastVisible = false
                onExit()
            } else {
                pendingExit = true
                mainHandler.postDelayed(debouncedExit, exitDebounceMs)
            }
        }
    }

    fun attach() {
        val observer = view.viewTreeObserver
        if (!observer.isAlive) return
        observer.addOnScrollChangedListener(scrollListener)
        observer.addOnGlobalLayoutListener(globalLayoutListener)
        observer.addOnPreDrawListener(preDrawListener)
        Log.d(TAG, "attach: listeners подписаны")
    }

    /**
     * Safe to call repeatedly; it does not call onExit even if the view was visible.
     */
    fun detach() {
        mainHandler.removeCallbacks(debouncedEnter)
        mainHandler.removeCallbacks(debouncedExit)
        pendingEnter = false
        pendingExit = false
        try {
            val observer = view.viewTreeObserver
            if (observer.isAlive) {
                observer.removeOnScrollChangedListener(scrollListener)
                observer.removeOnGlobalLayoutListener(globalLayoutListener)
                observer.removeOnPreDrawListener(preDrawListener)
            }
        } catch (e: Exception) {
            Log.w(TAG, "detach: ошибка при снятии listeners", e)
        }
        lastVisible = false
        Log.d(TAG, "detach: listeners сняты")
    }

    /**
     * Can be true while the enter is still debounced or an exit is pending.
     */
    fun isVisible(): Boolean = lastVisible

    fun recheck() {
        checkVisibility()
    }
}
