/*
 * Uploads content URIs one at a time as multipart POST requests inside an Api.withSession
 * callback, then shows one summary toast. send reads each file's display name and size through
 * meta, skips files larger than MAX_FILE, and passes the rest to post, which streams the body and
 * returns the HTTP status. The cookie and CSRF token are fetched once and reused for every file in
 * the batch.
 */
package vn.lordetro.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import vn.lordetro.chat.nat.MAX_FILE

/** Gửi tệp lên máy chủ qua multipart/form-data, mỗi tệp tối đa 10 MB. */
object Uploader {

    /** Gửi từng uri tới `p/<pid>/conversations/<cid>/files` tuần tự rồi tóm tắt cho người dùng. */
    fun send(a: MainActivity, pid: String, cid: String, files: List<Uri>) {
        Toast.makeText(a, "Đang gửi ${files.size} tệp…", Toast.LENGTH_SHORT).show()
        Api.withSession { ck ->
            var done = 0; var failed: String? = null
            val cs = ck?.let { Api.csrf(it) }
            // Without a cookie or CSRF token no file is tried, so the summary reads 0 of n sent.
            if (ck == null || cs == null) failed = "Chưa đăng nhập."
            else for (uri in files) {
                val (name, size) = meta(a, uri)
                // An oversized file is skipped and the loop goes on with the next one.
                if (size > MAX_FILE) { failed = "$name quá 10 MB"; continue }
                val mime = a.contentResolver.getType(uri) ?: "application/octet-stream"
                // Any exception during the request becomes code 0, which counts as a failure.
                val code = try { post(ck, cs, "p/$pid/conversations/$cid/files", a, uri, name, mime) } catch (e: Exception) { 0 }
                // failed keeps only the last error: with three files where the second is too large
                // and the third gets 500, the summary is 1/3 sent plus the 500 message.
                if (code == 200 || code == 201) done++ else failed = "Không gửi được $name ($code)"
            }
            a.runOnUiThread {
                Toast.makeText(a, if (failed == null) "Đã gửi $done tệp." else "Đã gửi $done/${files.size} tệp. $failed", Toast.LENGTH_LONG).show()
            }
        }
    }

    internal fun meta(c: Context, u: Uri): Pair<String, Long> {
        // These defaults remain when the query fails or lacks the columns; a size of 0 then passes
        // the MAX_FILE check.
        var name = "tep"; var size = 0L
        try {
            c.contentResolver.query(u, null, null, null, null)?.use { cur ->
                if (cur.moveToFirst()) {
                    cur.getColumnIndex(OpenableColumns.DISPLAY_NAME).let { if (it >= 0) cur.getString(it)?.let { s -> name = s } }
                    cur.getColumnIndex(OpenableColumns.SIZE).let { if (it >= 0) size = cur.getLong(it) }
                }
            }
        } catch (_: Exception) {}
        // Carriage returns, line feeds and double quotes become underscores so the name cannot
        // break the quoted filename in the Content-Disposition header.
        return Regex("[\\r\\n\"]").replace(name, "_").take(120) to size
    }

    internal fun post(ck: String, cs: String, path: String, c: Context, u: Uri, name: String, mime: String): Int {
        val bnd = "----upload" + UUID.randomUUID().toString().replace("-", "")
        val conn = URL("https://chat.appserver.example/api/admin/" + path).openConnection() as HttpURLConnection
        try {
            conn.apply {
                // Chunked streaming sends the body without knowing the file length up front.
                requestMethod = "POST"; doOutput = true; setChunkedStreamingMode(65536)
                connectTimeout = 10000; readTimeout = 60000
                setRequestProperty("Cookie", ck); setRequestProperty("X-CSRF-Token", cs)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$bnd")
            }
            conn.outputStream.use { out ->
                fun w(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
                w("--$bnd\r\nContent-Disposition: form-data; name=\"client_msg_id\"\r\n\r\n${UUID.randomUUID()}\r\n")
                w("--$bnd\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\nContent-Type: $mime\r\n\r\n")
                // If openInputStream returns null, the file part is sent empty.
                c.contentResolver.openInputStream(u)?.use { it.copyTo(out) }
                w("\r\n--$bnd--\r\n")
            }
            // Reading responseCode completes the request, and disconnect in finally runs whether
            // it succeeds or throws.
            return conn.responseCode
        } finally {
            conn.disconnect()
        }
    }
}
