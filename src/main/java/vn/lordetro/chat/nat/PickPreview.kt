/*
 * Shows a "preview before sending" dialog for gathered files. It has a summary line, a scrolling
 * list of rows, an optional note field, and Cancel and Send buttons. Each row shows a thumbnail or
 * a clip icon, the file's name and size, and a remove action. A mutable copy of the items is the
 * only state, and it is shared by the remove handlers, paint() and the send handler. paint()
 * rebuilds every row from that copy after each removal. Removing the last item closes the dialog
 * without calling onSend.
 */
package vn.lordetro.chat.nat

import android.content.Context

/**
 * Modal XEM TRƯỚC danh sách file/ảnh đã gom trước khi gửi: liệt kê tên +
 * kích thước từng mục, cho bỏ từng mục, ghi chú kèm theo tuỳ chọn, rồi gửi
 * cả lô. Bỏ hết mục → tự đóng (không gửi rỗng).
 */
object PickPreview {

    fun show(ctx: Context, items: List<Picked>, skipped: Int,
             onSend: (List<Picked>, String) -> Unit) {
        val ui = Ui(ctx)
        // Removals change only this copy. The caller's list stays as it was, and every handler
        // below reads this copy.
        val list = ArrayList(items) // bản sửa được; gốc không đổi
        val box = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(ui.px(16), ui.px(12), ui.px(16), ui.px(8))
        }
        val summary = ui.text("", 13f, ui.muted)
        box.addView(summary)
        val rows = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }
        val scroll = android.widget.ScrollView(ctx).apply { addView(rows) }
        // The fixed height keeps a long list scrolling inside the dialog, so the note field and
        // buttons stay visible.
        box.addView(scroll, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, ui.px(300)
        ).apply { topMargin = ui.px(8) })
        val note = android.widget.EditText(ctx).apply {
            hint = "Lời nhắn kèm theo (không bắt buộc)"
            setSingleLine(false); maxLines = 3; textSize = 15f
        }
        box.addView(note, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = ui.px(8) })
        val row = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.END
            setPadding(0, ui.px(10), 0, 0)
        }
        val cancel = ui.chip("Huỷ", false)
        val send = ui.chip("Gửi", true)
        row.addView(cancel, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, ui.px(40)
        ).apply { marginEnd = ui.px(8) })
        row.addView(send, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, ui.px(40)
        ))
        box.addView(row)
        // The dialog is created before any click handler is set, because the Cancel, remove and
        // Send closures all capture dlg.
        val dlg = android.app.AlertDialog.Builder(ctx)
            .setTitle("Xem trước trước khi gửi")
            .setView(box).create()
        cancel.setOnClickListener { dlg.dismiss() }

        // paint() clears and recreates all rows from the current list. Each row's captured index
        // therefore always matches the item's position at that moment.
        fun paint() {
            summary.text = CallDialHelper.pickSummary(list.size, skipped)
            rows.removeAllViews()
            // The label carries the count, so two items read "Gửi 2". The empty state (dimmed and
            // disabled) only shows if show() was called with an empty list, since removing the
            // last item dismisses first.
            send.text = if (list.isEmpty()) "Gửi" else "Gửi ${list.size}"
            send.alpha = if (list.isEmpty()) 0.5f else 1f
            send.isEnabled = !list.isEmpty()
            list.forEachIndexed { i, p ->
                // ẢNH hiện THUMBNAIL thật; file khác mang biểu tượng.
                val r = android.widget.LinearLayout(ctx).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    setPadding(0, ui.px(4), 0, ui.px(4))
                }
                val thumb = p.thumb
                if (thumb != null) {
                    r.addView(android.widget.ImageView(ctx).apply {
                        setImageBitmap(thumb); scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                        contentDescription = "Ảnh ${p.name}"
                    }, android.widget.LinearLayout.LayoutParams(ui.px(64), ui.px(64)))
                } else {
                    r.addView(android.widget.TextView(ctx).apply {
                        text = "📎"
                        textSize = 26f
                        gravity = android.view.Gravity.CENTER
                        setBackgroundColor(ui.line)
                    }, android.widget.LinearLayout.LayoutParams(ui.px(64), ui.px(64)))
                }
                r.addView(android.widget.LinearLayout(ctx).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    setPadding(ui.px(10), 0, ui.px(6), 0)
                    addView(ui.text(p.name, 14f, ui.ink).apply {
                        // A middle ellipsis keeps both the start and the extension of a long file
                        // name visible.
                        setSingleLine(); ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
                    })
                    addView(ui.text(p.sizeText(), 12f, ui.muted))
                }, android.widget.LinearLayout.LayoutParams(
                    0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                ))
                r.addView(ui.text("Bỏ", 13f, ui.red, true).apply {
                    setPadding(ui.px(10), ui.px(10), ui.px(6), ui.px(10))
                    contentDescription = "Bỏ tệp ${p.name}"
                    setOnClickListener {
                        // Removing index i is valid because paint() runs again after every
                        // removal. For example, removing index 0 of three items rebuilds the rows
                        // as indices 0 and 1. If nothing is left, the dialog closes instead.
                        list.removeAt(i)
                        if (list.isEmpty()) dlg.dismiss() else paint()
                    }
                })
                rows.addView(r, android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                ))
            }
        }
        send.setOnClickListener {
            if (list.isNotEmpty()) {
                // The dialog closes before the callback. onSend receives a fresh copy of the
                // remaining items and the note with surrounding whitespace trimmed.
                dlg.dismiss(); onSend(ArrayList(list), note.text.toString().trim())
            }
        }
        // The first paint() fills the summary, rows and Send label before the dialog appears.
        paint(); dlg.show()
    }
}
