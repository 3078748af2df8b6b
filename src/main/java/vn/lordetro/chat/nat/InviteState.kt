package vn.lordetro.chat.nat

/** Trạng thái mời khách gọi lại: khách đang online trên web, đã có lời mời đang chờ khách bấm. */
data class InviteState(val online: Boolean, val pending: Boolean)
