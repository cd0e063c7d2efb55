package expo.modules.applovin.applovin.bridge

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/**
 * Expo-managed wrapper that hosts a single native content view.
 *
 * The content view is added with MATCH_PARENT layout params, and before each
 * draw while attached every child is measured and laid out to exactly fill the slot's size.
 */
class AppLovinSlotView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

    private val preDrawListener = ViewTreeObserver.OnPreDrawListener(::measureChildren)

    // Held by the window's observer only while attached, so a removed slot is neither kept alive
    // nor laid out every frame.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnPreDrawListener(preDrawListener)
        super.onDetachedFromWindow()
    }

    private fun measureChildren(): Boolean {
        val w = this.width;
        val h = this.height;
        // Before the first layout the size is zero, and laying children out then would make them
        // 0x0.
        if (w > 0 && h > 0) {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                child.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                )
                child.layout(0, 0, w, h);
            }
        }
        // Returning true lets the pending draw go ahead instead of cancelling it.
        return true;
    }

    fun setContent(view: View?) {
        // Clearing first keeps at most one child; a null view just empties the slot.
        removeAllViews()
        if (view != null) {
            addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
    }
}
