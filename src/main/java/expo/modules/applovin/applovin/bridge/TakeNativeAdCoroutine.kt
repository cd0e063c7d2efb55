package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.applovin.handles.AppLovinNativeAdHandle
import expo.modules.kotlin.exception.CodedException

/**
 * Takes a ready native ad from the pool named by the first argument and serializes it
 * for the bridge; returns null when the pool has none.
 */
internal class TakeNativeAdCoroutine(private val module: AppLovinModule) {
    suspend operator fun invoke(args: Array<Any?>): Any? {
        // Argument order is fixed: pool name first, then an optional String.
        val poolStr = args[0] as String
        val placement = args[1] as String?
        val pid = module.parsePoolOrThrow(poolStr)
        // An empty pool gives the caller null, not an error.
        val handle = module.graph.takeNative(pid, placement) ?: return null
        // Only AppLovin native handles can be serialized here.
        val nativeHandle = handle as? AppLovinNativeAdHandle
            ?: throw CodedException("internal", "unexpected handle type: ${handle.javaClass.name}", null)
        return NativeAdBridge.serialize(nativeHandle)
    }
}
