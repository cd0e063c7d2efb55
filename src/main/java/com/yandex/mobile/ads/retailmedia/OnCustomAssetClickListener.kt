package com.yandex.mobile.ads.retailmedia

/**
 * Listener attached to a [CustomAssetView].
 */
interface OnCustomAssetClickListener
