package com.monetization.ads.nativeads

import android.content.Context
import android.view.View

/**
 * Base view for the media asset of a native ad.
 */
open class CustomizableMediaView(context: Context) : View(context)
