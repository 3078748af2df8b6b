/*
 * Lists quick-reply shortcuts in a dialog and lets the user create, edit or delete the rows marked
 * editable. show() stores the list and wraps the shared listBox in a new dialog, and paint()
 * rebuilds the rows from the stored list. The edit form validates its input before calling the
 * repo's create or update. After a save or delete succeeds, reload() fetches the list again,
 * stores it, hands it to onChanged and repaints. In every repo callback an Auth result goes to
 * onAuthLost, while Err and Net results only show a toast.
 */
package vn.lordetro.chat.nat

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

/**
 * Shortcut (quick-reply template) viewer with create / edit / delete for the
 * rows the user may edit. Every authoring action goes through the repo and
 * the list is reloaded after a successful change.
 */
class ShortcutAdmin(
    private val ctx: Context,
    private val repo: Repo,
    private val onAuthLost: () -> Unit,
    /** Receives the reloaded shortcut list after a change. */
    private val onChanged: (List<Shortcut>) -> Unit,
) {
    private val ui = Ui(ctx)
    private var dlg: AlertDialog? = null
    /**
     * The list that paint() renders. It is replaced by show() and by a successful reload, and
     * stays as it was when a reload fails.
     */
    private var all: List<Shortcut> = emptyList()
    /**
     * Created once and reused by every show(), so a repaint after reload updates whichever dialog
     * currently holds it.
     */
    private val listBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    fun show(current: List<Shortcut>) {
        all = current
        val c = LinearLayout(ctx)
        c.orientation = LinearLayout.VERTICAL
        c.setPadding(ui.px(16), ui.px(8), ui.px(16), 0)

        // "+ Thêm mẫu của tôi" — opens the authoring dialog (create mode).
        c.addView(ui.chip("+ Thêm mẫu của tôi", true) { edit(null) },
            LinearLayout.LayoutParams(-2, ui.px(40)))

        // A second show() moves listBox out of the earlier dialog's scroll view first.
        (listBox.parent as? ViewGroup)?.removeView(listBox)
        val scroll = ScrollView(ctx).apply { addView(listBox) }
        // The list area has a fixed height of ui.px(340) and scrolls when the rows are taller than
        // that.
        val lp = LinearLayout.LayoutParams(-1, ui.px(340))
        lp.topMargin = ui.px(8)
        c.addView(scroll, lp)

        dlg = AlertDialog.Builder(ctx).setTitle("Mẫu trả lời").setView(c)
            .setNegativeButton("Đóng", null).create()
        // Rows are filled in before the dialog appears, so it never opens empty on a non-empty
        // list.
        paint()
        dlg?.show()
    }

    private fun paint() {
        // Cleared first so that repeated paints after reloads replace the rows instead of
        // appending duplicates.
        listBox.removeAllViews()
        if (all.isEmpty()) {
            // For an empty list only this hint is added, because the loop below adds nothing.
            listBox.addView(ui.text("Chưa có mẫu nào. Bấm “Thêm mẫu của tôi”.", 14f, ui.muted).apply {
                setPadding(0, ui.px(16), 0, 0)
            })
        }
        for (s in all) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; setPadding(0, ui.px(8), 0, ui.px(8))
            }
            // For code "chao", title "Xin chào" and scope "user", this yields "/chao · Xin chào
            // (của tôi)". A blank title or one equal to the code is left out, and any scope other
            // than "user" is labelled "(dùng chung)".
            val head = buildString {
                append("/").append(s.code)
                if (s.title.isNotBlank() && s.title != s.code) append(" · ").append(s.title)
                append(if (s.scope == "user") "  (của tôi)" else "  (dùng chung)")
            }
            row.addView(ui.text(head, 14.5f, ui.ink, bold = true))
            // Only the first 140 characters of the body are previewed.
            row.addView(ui.text(s.body.take(140), 13f, ui.muted))
            // Only rows marked [canEdit] offer Sửa/Xoá.
            if (s.canEdit) {
                val btns = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL; setPadding(0, ui.px(4), 0, 0)
                }
                btns.addView(ui.chip("Sửa", false) { edit(s) }.apply { minHeight = ui.px(32) },
                    LinearLayout.LayoutParams(-2, ui.px(34)).apply { marginEnd = ui.px(8) })
                btns.addView(ui.chip("Xoá", false) {
                    // Ask for confirmation before deleting.
                    AlertDialog.Builder(ctx)
                        .setMessage("Xoá mẫu /" + s.code + "?")
                        .setNegativeButton("Huỷ", null)
                        .setPositiveButton("Xoá") { _, _ -> del(s) }
                        .show()
                }.apply { minHeight = ui.px(32) },
                    LinearLayout.LayoutParams(-2, ui.px(34)))
                row.addView(btns)
            }
            listBox.addView(row, ViewGroup.LayoutParams(-1, -2))
            listBox.addView(ui.divider(), LinearLayout.LayoutParams(-1, ui.px(1)))
        }
    }

    private fun reload(then: (() -> Unit)? = null) {
        // Only an Ok result changes state. It updates all, notifies onChanged, repaints, and then
        // runs the optional follow-up. Results not matched here are ignored.
        repo.shortcuts { r ->
            when (r) {
                is Rs.Ok -> { all = r.v; onChanged(r.v); paint(); then?.invoke() }
                is Rs.Auth -> onAuthLost()
                is Rs.Err -> toast(r.msg)
                Rs.Net -> toast("Không có mạng.")
                else -> {}
            }
        }
    }

    private fun toast(s: String) { Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show() }

    // --- create / edit -------------------------------------------------------

    private fun edit(existing: Shortcut?) {
        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(ui.px(16), ui.px(8), ui.px(16), 0)
        }
        val codeIn = EditText(ctx).apply {
            hint = "Mã gõ tắt (vd: chao, gia-ve)"; setSingleLine()
            setText(existing?.code ?: "")
        }
        val titleIn = EditText(ctx).apply {
            hint = "Tiêu đề (không bắt buộc)"; setSingleLine()
            // A title equal to the code is not pre-filled.
            setText(existing?.title?.takeIf { it != existing.code } ?: "")
        }
        val bodyIn = EditText(ctx).apply {
            hint = "Nội dung mẫu"; minLines = 4; maxLines = 8; gravity = Gravity.TOP
            setText(existing?.body ?: "")
        }
        form.addView(codeIn); form.addView(titleIn); form.addView(bodyIn)

        // One-tap insertion of the tokens from CallDialHelper.SHORTCUT_VARS at the cursor.
        val varRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, ui.px(6), 0, 0)
        }
        for (token in CallDialHelper.SHORTCUT_VARS) {
            varRow.addView(ui.chip(token, false) {
                // selectionStart can be negative when the field has no cursor, so the token is
                // then inserted at the start of the body.
                val at = bodyIn.selectionStart.coerceAtLeast(0)
                bodyIn.text.insert(at, token)
            }.apply { minHeight = ui.px(32); textSize = 12f },
                LinearLayout.LayoutParams(-2, ui.px(34)).apply { marginEnd = ui.px(6) })
        }
        form.addView(HorizontalScrollView(ctx).apply { addView(varRow) })
        form.addView(ui.text(
            "Biến tự thay khi chèn: tên khách, tên nhân viên, tên website.",
            12f, ui.muted,
        ))

        val d = AlertDialog.Builder(ctx)
            .setTitle(if (existing == null) "Thêm mẫu của tôi" else "Sửa mẫu").setView(form)
            .setNegativeButton("Huỷ", null).setPositiveButton("Lưu", null).create()
        // The positive button's click handler is replaced once the dialog is shown. As a result,
        // tapping "Lưu" no longer closes the dialog automatically, and the form stays open until
        // the save callback reports Ok.
        d.setOnShowListener {
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val err = CallDialHelper.validateShortcut(codeIn.text.toString(), bodyIn.text.toString())
                // A non-null string from validateShortcut is the message to show. The form stays
                // open with the user's input intact, and no repo call is made.
                if (err != null) { toast(err); return@setOnClickListener }
                val save: (Rs<Unit>) -> Unit = { r ->
                    when (r) {
                        is Rs.Ok -> { d.dismiss(); toast("Đã lưu mẫu."); reload() }
                        is Rs.Auth -> onAuthLost()
                        is Rs.Err -> toast(r.msg)
                        Rs.Net -> toast("Không có mạng.")
                        else -> {}
                    }
                }
                // A null existing shortcut means create mode. Otherwise the update targets
                // existing.id with the new field values.
                if (existing == null) {
                    repo.createShortcut(codeIn.text.toString(), titleIn.text.toString(), bodyIn.text.toString(), save)
                } else {
                    repo.updateShortcut(existing.id, codeIn.text.toString(), titleIn.text.toString(), bodyIn.text.toString(), save)
                }
            }
        }
        d.show()
    }

    /**
     * Reached only from the confirmation dialog's "Xoá" button. A successful delete triggers a
     * reload, which also refreshes the open list.
     */
    private fun del(s: Shortcut) {
        repo.deleteShortcut(s.id) { r ->
            when (r) {
                is Rs.Ok -> { toast("Đã xoá mẫu."); reload() }
                is Rs.Auth -> onAuthLost()
                is Rs.Err -> toast(r.msg)
                Rs.Net -> toast("Không có mạng.")
                else -> {}
            }
        }
    }
}
