package expo.modules.applovin

/** Диагностический лог утечек; в этой сборке сообщения не выводятся. */
object LeakLog {
    private const val TAG = "ExpoAdmob.Leak"

    /**
     * The message lambda is never invoked, so the string is never built.
     */
    fun d(message: () -> String) {
    }

    fun recordHandleCreated(label: String) = d { "created: $label" }

    fun recordHandleDestroyed(label: String) = d { "destroyed: $label" }
}
