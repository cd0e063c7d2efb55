/*
 * Pairs a custom asset name with its view and click listener, compared by value across all three
 * fields.
 */
package com.yandex.mobile.ads.retailmedia

import android.view.View

@RetailMediaApi
class CustomAssetView(
    val name: String,
    val customView: View,
    val customClickListener: OnCustomAssetClickListener,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class check, so a subclass instance never equals a base instance.
        if (javaClass != other?.javaClass) return false

        other as CustomAssetView

        if (name != other.name) return false
        if (customView != other.customView) return false
        if (customClickListener != other.customClickListener) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // Mixes in the same fields that equals compares, so equal objects hash equally.
        result = 31 * result + customView.hashCode()
        result = 31 * result + customClickListener.hashCode()
        return result
    }
}
