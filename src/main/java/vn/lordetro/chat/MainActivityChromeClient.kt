/*
 * Relays WebView chrome events for one pane to the activity. Load progress goes to the onProgress
 * lambda, page titles go to the pane, and permission requests are handed to the activity on the UI
 * thread. For file inputs, it builds a chooser intent and, when images are accepted and CAMERA is
 * granted, adds a camera capture intent that writes to a cache file exposed through a
 * FileProvider. The chooser is started for result. The activity keeps the pending fileCb and the
 * capture camUri for the answer.
 */
package vn.lordetro.chat

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

class MainActivityChromeClient(
    private val onProgress: (Int) -> Unit,
    private val pane: WebPane,
    private val activity: MainActivity
) : WebChromeClient() {
        override fun onProgressChanged(v: WebView, n: Int) { onProgress(n) }
        override fun onReceivedTitle(v: WebView, t: String?) {
            // Non-chat panes show the title themselves. The chat pane only forwards it to its
            // onTitle listener, if one is set.
            if (t != null && pane !== activity.chat) pane.setTitleText(t)
            else if (t != null) pane.onTitle?.invoke(t) // còn trên Chat
        }
        override fun onPermissionRequest(req: PermissionRequest) {
            activity.runOnUiThread { activity.handlePerm(pane, req) }
        }
        // <input type=file>: mở hộp chọn tệp; kết quả trả về qua fileCb.
        override fun onShowFileChooser(
            v: WebView,
            cb: ValueCallback<Array<Uri>>,
            fp: FileChooserParams,
        ): Boolean {
            // Only one callback can be pending, so an earlier one is answered with null and its
            // page is not left waiting.
            activity.fileCb?.onReceiveValue(null) // gọi dở trước đó bỏ
            activity.fileCb = cb
            val pick = fp.createIntent().addCategory(Intent.CATEGORY_OPENABLE)
            if (fp.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            val accept = fp.acceptTypes.joinToString(",")
            // Quyền CAMERA chỉ xin một lần (cờ cam_asked). Intent camera chỉ thêm khi hộp chọn
            // nhận ảnh/mọi tệp.
            val acceptsImages = accept.isBlank() || accept.contains("image") || accept.contains("*/*")
            if (acceptsImages && activity.checkSelfPermission(Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED && !Prefs.bool(activity, "cam_asked"))
            {
                Prefs.setBool(activity, "cam_asked", true)
                // The request is asynchronous, so the check below still sees the old denied state.
                // A grant only helps the next chooser.
                activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 15)
            }
            val extras = ArrayList<Intent>()
            if (acceptsImages && activity.checkSelfPermission(Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED)
            {
                try {
                    val dir = File(activity.cacheDir, "camera").apply { mkdirs() }
                    // The millisecond timestamp gives each capture its own file under
                    // cache/camera.
                    val f = File(dir, "cam-${System.currentTimeMillis()}.jpg")
                    activity.camUri = FileProvider
                        .getUriForFile(activity, "${activity.packageName}.files", f)
                    extras.add(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, activity.camUri)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                } catch (_: Exception) { activity.camUri = null }
            }
            val chooser = Intent.createChooser(pick, "Chọn ảnh/tệp")
            if (extras.isNotEmpty()) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toTypedArray())
            }
            return try {
                // The picked URIs are delivered later through fileCb.
                activity.startActivityForResult(chooser, MainActivity.REQ_FILE)
                true
            } catch (_: ActivityNotFoundException) {
                activity.fileCb = null
                Toast.makeText(activity, "Không mở được trình chọn tệp.", Toast.LENGTH_SHORT).show()
                false
            }
        }
    }
