package vn.lordetro.chat

// Bật/tắt thông báo theo từng thuộc tính; danh sách thuộc tính bị tắt lưu thành chuỗi nối bằng dấu phẩy.
class NotifPropToggle(private val off: MutableSet<String>, private val id: String, private val activity: SetupActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        if (on) off.remove(id) else off.add(id)
        // Ids are joined with commas, so an id containing a comma would read back as two.
        Prefs.setStr(activity, "n_props_off", off.joinToString(",")); activity.sync()
    }
}
