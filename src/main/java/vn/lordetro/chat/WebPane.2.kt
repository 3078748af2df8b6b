package vn.lordetro.chat

/** User-agent Chrome desktop tuong ung phien ban WebView hien tai (engine Chromium),
 *  de theo kip phien ban khi WebView cap nhat. */
fun desktopUserAgent(cur: String): String {
    val major = Regex("Chrome/(\\d+)\\.").find(cur)?.groupValues?.get(1)?.toIntOrNull()
    // A missing or pre-100 major version falls back to 138, so "Chrome/99." yields Chrome/138.
    val v = (major ?: 0).let { if (it >= 100) it else 138 }   // fallback neu UA cu la lac thuong
    return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/$v.0.0.0 Safari/537.36"
}
