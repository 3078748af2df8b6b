/*
 * Menu builds the app's footer and "more" menus from a JSON config, and answers which web item or
 * internal host a URL host belongs to. cfg loads the config lazily from Prefs under a
 * per-workspace key, falls back to DEFAULT, and caches the result in the shared json field. items
 * turns a JSON array into filtered, capped MenuItem lists, and footer, more and webItems build on
 * it. refresh downloads a newer config on a background thread, saves it and replaces the cache.
 * Once json is set, cfg returns it for any ws, so reset must run before reading a different
 * workspace.
 */
package vn.lordetro.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cấu hình menu điều khiển từ web: app-home/menu.json (+menu-{ws}.json).
 * Sai/lỗi → dùng DEFAULT. Icon: tập ID cố định; ảnh ngoài tải lazy + cache RAM.
 */
object Menu {
    /** Icon vẽ có màu riêng. */
    val COLORED = setOf("zalo")

    /** Icon dựng sẵn theo id. */
    val ICONS: Map<String, Int> = mapOf(
        "home" to R.drawable.ic_home, "chat" to R.drawable.ic_chat,
        "call" to R.drawable.ic_call, "globe" to R.drawable.ic_globe,
        "flight" to R.drawable.ic_flight, "apps" to R.drawable.ic_apps,
        "link" to R.drawable.ic_link, "star" to R.drawable.ic_star,
        "cart" to R.drawable.ic_cart, "info" to R.drawable.ic_info,
        "mail" to R.drawable.ic_mail, "book" to R.drawable.ic_book,
        "more" to R.drawable.ic_more, "settings" to R.drawable.ic_settings,
        "share" to R.drawable.ic_share, "zalo" to R.drawable.ic_zalo,
    )

    /**
     * Cap applied by items after removing duplicate ids; footer then trims further to 5.
     */
    const val MAX = 8
    /**
     * In-memory icon cache keyed by full URL; nothing in this object removes entries.
     */
    private val bitmaps = ConcurrentHashMap<String, Bitmap>()

    const val ZALO_WARN = "Mỗi nick Zalo chỉ có 1 phiên Zalo Web. Nếu đăng nhập ở đây bằng nick đang kết nối với Acme Chat thì hai bên sẽ đá nhau và Acme Chat mất kết nối nick đó.\n\nNick đã kết nối: dùng Zalo ngay trong hộp thư Acme Chat. Chỉ dùng Zalo Web ở đây cho nick KHÁC, hoặc khi đã tạm ngắt kết nối."

    // Cấu hình mặc định khi chưa có bản lưu hoặc bản lưu lỗi.
    const val DEFAULT = """{"version":0,
 "footer":[{"id":"home","type":"home","label":"Trang chủ","icon":"home"},{"id":"chat","type":"chat","label":"Chat","icon":"chat"},
   {"id":"calls","type":"calls","label":"Cuộc gọi","icon":"call","roles":["staff"]},{"id":"more","type":"more","label":"Thêm","icon":"more"}],
 "more":[{"id":"hvsc","type":"web","label":"Acme","icon":"globe","url":"https://acme.example/"},{"id":"vdh","type":"web","label":"Study Trip","icon":"flight","url":"https://studytrip.example/"},{"id":"sothuchi","type":"web","label":"Sổ thu chi","icon":"book","url":"https://ledger.acmeweb.example/"},
   {"id":"apps","type":"web","label":"Apps Acme","icon":"apps","url":"https://apps.acme.example/"},{"id":"vietqr","type":"web","label":"VietQR","icon":"link","url":"https://vietqr.acme.example/"},
   {"id":"avatar","type":"web","label":"Khung avatar","icon":"star","url":"https://avatar.acme.example/"}],
 "internal_hosts":["acme.example","*.acme.example","studytrip.example","*.studytrip.example","ledger.acmeweb.example"]}"""

    /**
     * Volatile so that a config assigned by refresh's background thread is seen by readers on
     * other threads.
     */
    @Volatile
    private var json: JSONObject? = null

    /**
     * An empty workspace maps to "menu_default".
     */
    private fun key(ws: String) = "menu_" + ws.ifEmpty { "default" }

    private fun cfg(c: Context, ws: String): JSONObject {
        // Reads the volatile field once into a local so the null check and the return use the same
        // object.
        var j = json
        if (j == null) {
            j = safe("menu-cache") {
                // When safe yields null, for example because the saved text isn't valid JSON, the
                // fallback parses DEFAULT instead.
                JSONObject(Prefs.str(c, key(ws)) ?: DEFAULT)
            } ?: JSONObject(DEFAULT)
            // Cached without the ws, so later calls with another workspace still get this object.
            json = j
        }
        return j
    }

    fun reset() { json = null }

    /**
     * Drops disabled, wrong-role, unknown-type and non-https web entries, normalises the rest into
     * MenuItem, then dedupes and caps the list.
     */
    private fun items(a: JSONArray?, staff: Boolean, footer: Boolean): List<MenuItem> {
        if (a == null) return emptyList()
        val role = if (staff) "staff" else "guest"
        val out = (0 until a.length()).mapNotNull { i ->
            val o = a.optJSONObject(i) ?: return@mapNotNull null
            if (!o.optBoolean("enabled", true)) return@mapNotNull null
            val ra = o.optJSONArray("roles")
            val roles = if (ra != null) (0 until ra.length()).map { ra.optString(it) } else emptyList()
            // An empty or missing roles array shows the item to everyone; ["staff"] hides it from
            // guests.
            if (roles.isNotEmpty() && !roles.contains(role)) return@mapNotNull null
            val type = o.optString("type", "web")
            val url = o.optString("url")
            // Only these five types are kept; any other value drops the entry.
            if (type !in setOf("home", "chat", "calls", "more", "web")) return@mapNotNull null
            if (type == "web" && !url.startsWith("https://")) return@mapNotNull null
            // Outside the footer, only web entries are kept, so home, chat, calls and more can
            // appear only in the footer.
            if (!footer && type != "web") return@mapNotNull null
            val ah = o.optJSONArray("allow_hosts")
            val allowHosts = if (ah != null) (0 until ah.length()).map {
                ah.optString(it).lowercase()
            }.filter { it.matches(Regex("^(\\*\\.)?[a-z0-9.-]+$")) }.take(10) else emptyList()
            var warn = o.optString("warn")
            // "zalo": đăng nhập Zalo Web bằng nick đang kết nối sẽ đá phiên của app — cảnh báo trước khi mở.
            if (warn == "zalo")
                warn = ZALO_WARN
            // A blank id becomes "m" plus the array index (e.g. "m3"). Labels are cut to 24
            // characters, and icon_url is cleared unless it is https.
            MenuItem(
                o.optString("id").ifBlank { "m$i" }.take(32),
                type,
                o.optString("label").ifBlank { "Mục" }.take(24),
                o.optString("icon", "link"),
                url,
                o.optString("icon_url").run { if (startsWith("https://")) this else "" },
                roles,
                o.optBoolean("separate_profile"),
                o.optString("ua"),
                allowHosts,
                warn.take(600))
        }
        // distinctBy keeps the first entry for each id, so later duplicates are lost before the
        // MAX cut.
        return out.distinctBy { it.id }.take(MAX)
    }

    /** Tối đa 5 mục dưới (bắt buộc có home + chat, nếu không dùng mặc định). */
    fun footer(c: Context, ws: String, staff: Boolean): List<MenuItem> {
        // If the trimmed list lacks a chat or a home item (e.g. only home and more), the whole
        // default footer is used instead.
        val f = items(cfg(c, ws).optJSONArray("footer"), staff, true).take(5)
        return if (f.any { it.type == "chat" } && f.any { it.type == "home" }) f
        else items(JSONObject(DEFAULT).optJSONArray("footer"), staff, true)
    }
    /**
     * Uses footer=false, so this list holds only web items.
     */
    fun more(c: Context, ws: String, staff: Boolean) =
        items(cfg(c, ws).optJSONArray("more"), staff, false)
    /** Tất cả mục web (footer + more). */
    fun webItems(c: Context, ws: String, staff: Boolean) =
        footer(c, ws, staff).filter { it.type == "web" } + more(c, ws, staff)

    /** Host thuộc "internal_hosts" (mỗi phần tử là host chính xác hoặc *.domain). */
    fun internal(c: Context, ws: String, h: String?): Boolean {
        // A null host is never internal.
        if (h == null) return false
        // DEFAULT's list is used only when the key is absent; an empty array matches nothing.
        val arr = cfg(c, ws).optJSONArray("internal_hosts")
            ?: JSONObject(DEFAULT).getJSONArray("internal_hosts")
        for (i in 0 until arr.length()) {
            val p = arr.optString(i).lowercase()
            // Patterns are lowercased here but h is not. "*.acme.example" matches "acme.example"
            // and "x.acme.example".
            if (hostMatch(p, h)) return true
        }
        return false
    }

    /** host khớp pattern allow_hosts (exact hoặc *.domain). */
    fun hostMatch(p: String, h: String): Boolean =
        if (p.startsWith("*.")) (h.endsWith(p.substring(1)) || h == p.substring(2)) else h == p

    /** Mục web khớp host: ưu tiên trùng chính xác host của url mục, rồi host con có url dài nhất. */
    fun itemForHost(c: Context, ws: String, staff: Boolean, h: String?): MenuItem? {
        // Returns null for a null host.
        h ?: return null
        val web = webItems(c, ws, staff)
        // A url that URI can't parse has no host and matches nothing.
        fun host(u: String) = runCatching { URI(u).host }.getOrNull()
        // An exact match with an item's URL host wins over any subdomain match.
        web.firstOrNull { host(it.url) == h }?.let { return it }
        // Otherwise h must be a subdomain of the item's host, e.g. "m.acme.example" under
        // "acme.example". The longest URL decides among several matches.
        return web.filter { h.endsWith("." + (host(it.url) ?: "")) }.maxByOrNull { it.url.length }
    }

    /** Tải cấu hình ở luồng nền → cb(có_thay_đổi). */
    fun refresh(c: Context, ws: String, cb: (Boolean) -> Unit) {
        // cb runs on this background thread, not the caller's.
        Thread {
            val v = Flags.homeV(c)
            var fetched: JSONObject? = null
            // Tries the workspace-specific file first, then the shared menu.json.
            for (name in listOfNotNull(if (ws.isNotEmpty()) "menu-$ws.json" else null, "menu.json")) {
                fetched = safe("menu-fetch") {
                    // t changes every minute, so the request URL differs at most once a minute.
                    val cn = (URL("https://chat.acmeweb.example/app-home/$name?v=$v&t=${System.currentTimeMillis() / 60000}")
                        .openConnection() as HttpURLConnection).apply { connectTimeout = 6000; readTimeout = 8000 }
                    try {
                        // A non-200 response yields null, so the loop moves on to the next file
                        // name.
                        if (cn.responseCode == 200)
                            JSONObject(cn.inputStream.bufferedReader().use { it.readText() })
                        else null
                    } finally { cn.disconnect() }
                }
                if (fetched != null) break
            }
            val obj = fetched ?: run { cb(false); return@Thread }
            // A fetched object without a footer key is ignored, and the saved config stays as it
            // was.
            if (!obj.has("footer")) { cb(false); return@Thread }
            val old = Prefs.str(c, key(ws))
            // Saves the config and swaps the cache in one step, so the next cfg call sees the new
            // menu without a reset.
            Prefs.setStr(c, key(ws), obj.toString()); json = obj
            // True when the saved text differs from the new one, including when nothing was saved
            // before.
            cb(old != obj.toString())
        }.start()
    }

    /** Tải ảnh icon ngoài (cache RAM); khi phải tải, cb chạy trên luồng nền. */
    fun bitmap(url: String, cb: (Bitmap) -> Unit) {
        // On a cache hit cb runs at once on the caller's thread.
        bitmaps[url]?.let { cb(it); return }
        Thread {
            safe("icon") {
                val cn = (URL(url).openConnection() as HttpURLConnection)
                    .apply { connectTimeout = 6000; readTimeout = 8000 }
                try {
                    val bmp = BitmapFactory.decodeStream(cn.inputStream)
                    // If decoding yields null, cb is never called and nothing is cached.
                    if (bmp != null) { bitmaps[url] = bmp; cb(bmp) }
                } finally { cn.disconnect() }
            }
        }.start()
    }
}
