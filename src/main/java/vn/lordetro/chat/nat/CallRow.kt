package vn.lordetro.chat.nat

data class CallRow(
    val id: String,
    val direction: String,   // "in" | "out" | khac
    val status: String,      // vd. ringing/talking/missed/rejected/busy
    val from: String,
    val to: String,
    val durationS: Int,
    val startedAt: String,
    val contactName: String,
    val contactPhone: String,
    val convId: String,
    val userName: String,      // user xu ly luot goi
    val preview: String        // tom tat noi dung cuoc goi
) {
    // so doi phuong; neu rong thi lay so cua lien he
    val peer: String get() = (when (direction) { "out" -> to; "in" -> from; else -> contactPhone.ifBlank { if (from.length > to.length) from else to } }).ifBlank { contactPhone }
    /**
     * Uses the contact name first, then the peer number, then a fixed label when both are blank.
     */
    val title get() = contactName.ifBlank { peer.ifBlank { "Không rõ số" } }
    /**
     * Rejected and busy calls also count as missed.
     */
    val missed get() = status == "missed" || status == "rejected" || status == "busy"
    /**
     * A status outside both lists, such as a finished call, is neither live nor missed.
     */
    val live get() = status == "ringing" || status == "talking"
}
