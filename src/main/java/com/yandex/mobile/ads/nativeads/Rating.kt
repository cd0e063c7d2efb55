package com.yandex.mobile.ads.nativeads

/**
 * Implemented by a view that shows the rating asset of a native ad.
 */
interface Rating
