package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.core.types.AdError
import expo.modules.kotlin.exception.CodedException

/**
 * Maps a typed [AdError] into an Expo `CodedException` carrying the
 * serialized error code and the error's message.
 */
class AdCodedException(error: AdError) : CodedException(
    code = when (error) {
        is AdError.Load -> EventSerializer.loadCode(error)
        is AdError.Show -> EventSerializer.showCode(error)
        is AdError.Init -> EventSerializer.initCode(error)
    },
    message = when (error) {
        is AdError.Load -> error.message
        is AdError.Show -> error.message
        is AdError.Init -> error.message
    },
    cause = null,
)
