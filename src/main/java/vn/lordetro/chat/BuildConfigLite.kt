package vn.lordetro.chat

/** App version string. */
object BuildConfigLite {
    /**
     * Sent in the User-Agent header of every API request.
     */
    const val VERSION = "0.9.11-native"
}
