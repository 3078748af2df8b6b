package vn.lordetro.chat.nat

/** One SMS with its status and error text. */
data class SmsItem(val id: String, val status: String, val error: String)
