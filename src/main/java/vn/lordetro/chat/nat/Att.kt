package vn.lordetro.chat.nat

/** Mot tep dinh kem cua tin nhan. */
data class Att(val id: String, val name: String, val mime: String, val size: Long,
    val state: String, val url: String
) {
    /**
     * An image that is not yet in the "ready" state returns false, so it is not treated as an
     * image.
     */
    val isImage get() = mime.startsWith("image/") && state == "ready"
}
