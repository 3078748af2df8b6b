/*
 * Groups SMS number and to-option lists with custom-to, length and accent flags.
 */
package vn.lordetro.chat.nat

data class SmsQuickInfo(
    val numbers: List<SmsNumber>,
    val toOptions: List<SmsToOpt>,
    val canCustomTo: Boolean,
    val maxLen: Int,
    val allowAccents: Boolean,
)
