/*
 * Turns AppLovinSdk.initialize's callback into a suspend result for doInitApplovinSdk, also
 * accepting an SDK that another caller initialized first.
 */
package expo.modules.applovin

import android.util.Log
import com.applovin.sdk.AppLovinSdk
import expo.modules.applovin.core.types.AdOutcome
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/** Ждёт либо наш callback, либо SDK, инициализированный кем-то другим. */
internal suspend fun awaitAppLovinSdkOutcome(
    done: CompletableDeferred<AdOutcome<Unit>>,
    sdk: AppLovinSdk,
): AdOutcome<Unit> {
    // Polls every 150 ms until our callback completes or another caller has initialized the SDK.
    // There is no timeout.
    while (!done.isCompleted && !sdk.isInitialized) {
        delay(150)
    }
    // Checked first so our callback's outcome, including a failure, wins when both conditions
    // hold.
    if (done.isCompleted) {
        return done.await()
    }
    Log.i(
        "ExpoAdmob",
        "doInitApplovinSdk: SDK.isInitialized=true до нашего callback'а — продолжаем (параллельный init официального модуля)",
    )
    // Ok although our callback has not fired; done is left for it to complete later.
    return AdOutcome.Ok(Unit)
}
