package com.monetization.ads.utils.api

/**
 * Marks a class or function that is part of the ads API exposed to apps.
 */
annotation class ApiExternal
