/*
 * Lists the native ad asset kinds, including an OVERLAY entry, as plain constants.
 */
package expo.modules.applovin.applovin.bridge

enum class NativeAssetType {
  TITLE, BODY, ADVERTISER, ICON, MEDIA, CALL_TO_ACTION, STAR_RATING,
  OVERLAY,
}
