/*
 * Lookup of the views bound to a native ad's assets, one or all.
 */
package yads

import android.view.View

/**
 * Gives the views bound to a native ad's assets, by asset name.
 */
interface AssetViewBinder {
    fun getAssetView(name: String): View?

    fun getAssetViews(): Map<String, @JvmSuppressWildcards View?>
}
