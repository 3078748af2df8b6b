package vn.lordetro.chat

// Process-wide counters: how many calls are ringing and how many sessions are started.
object Presence {
    /**
     * Both start at zero in each process and are never persisted.
     */
    @Volatile var ringing = 0
    @Volatile var started = 0
}
