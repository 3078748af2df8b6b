package vn.lordetro.chat.nat

/** Mot thay doi cua hoi thoai. */
class Change(
    val id: String, val seqLast: Int, val status: String, val preview: String,
    val unread: Int, val lastAt: String, val quiet: Boolean, val ringing: Boolean
)
