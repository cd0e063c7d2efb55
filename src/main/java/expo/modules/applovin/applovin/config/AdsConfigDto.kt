package expo.modules.applovin.applovin.config

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * JSON-доступный конфиг. pools по умолчанию — пустой список.
 */
class AdsConfigDto : Record {
  /**
   * Left as the empty default when the incoming record has no pools.
   */
  @Field
  var pools: List<PoolDto> = emptyList()
}
