package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.applovin.config.AdsConfigDto
import expo.modules.applovin.applovin.config.PoolDtoMapper

/**
 * Maps the pool DTOs of the passed [AdsConfigDto] and applies the resulting
 * pool configs to the graph.
 */
internal suspend fun AppLovinModule.applyConfiguredPools(args: Array<Any?>) {
    // Casts args[0] without a check; a value that is not an AdsConfigDto throws before any pool is
    // applied.
    val configDto = args[0] as AdsConfigDto

    val configs = PoolDtoMapper.mapAll(configDto.pools)
    graph.applyPools(configs)
}
