package vn.lordetro.chat.nat

/** Tóm tắt 1 khách truy cập. */
data class VisitorInfo(
  val id: String,
  val device: String,
  val browser: String,
  val os: String,
  val country: String,
  val city: String,
  val lang: String,
  val pageViews: Int,
  val firstSeen: String
)
