package vn.lordetro.chat.nat

/** One sending number (SIM) and its state. */
data class SmsNumber(
    val id: String,
    val label: String,
    val sim: Int,
    val enabled: Boolean,
    val online: Boolean,
    val isDefault: Boolean,
)
