package expo.modules.applovin.applovin.config

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Wire-DTO пула из JS `configurePools`. Поля либо nullable, либо имеют
 * valid-default для отсутствующих ключей. Семантическая валидация (type
 * существует, adUnitId задан) — в [PoolDtoMapper.map], который возвращает
 * доменный [PoolConfig].
 */
class PoolDto : Record {
  @Field
  var id: String = ""

  @Field
  var type: String = ""

  /**
   * Null or blank values are rejected by PoolDtoMapper.map.
   */
  @Field
  var adUnitId: String? = null

  /**
   * Null means PoolDtoMapper substitutes the per-type default preload.
   */
  @Field
  var preload: Int? = null
}
