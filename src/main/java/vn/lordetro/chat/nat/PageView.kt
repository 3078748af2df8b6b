package vn.lordetro.chat.nat

/** Một lượt xem trang: url, tiêu đề, referrer và thời điểm. */
data class PageView(val url: String, val title: String, val referrer: String, val at: String)
