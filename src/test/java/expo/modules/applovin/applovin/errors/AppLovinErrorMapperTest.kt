/*
 * Checks that MaxError codes and init exceptions become AdError kinds, and that each kind gives
 * one JS code string whether read through code() or EventSerializer. On load, -1, -3 and -5 map to
 * NoFill, NetworkError and Timeout and -2 to Internal, and the domain is always
 * "com.applovin.sdk".
 */
package expo.modules.applovin.applovin.errors

import com.applovin.mediation.MaxError
import expo.modules.applovin.applovin.bridge.EventSerializer
import expo.modules.applovin.core.types.AdError
import expo.modules.applovin.core.types.code
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLovinErrorMapperTest {
    private val d = "com.applovin.sdk"

    @Test
    fun sdkErrorsMapToKindsWithFallbackMessages() {
        val m = AppLovinErrorMapper
        assertEquals(AdError.Load.NoFill("a", d, -1), m.mapLoad(MaxError(-1, "a")))
        assertEquals(AdError.Load.NetworkError("b", d, -3), m.mapLoad(MaxError(-3, "b")))
        // A null message is replaced by "load failed (code=N)"; here -5 gives "load failed
        // (code=-5)".
        assertEquals(AdError.Load.Timeout("load failed (code=-5)", d, -5), m.mapLoad(MaxError(-5, null)))
        assertEquals(AdError.Load.Internal("c", d, -2), m.mapLoad(MaxError(-2, "c")))
        // The same -1 that is NoFill on load is Show.Internal on show.
        assertEquals(AdError.Show.Internal("show failed (code=-1)", d, -1), m.mapShow(MaxError(-1, null)))
        // Init failures carry the exception's simple class name as their message.
        assertEquals(AdError.Init.Internal("IllegalStateException"), m.mapInit(IllegalStateException()))
    }

    @Test
    fun errorKindsGiveTheirJsCodes() {
        val loads = listOf(
            AdError.Load.NoFill("", d, 0) to "no_fill",
            AdError.Load.MediationNoFill("", d, 0) to "mediation_no_fill",
            AdError.Load.NetworkError("", d, 0) to "network_error",
            AdError.Load.InvalidRequest("", d, 0) to "invalid_request",
            AdError.Load.Timeout("", d, 0) to "timeout",
            AdError.Load.Internal("", d, 0) to "internal",
        )
        // Every load kind must give the same string through code() and EventSerializer.loadCode.
        for ((e, js) in loads) {
            assertEquals(js, e.code())
            assertEquals(js, EventSerializer.loadCode(e))
        }
        assertEquals("play_services_missing", EventSerializer.initCode(AdError.Init.PlayServicesMissing("")))
        assertEquals("internal", EventSerializer.initCode(AdError.Init.Internal("")))
    }
}
