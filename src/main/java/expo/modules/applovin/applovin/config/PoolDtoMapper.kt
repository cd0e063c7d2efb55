/*
 * Turns wire pool DTOs from configurePools into domain PoolConfig values, singly or as a list.
 * Each map call parses the type case-insensitively, rejects a null or blank adUnitId and fills a
 * missing preload from the per-type default. Invalid input throws IllegalArgumentException.
 */
package expo.modules.applovin.applovin.config

import expo.modules.applovin.core.types.AdType
import expo.modules.applovin.core.types.AdUnitId
import expo.modules.applovin.core.types.PoolId

import java.util.Locale

object PoolDtoMapper {

  fun map(dto: PoolDto): PoolConfig {
    val type = parseAdType(dto.type)

    val rawAdUnitId = dto.adUnitId
    // Whitespace-only IDs are rejected too.
    if (rawAdUnitId.isNullOrBlank()) {
      throw IllegalArgumentException(
        "configurePools: pool '${dto.id}' missing adUnitId — AppLovin не имеет " +
          "публичных test ad unit ID, передавай реальный"
      )
    }
    val adUnitId = AdUnitId(rawAdUnitId)

    // An explicit 0 is kept; only null falls back.
    val preload = dto.preload ?: defaultPreloadFor(type)

    return PoolConfig(
      id = PoolId(dto.id),
      type = type,
      adUnitId = adUnitId,
      preload = preload,
    )
  }

  /**
   * The first invalid DTO throws, and no partial list is returned.
   */
  fun mapAll(dtos: List<PoolDto>): List<PoolConfig> = dtos.map(::map)

  /** Locale.ROOT: парсится wire-идентификатор, а не пользовательский текст. */
  private fun parseAdType(raw: String): AdType = when (raw.lowercase(Locale.ROOT)) {
    "native" -> AdType.Native
    "interstitial" -> AdType.Interstitial
    "rewarded" -> AdType.Rewarded
    "app_open" -> AdType.AppOpen
    else -> throw IllegalArgumentException("configurePools: unknown ad type '$raw'")
  }

  /** Preload по умолчанию — 0 для всех типов. */
  private fun defaultPreloadFor(type: AdType): Int = when (type) {
    // With no else branch, any new AdType case needs its own branch here.
    AdType.Native -> 0
    AdType.Interstitial -> 0
    AdType.Rewarded -> 0
    AdType.AppOpen -> 0
  }
}
