/*
 * Immutable data holder with an integer i and strings mask and local.
 */
package vn.lordetro.chat.nat

data class SmsToOpt(
    val i: Int,
    val mask: String,
    val local: String,
)
