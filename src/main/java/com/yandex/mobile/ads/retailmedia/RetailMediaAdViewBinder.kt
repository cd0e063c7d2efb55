/*
 * Collects the views of an ad layout under fixed string keys and hands them out by name. The
 * Builder setters put each view into a mutable map under its key. build() passes that map and the
 * custom asset list to the private constructor. The typed getters read a key back and cast it,
 * returning null when the key was never set, was set to null, or holds a view of another type.
 */
package com.yandex.mobile.ads.retailmedia

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.monetization.ads.nativeads.CustomizableMediaView
import com.yandex.mobile.ads.nativeads.MediaView
import com.yandex.mobile.ads.nativeads.Rating
import yads.AssetViewBinder

@RetailMediaApi
class RetailMediaAdViewBinder
private constructor(
    val nativeAdView: View,
    private val assetViews: Map<String, @JvmSuppressWildcards View?>,
    val customAssets: List<CustomAssetView>,
) : AssetViewBinder {

    fun getAgeView(): TextView? = getAssetView("age") as? TextView

    // Returns null both for a missing key and for a key stored with a null view.
    override fun getAssetView(name: String): View? = getAssetViews()[name]

    override fun getAssetViews(): Map<String, @JvmSuppressWildcards View?> = assetViews

    fun getBodyView(): TextView? = getAssetView("body") as? TextView

    fun getCallToActionView(): TextView? = getAssetView("call_to_action") as? TextView

    fun getCloseButtonView(): TextView? = getAssetView("close_button") as? TextView

    fun getDomainView(): TextView? = getAssetView("domain") as? TextView

    fun getFaviconView(): ImageView? = getAssetView("favicon") as? ImageView

    fun getFeedbackView(): ImageView? = getAssetView("feedback") as? ImageView

    fun getIconView(): ImageView? = getAssetView("icon") as? ImageView

    // Delegates to getMediaViewAsset, so it reads the same "media" key.
    fun getMediaView(): CustomizableMediaView? = getMediaViewAsset()

    fun getPriceView(): TextView? = getAssetView("price") as? TextView

    // Returned without a cast, since setRatingView only guarantees a View that is also a Rating.
    fun getRatingView(): View? = getAssetView("rating")

    fun getReviewCountView(): TextView? = getAssetView("review_count") as? TextView

    fun getSponsoredView(): TextView? = getAssetView("sponsored") as? TextView

    fun getTitleView(): TextView? = getAssetView("title") as? TextView

    fun getWarningView(): TextView? = getAssetView("warning") as? TextView

    fun getMediaViewAsset(): MediaView? = getAssetViews()["media"] as? MediaView

    @RetailMediaApi
    class Builder(private val nativeAdView: View) {

        /**
         * build() hands over this same map instance, so setters called after build() also change
         * binders already built.
         */
        private val assetViews = mutableMapOf<String, View?>()
        /**
         * Starts empty, so build() without setCustomAssetViews yields no custom assets.
         */
        private var customAssets: List<CustomAssetView> = emptyList()

        fun build(): RetailMediaAdViewBinder {
            return RetailMediaAdViewBinder(nativeAdView, assetViews, customAssets)
        }

        /**
         * Each setter overwrites its key, so the last call wins. Passing null stores a null entry,
         * which getters treat the same as unset.
         */
        fun setAgeView(ageView: TextView?): Builder {
            assetViews["age"] = ageView
            return this
        }

        fun setBodyView(bodyView: TextView?): Builder {
            assetViews["body"] = bodyView
            return this
        }

        fun setCallToActionView(callToActionView: TextView?): Builder {
            assetViews["call_to_action"] = callToActionView
            return this
        }

        /**
         * Replaces the whole list rather than appending to it.
         */
        fun setCustomAssetViews(customAssetViews: List<CustomAssetView>): Builder {
            this.customAssets = customAssetViews
            return this
        }

        fun setDomainView(domainView: TextView?): Builder {
            assetViews["domain"] = domainView
            return this
        }

        fun setFaviconView(faviconView: ImageView?): Builder {
            assetViews["favicon"] = faviconView
            return this
        }

        fun setFeedbackView(feedbackView: ImageView?): Builder {
            assetViews["feedback"] = feedbackView
            return this
        }

        fun setIconView(iconView: ImageView?): Builder {
            assetViews["icon"] = iconView
            return this
        }

        fun setMediaView(mediaView: MediaView?): Builder {
            assetViews["media"] = mediaView
            return this
        }

        fun setPriceView(priceView: TextView?): Builder {
            assetViews["price"] = priceView
            return this
        }

        /**
         * The bound requires a non-null view implementing both View and Rating.
         */
        fun <T> setRatingView(ratingView: T): Builder where T : View, T : Rating {
            assetViews["rating"] = ratingView
            return this
        }

        fun setReviewCountView(reviewCountView: TextView?): Builder {
            assetViews["review_count"] = reviewCountView
            return this
        }

        fun setSponsoredView(sponsoredView: TextView?): Builder {
            assetViews["sponsored"] = sponsoredView
            return this
        }

        fun setTitleView(titleView: TextView?): Builder {
            assetViews["title"] = titleView
            return this
        }

        fun setWarningView(warningView: TextView?): Builder {
            assetViews["warning"] = warningView
            return this
        }
    }
}
