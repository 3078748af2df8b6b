package vn.lordetro.chat.nat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Bộ nạp ảnh: tải bytes, giải mã thu nhỏ (inSampleSize), LRU theo byte. */
object Img {
    /**
     * The 24 MiB budget is measured in decoded bitmap bytes, not entries.
     */
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(k: String, v: Bitmap) = v.byteCount
    }
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)

    /** Tải + giải mã trên worker thread, trả Bitmap đã thu nhỏ về callback (trên worker thread, trừ khi đã có trong cache). */
    fun load(repo: Repo, url: String, max: Int, cb: (Bitmap?) -> Unit) {
        // max is part of the key, so one URL at different sizes is cached separately.
        val key = url + "@" + max
        cache.get(key)?.let { cb(it); return }
        executor.execute {
            val b = repo.fetchBytes(url)
            // On fetch failure the callback gets null on the worker thread.
            if (b == null) { cb(null); return@execute }
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(b, 0, b.size, opts)
            var sample = 1
            // Sample doubles while both sides stay ≥ max after halving. Example: 4000×3000, max
            // 500 → sample 4, decoded 1000×750.
            while (opts.outWidth / (sample * 2) >= max && opts.outHeight / (sample * 2) >= max) sample *= 2
            val bmp = BitmapFactory.decodeByteArray(b, 0, b.size, BitmapFactory.Options().apply { inSampleSize = sample })
            // Failed decodes are not cached, so the next load retries.
            if (bmp != null) cache.put(key, bmp)
            cb(bmp)
        }
    }

    fun clear() { cache.evictAll() }
}
