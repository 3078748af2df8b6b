package vn.lordetro.chat.nat

/** Mẫu trả lời nhanh. */
data class Shortcut(val id: String, val code: String, val title: String,
                    val body: String, val scope: String = "all", val canEdit: Boolean = false)
