package expo.modules.applovin.applovin.bridge

/**
 * Matching ignores case. "headline" and "title" both give TITLE, "attribution" and "overlay" both
 * give OVERLAY, and any other name throws IllegalArgumentException.
 */
fun parseNativeAssetType(raw: String): NativeAssetType = when (raw.lowercase()) {
  "headline"  -> NativeAssetType.TITLE
  "title"     -> NativeAssetType.TITLE
  "body"      -> NativeAssetType.BODY
  "advertiser"-> NativeAssetType.ADVERTISER
  "calltoaction" -> NativeAssetType.CALL_TO_ACTION
  "icon"      -> NativeAssetType.ICON
  "media"     -> NativeAssetType.MEDIA
  "starrating"-> NativeAssetType.STAR_RATING
  "attribution" -> NativeAssetType.OVERLAY
  "overlay"   -> NativeAssetType.OVERLAY
  else -> throw IllegalArgumentException("Неизвестный тип ассета: '$raw'")
}
