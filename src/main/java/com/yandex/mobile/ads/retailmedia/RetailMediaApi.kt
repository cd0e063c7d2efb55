package com.yandex.mobile.ads.retailmedia

/**
 * Marks the retail media ads API.
 */
annotation class RetailMediaApi
