package app.cyravia.util

import java.util.concurrent.atomic.AtomicInteger

/** Request codes that differ on every call, so PendingIntents don't share extras. */
object UniqueIds {
    @JvmField
    val generator = Generator()

    class Generator {
        private val last = AtomicInteger()

        fun next(): Int = last.incrementAndGet()
    }
}
