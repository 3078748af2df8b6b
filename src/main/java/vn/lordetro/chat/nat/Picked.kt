package vn.lordetro.chat.nat

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * MỘT TỆP đã gom: tên gốc, MIME, dữ liệu gốc và [thumb] (ảnh thu nhỏ
 * riêng cho màn xem trước, có thể null).
 */
class Picked(
    val name: String,
    val mime: String,
    val data: ByteArray,
    val thumb: Bitmap?
) {
    val isImage: Boolean get() = mime.startsWith("image/")

    // Kích thước tệp đã gom dạng KB/MB.
    fun sizeText(): String =
        if (data.size >= 1_048_576) "%.1f MB".format(data.size / 1_048_576.0)
        else "${maxOf(1, data.size / 1024)} KB"

    companion object {
        /**
         * Thumbnail: giải mã mẫu nhỏ (không nạp cả ảnh gốc), lỗi→null.
         */
        fun thumbOf(mime: String, data: ByteArray, max: Int = 200): Bitmap? {
            if (!mime.startsWith("image/")) return null
            // Any decode failure yields null; the preview then shows the icon.
            return runCatching {
                // A bounds-only pass reads the size without loading pixels.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(data, 0, data.size, opts)
                var s = 1
                // Power of two, doubled while both halved sides stay ≥ max. For 1600×1200 with max
                // 200, s=4 gives 400×300.
                while (opts.outWidth / (s * 2) >= max &&
                    opts.outHeight / (s * 2) >= max) s *= 2
                BitmapFactory.decodeByteArray(data, 0, data.size,
                    BitmapFactory.Options().apply { inSampleSize = s })
            }.getOrNull()
        }
    }
}
