package vn.lordetro.chat

/**
 * Một mục menu riêng lấy từ hvsc_push_menu_items.
 *
 * - [type] "web"   → mở [url] trong WebView app. [separateProfile] true → mở ở phiên riêng.
 * - [type] "embed" → mở [url] (một trang nội bộ) ngay trong WebView của app.
 *   [ua] là User-Agent dùng cho trang. [allowHosts] là các host khác được mở trong app.
 * - [type] "link"  → mở [url] ngoài app. [url] giữ nguyên placeholder {site}/{token}/{email}/{id}.
 *   [warn] (nếu có) hiện một xác nhận trước khi mở.
 */
data class MenuItem(
    val id: String,
    val type: String,        // "web" | "embed" | "link"
    val label: String,
    val icon: String,
    val url: String,         // web/embed: đường dẫn tương đối; link: URL (còn placeholder)
    val iconUrl: String,     // icon tự up (upload:<id>/<file>) hoặc URL ảnh ngoài; "" = dùng icon MDI
    val roles: List<String>, // danh sách vai trò được thấy
    val separateProfile: Boolean = false,
    val ua: String = "",                // embed: User-Agent
    val allowHosts: List<String> = emptyList(), // embed: host khác được mở ngay trong app
    val warn: String = "",   // link: thông báo cảnh báo (trống = mở thẳng)
)
