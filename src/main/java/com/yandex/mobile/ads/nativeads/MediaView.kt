package com.yandex.mobile.ads.nativeads

import android.content.Context
import com.monetization.ads.nativeads.CustomizableMediaView

/**
 * View for the media asset of a native ad.
 */
class MediaView(context: Context) : CustomizableMediaView(context)
