package expo.modules.applovin.core.ports

import l8.i_2

interface Clock {
    /**
     * The rewarded loader reads this for both the response id and loadedAt.
     */
    fun now(): i_2
}
