package expo.modules.applovin.applovin.config

import expo.modules.applovin.core.types.AdType
import expo.modules.applovin.core.types.AdUnitId
import expo.modules.applovin.core.types.PoolId

/**
 * Нормализованный pool-конфиг — результат [PoolDtoMapper]. id и adUnitId
 * запакованы в value types, preload резолвлен в non-null (явный или default
 * по типу), type — sealed AdType.
 */
data class PoolConfig(
    val id: PoolId,
    val type: AdType,
    val adUnitId: AdUnitId,
    val preload: Int,
)
