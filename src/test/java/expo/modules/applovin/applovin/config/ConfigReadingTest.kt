/*
 * Checks two things: how a PoolDto is validated into a PoolConfig, and how ConfigReader turns a
 * raw JSON resource into an ExpoConfig. PoolDtoMapper either returns the config or throws
 * IllegalArgumentException. ConfigReader reads only through its context's resources. The reader
 * helper swaps in a Resources whose identifier lookup and raw stream come from a given string, so
 * missing, malformed and partial JSON can be tried without touching the app's own resource.
 */
package expo.modules.applovin.applovin.config

import android.content.ContextWrapper
import android.content.res.Resources
import expo.modules.applovin.core.types.AdType
import expo.modules.applovin.core.types.AdUnitId
import expo.modules.applovin.core.types.PoolId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** configurePools' validation and the app's build-time JSON. */
@RunWith(RobolectricTestRunner::class)
class ConfigReadingTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun dto(type: String, adUnitId: String?, preload: Int? = null) =
        PoolDto().apply { id = "p"; this.type = type; this.adUnitId = adUnitId; this.preload = preload }

    @Test
    fun poolDtosAreValidated() {
        // Type names are accepted with other casing and an underscore ("App_Open" gives AppOpen),
        // and a missing preload becomes 0.
        assertEquals(PoolConfig(PoolId("p"), AdType.AppOpen, AdUnitId("u"), 0), PoolDtoMapper.map(dto("App_Open", "u")))
        assertEquals(2, PoolDtoMapper.map(dto("NATIVE", "u", 2)).preload)
        // "banner" is rejected as a type, and a null or blank ad unit id is rejected as well.
        for (bad in listOf(dto("banner", "u"), dto("rewarded", null), dto("rewarded", " "))) {
            assertThrows(IllegalArgumentException::class.java) { PoolDtoMapper.map(bad) }
        }
    }

    @Test
    fun readsTheExampleAppsConfig() {
        val expected = ExpoConfig(
            sdkKey = "example-sdk-key",
            privacy = PrivacyConfig(true, false, "https://example.com/privacy", null),
            testing = TestingConfig(listOf("00000000-0000-0000-0000-000000000001"), debugGeography = "EEA"),
            testMode = true,
        )
        // Compares against the resource the test application ships, so these expected values must
        // follow that JSON.
        assertEquals(expected, ConfigReader(app).read())
    }

    /** A context whose raw resource holds [json]; null means no such resource. */
    private fun reader(json: String?): ConfigReader {
        val base = app.resources
        @Suppress("DEPRECATION")
        val res = object : Resources(base.assets, base.displayMetrics, base.configuration) {
            // Returning 0, Android's value for an unknown name, is what makes read() throw
            // Resources.NotFoundException below.
            override fun getIdentifier(name: String, defType: String, defPackage: String) = if (json == null) 0 else 1
            // Only reached after a nonzero identifier, so json is non-null here.
            override fun openRawResource(id: Int) = json!!.byteInputStream()
        }
        // Everything except getResources still comes from the real application.
        return ConfigReader(object : ContextWrapper(app) { override fun getResources() = res })
    }

    @Test
    fun badOrPartialConfigs() {
        assertThrows(Resources.NotFoundException::class.java) { reader(null).read() }
        // Malformed JSON and a blank sdkKey both surface as IllegalStateException.
        assertThrows(IllegalStateException::class.java) { reader("{sdkKey:").read() }
        assertThrows(IllegalStateException::class.java) { reader("""{"sdkKey":" "}""").read() }

        // Blank strings become null and empty ids are dropped: the " " policy URL gives null, ""
        // is removed from the Google ids, and a null or absent privacy flag stays null.
        val partial = """{"sdkKey":"k","privacy":{"hasUserConsent":null,"privacyPolicyUrl":" "},
            "testing":{"googleTestDeviceIds":["g",""],"facebookTestDeviceIds":["f"]}}"""
        val expected = ExpoConfig("k", PrivacyConfig(null, null, null, null), TestingConfig(emptyList(), listOf("g"), listOf("f")))
        assertEquals(expected, reader(partial).read())
    }
}
