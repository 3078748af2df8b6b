package vn.lordetro.chat.nat

/** Gửi danh sách file đã chọn: file đầu kèm caption, các file sau không. */
internal class SendPickedFiles(private val view: ChatView) : (List<Picked>, String) -> Unit {
    override fun invoke(files: List<Picked>, cap: String) {
        // Only index 0 gets the caption; an empty list sends nothing and drops the caption.
        files.forEachIndexed { i, f -> view.sendFile(f.name, f.mime, f.data, if (i == 0) cap else "") }
    }
}
