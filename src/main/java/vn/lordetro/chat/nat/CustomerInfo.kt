/*
 * Holds one customer's identity, contact text, chat count, first-seen time and channels.
 */
package vn.lordetro.chat.nat

data class CustomerInfo(
    val id: String, val name: String, val phone: String, val email: String,
    val code: String, val job: String, val chats: Int, val firstSeen: String,
    val channels: List<String>,
)
