package expo.modules.applovin.core.types

/** The moment a handle was loaded, as [expo.modules.applovin.core.ports.Clock.now] returns it. */
typealias LoadedAt = kotlinx.datetime.Instant
