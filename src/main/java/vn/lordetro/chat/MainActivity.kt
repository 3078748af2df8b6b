/*
 * Builds a column with an update banner, a content frame and a bottom tab bar, and keeps one view
 * per tab in the frame, showing only the selected one. cur names the selected tab. select swaps
 * visibility, hides the native pane outside Chat and Calls, and refreshes tab colours, visibleChat
 * and the system back callback. The Chat frame stacks the chat WebPane and an optional NativePane,
 * and webOverNative decides which one shows. route handles links from every pane; onPageFinished
 * on the chat pane tracks staff sign-in and quick login; handleIntent consumes links and shares
 * once per intent.
 */
package vn.lordetro.chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject
import vn.lordetro.chat.nat.NativeCfg
import vn.lordetro.chat.nat.NativePane
import vn.lordetro.chat.nat.Repo
import vn.lordetro.chat.nat.Rs
import vn.lordetro.chat.nat.Ui
import vn.lordetro.chat.nat.CallDialHelper

/**
 * Màn chính: thanh tab dưới theo Menu.footer (Trang chủ, Chat, Cuộc gọi, Thêm, trang web), mỗi tab
 * một WebPane; tab Chat hiện NativePane khi màn native được bật. Điều hướng link, đăng nhập nhân
 * viên, chia sẻ tệp vào hội thoại, cập nhật, quyền camera/mic cho cuộc gọi web.
 */
class MainActivity : Activity(), NativePane.Callbacks {

    companion object {
        /** "staff" khi nhân viên đang xem tab Chat, "guest" khi trang chat khách đang hiện, còn lại null. */
        @Volatile @JvmStatic var visibleChat: String? = null
        /**
         * Request code for the web file chooser. fileCb and camUri hold its state, and
         * onActivityResult answers it.
         */
        const val REQ_FILE = 11
        private const val REQ_PICK = 12
        private const val REQ_PICKS = 13
        private const val REQ_PERM = 16
        private const val REQ_NOTIF = 17
        /**
         * URL-safe Base64 without padding or line breaks. 32 random bytes encode to 43 characters.
         */
        private const val B64 = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

        /** (pid hoặc null, cid) của hội thoại trong URL web app: "…#/chat/<cid>?p=<pid>". */
        fun convOf(url: String?): Pair<String?, String>? {
            // No fragment gives an empty string, which the regex then rejects.
            val frag = url?.substringAfter('#', "") ?: return null
            // Examples: #/chat/abc?x=1&p=9 gives ("9", "abc"); #/chat/abc gives (null, "abc");
            // #/chat/abc/x gives null.
            val m = Regex("^/chat/([^/?#]+)(?:\\?(.*))?$").find(frag) ?: return null
            // An empty p= value becomes null, the same as no p at all.
            val pid = m.groupValues[2].split('&').firstOrNull { it.startsWith("p=") }?.substring(2)?.ifEmpty { null }
            return pid to m.groupValues[1]
        }

        /** Link app (…/app/…, …/app-home/…) trên máy chủ nào cũng được đưa về ORIGIN; link khác → null. */
        fun ownUrl(u: Uri): String? {
            // Only https links are treated as the app's own; http returns null.
            if (u.scheme?.lowercase() != "https") return null
            val path = u.encodedPath ?: return null
            if (!(path == "/app" || path.startsWith("/app/") || path.startsWith("/app-home/"))) return null
            return ORIGIN + path + (u.encodedQuery?.let { "?$it" } ?: "") + (u.encodedFragment?.let { "#$it" } ?: "")
        }
    }

    /** Khung web của tab Chat (web app nhân viên / trang chat khách); web phone cũng chạy ở đây. */
    lateinit var chat: WebPane
        private set
    /** Dải báo bản cập nhật ở đầu màn. */
    lateinit var updBar: TextView
        private set
    /** Callback của hộp chọn tệp web đang chờ (request 11) và ảnh chụp camera đích. */
    var fileCb: ValueCallback<Array<Uri>>? = null
    var camUri: Uri? = null
    /** Website đang dùng (Prefs "ws"). */
    val ws: String get() = Prefs.str(this, "ws") ?: ""

    /**
     * bmp records that a remote bitmap replaced the icon, so paintTabs stops tinting it.
     */
    private class Tab(val item: MenuItem, val icon: ImageView, val label: TextView, var bmp: Boolean = false)

    private val ui by lazy { Ui(this) }
    private val main = Handler(Looper.getMainLooper())
    private val repo by lazy { Repo(this) }
    private lateinit var outer: FrameLayout
    private lateinit var content: FrameLayout
    private lateinit var footer: LinearLayout
    private lateinit var home: WebPane
    private lateinit var chatBox: FrameLayout
    private lateinit var moreBox: FrameLayout
    private lateinit var moreList: LinearLayout
    /**
     * Null when native chat is off, disabled by safe mode, or failed to build.
     */
    private var native: NativePane? = null
    /** Web chat đang che native (mở bản web từ native, gọi điện, link cuộc gọi). */
    private var webOverNative = false
    /**
     * Set after a native failure; reevalNative keeps native off until Prefs native_fail reads 0
     * again.
     */
    private var fellBack = false
    private var viewer: WebPane? = null
    /**
     * Menu pane currently shown inside the More tab; null means the list is shown.
     */
    private var moreOpen: WebPane? = null
    /**
     * Web panes of menu items by item id, each created once in paneFor. itemOf maps a pane back to
     * its item for route.
     */
    private val panes = LinkedHashMap<String, WebPane>()
    private val itemOf = HashMap<WebPane, MenuItem>()
    private var tabs: List<MenuItem> = emptyList()
    private val tabViews = LinkedHashMap<String, Tab>()
    private var badge: TextView? = null
    /**
     * Key of the selected tab: home, chat, calls, more, or a web item's id.
     */
    private var cur = "home"
    private var resumed = false
    /**
     * Allows one automatic quick-login unlock per activity instance; a logout intent resets it.
     */
    private var bioTried = false
    /**
     * Only one web permission request waits for Android permissions; a newer one denies the older.
     */
    private var pendingPerm: PermissionRequest? = null
    private var pickCb: ((Uri?) -> Unit)? = null
    private var picksCb: ((List<Uri>) -> Unit)? = null
    /**
     * Files shared in before a conversation was open. onChatNav offers them once the chat pane
     * opens a conversation.
     */
    private var pendingFiles: List<Uri>? = null
    private var netCb: ConnectivityManager.NetworkCallback? = null
    private var zoom = 100
    /**
     * Tracks whether backCb is registered, so updateBack only registers or unregisters when this
     * changes.
     */
    private var backOn = false
    /**
     * Built lazily and only on API 33+, held as Any; updateBack casts it after its own version
     * check.
     */
    private val backCb: Any? by lazy { if (Build.VERSION.SDK_INT >= 33) OnBackInvokedCallback { goBack(); updateBack() } else null }

    private fun px(v: Int) = ui.px(v)
    private fun toast(s: String, long: Boolean = false) =
        Toast.makeText(this, s, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        updBar = TextView(this).apply {
            textSize = 14f; setTextColor(Color.WHITE); setBackgroundColor(getColor(R.color.hv_red))
            setPadding(px(16), px(10), px(16), px(10)); visibility = View.GONE
            setOnClickListener { startUpdate() }
        }
        root.addView(updBar, LinearLayout.LayoutParams(-1, -2))
        content = FrameLayout(this)
        root.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(ui.divider(), LinearLayout.LayoutParams(-1, px(1)))
        footer = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setBackgroundColor(ui.card) }
        root.addView(footer, LinearLayout.LayoutParams(-1, px(56)))
        outer = FrameLayout(this).apply {
            setBackgroundColor(getColor(R.color.hv_ivory)); fitsSystemWindows = true
            addView(root, FrameLayout.LayoutParams(-1, -1))
        }
        setContentView(outer)

        // Zoom comes from the settings screen; onResume rereads it and applies any change to every
        // pane.
        zoom = Prefs.int(this, SetupActivity.ZOOM, 100)
        // Loaded before the panes because homeUrl reads the home item from tabs.
        tabs = Menu.footer(this, ws, staff())
        home = WebPane(this, "home", homeUrl(), false).also { it.zoom(zoom) }
        chat = WebPane(this, "chat", APP_URL, false).also { it.zoom(zoom) }
        // A title like "(5) …" sets the unread count to 5, and a title without that prefix resets
        // it to 0. Ignored for guests and while native chat exists, since native reports through
        // onUnread.
        chat.onTitle = { t -> if (staff() && native == null) setUnread(Regex("^\\((\\d+)\\)").find(t)?.groupValues?.get(1)?.toIntOrNull() ?: 0) }
        chat.onNav = { onChatNav(it) }
        chatBox = FrameLayout(this).apply { addView(chat, FrameLayout.LayoutParams(-1, -1)) }
        moreList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        moreBox = FrameLayout(this).apply {
            addView(ScrollView(this@MainActivity).apply { addView(moreList) }, FrameLayout.LayoutParams(-1, -1))
        }
        // The three fixed containers go in first; web item panes are added to content later by
        // select.
        for (v in listOf(home, chatBox, moreBox)) content.addView(v, FrameLayout.LayoutParams(-1, -1))
        chat.start()                      // đăng nhập/nhận diện nhân viên và web phone cần trang chat
        buildFooter()
        reevalNative()
        // Staff, or anyone arriving through a VIEW intent, starts on Chat; everyone else starts on
        // the home tab.
        select(if (staff() || intent?.action == Intent.ACTION_VIEW) "chat" else homeKey())
        startUp()
        // Runs last, so the panes and tabs the intent may open already exist.
        handleIntent(intent)
    }

    /** Các việc nền lúc mở app. */
    private fun startUp() {
        CrashLog.sendPending(this)
        // A flag change can switch native chat on or off or bring a new message, so both run again
        // on the UI thread.
        Flags.refresh(this) { ch -> if (ch) runOnUiThread { flagMessage(); reevalNative() } }
        flagMessage()
        // The footer is rebuilt only when the menu actually changed.
        Menu.refresh(this, ws) { ch -> if (ch) runOnUiThread { buildFooter() } }
        NativeCfg.refresh(this) { ch -> NativeCfg.ensureMe(this, MainActivityOnCreateCallback(ch, this)) }
        Registrar.sync(this)
        KeepAliveService.start(this)
        Profiles.purgePending(this)
        safe("upd-schedule") { Updater.schedule(this) }
        // Lần cài trước lỗi (InstallReceiver lưu upd_err): báo một lần trên banner, chạm là cài lại.
        val updErr = Prefs.str(this, "upd_err")?.also { Prefs.setStr(this, "upd_err", null) }
        // A newer version only shows the banner when there was no install error, so the later
        // result of this check cannot overwrite the retry message.
        val check = CheckUpdateTask(this) { v, _, _ ->
            if (v != null && updErr == null) runOnUiThread { showUpd("Có bản mới $v — chạm để tải và cài.") }
        }
        Thread { check() }.start()
        if (NativeCfg.needsUpdate(this)) showUpd(NativeCfg.updateMessage(this))
        // Shown last, so the install error wins over the native update message above.
        updErr?.let { showUpd("Cài bản cập nhật lỗi: $it — chạm để thử lại.") }
        setupPrompt()
        watchNetwork()
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        setIntent(i)
        handleIntent(i)
    }

    /**
     * Presence.started counts started activities; onStop clamps it so it never goes below 0.
     */
    override fun onStart() { super.onStart(); Presence.started++ }
    override fun onStop() { Presence.started = (Presence.started - 1).coerceAtLeast(0); super.onStop() }

    override fun onResume() {
        super.onResume()
        resumed = true
        val z = Prefs.int(this, SetupActivity.ZOOM, 100)
        if (z != zoom) { zoom = z; allPanes().forEach { it.zoom(z) } }
        // Picks up native config, safe-mode or failure changes made while the activity was away.
        reevalNative()
        markVisible()
    }

    override fun onPause() {
        resumed = false; visibleChat = null
        native?.hide()                        // dừng vòng /changes khi app không hiện
        super.onPause()
    }

    override fun onDestroy() {
        // Unregistered inside safe so a failure does not stop the rest of the teardown.
        netCb?.let { cb -> safe("net-off") { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) } }
        native?.hide()
        pendingPerm?.deny(); pendingPerm = null
        visibleChat = null
        // Destroys every WebView, including menu panes and an open viewer.
        allPanes().forEach { safe("web-destroy") { it.web.destroy() } }
        super.onDestroy()
    }

    // ───────────────────────── Tabs ─────────────────────────

    fun staff() = Prefs.staff(this)

    /**
     * Web items are keyed by id and others by type, so several web tabs stay apart while chat,
     * calls and more have one key each.
     */
    private fun key(it: MenuItem) = if (it.type == "web") it.id else it.type
    private fun homeKey() = tabs.firstOrNull { it.type == "home" }?.let { key(it) } ?: "home"
    /**
     * Only an https home URL from the menu is used; otherwise the bundled home page with
     * Flags.homeV as its v parameter.
     */
    private fun homeUrl() = tabs.firstOrNull { it.type == "home" }?.url?.takeIf { it.startsWith("https://") }
        ?: "$ORIGIN/app-home/?v=${Flags.homeV(this)}"

    /** Dựng lại thanh tab dưới (Menu.footer theo website và vai trò). */
    private fun buildFooter() {
        tabs = Menu.footer(this, ws, staff())
        // badge is cleared here and recreated by tabView only if the new footer has a chat tab.
        footer.removeAllViews(); tabViews.clear(); badge = null
        for (it in tabs) footer.addView(tabView(it), LinearLayout.LayoutParams(0, -1, 1f))
        // Trang web không còn ở footer thì bỏ khung của nó.
        for ((id, p) in panes.entries.toList()) if (p.parent === content && tabs.none { it.type == "web" && it.id == id }) dropPane(id)
        // Repaints the stored unread count on the new badge.
        paintBadge(Badge.get(this))
        // If the selected tab is gone from the new footer, the home tab is selected instead.
        if (tabViews.containsKey(cur)) paintTabs() else select(homeKey())
    }

    private fun tabView(it: MenuItem): View {
        val icon = ImageView(this)
        val label = TextView(this).apply { text = it.label; textSize = 11f; gravity = Gravity.CENTER; maxLines = 1 }
        val t = Tab(it, icon, label)
        // Icons missing from Menu.ICONS fall back to the link icon until any remote bitmap
        // arrives.
        icon.setImageResource(Menu.ICONS[it.icon] ?: R.drawable.ic_link)
        if (it.iconUrl.isNotEmpty()) Menu.bitmap(it.iconUrl) { bmp -> runOnUiThread {
            t.bmp = true; icon.imageTintList = null; icon.setImageBitmap(bmp)
        } }
        tabViews[key(it)] = t
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            addView(icon, LinearLayout.LayoutParams(px(24), px(24)))
            addView(label, LinearLayout.LayoutParams(-2, -2))
        }
        return FrameLayout(this).apply {
            background = getDrawable(R.drawable.tab_ripple); contentDescription = it.label
            setOnClickListener { _ -> onTab(it) }
            addView(col, FrameLayout.LayoutParams(-1, -1))
            // Only the chat tab gets the unread badge, placed near the top centre of the tab.
            if (it.type == "chat") badge = ui.badge(0).also { bd ->
                addView(bd, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                    .apply { leftMargin = px(22); topMargin = px(3) })
            }
        }
    }

    private fun paintTabs() {
        for ((k, t) in tabViews) {
            val c = if (k == cur) ui.red else ui.muted
            t.label.setTextColor(c)
            // Bitmap icons and icons listed in Menu.COLORED keep their own colours.
            if (!t.bmp && t.item.icon !in Menu.COLORED) t.icon.imageTintList = ColorStateList.valueOf(c)
        }
    }

    private fun onTab(it: MenuItem) {
        if (it.type == "chat") webOverNative = false      // chạm tab Chat: về màn native nếu có
        // Web tabs confirm any warning first. Tapping More again while a pane is open there closes
        // that pane instead of reselecting.
        if (it.type == "web") confirmWarn(it) { paneFor(it); select(it.id) }
        else if (it.type == "more" && cur == "more" && moreOpen != null) closeMorePane()
        else select(key(it))
    }

    /** Hiện tab [k]; trình xem (viewer) đang mở thì đóng. */
    private fun select(k: String) {
        // Any open viewer is closed first, so the selected tab is what shows.
        viewer?.let { closeViewer() }
        // prev lets showChat know the user came from Calls.
        val prev = cur; cur = k
        // A web tab's pane may still sit in moreBox after being opened from More; it is moved into
        // content here.
        val box: View? = when (k) {
            "home" -> home; "chat", "calls" -> chatBox; "more" -> moreBox
            else -> panes[k]?.also { if (it.parent !== content) { (it.parent as? FrameLayout)?.removeView(it); content.addView(it, FrameLayout.LayoutParams(-1, -1)) } }
        }
        // Only the chosen container stays visible; the viewer lives in outer, not content, and is
        // already closed.
        for (i in 0 until content.childCount) content.getChildAt(i).let { it.visibility = if (it === box) View.VISIBLE else View.GONE }
        footer.visibility = View.VISIBLE
        // Hiding native outside Chat and Calls stops its work while another tab shows.
        if (k != "chat" && k != "calls") native?.hide()
        when (k) {
            "home" -> home.start()
            "chat" -> showChat(prev == "calls")
            "calls" -> showCalls(true)
            "more" -> buildMoreList()
            else -> panes[k]?.start()
        }
        // Tab colours, visibleChat and the back callback all depend on cur, so they refresh after
        // every switch.
        paintTabs(); markVisible(); updateBack()
    }

    private fun nativeShown() = native?.visibility == View.VISIBLE

    /**
     * fromCalls switches the native pane back to its inbox section.
     */
    private fun showChat(fromCalls: Boolean) {
        val n = native
        if (n != null && !webOverNative) {
            chat.visibility = View.GONE; n.show()
            if (fromCalls) n.switchTo("inbox")
        } else { n?.hide(); chat.visibility = View.VISIBLE; chat.start() }
    }

    /** Tab Cuộc gọi dùng chung khung Chat: mục Cuộc gọi của native, không thì trang #/calls của web app. */
    private fun showCalls(load: Boolean) {
        val n = native
        // Native Calls needs native present, not covered by web, and NativeCfg.callsActive;
        // otherwise the web app's #/calls route shows, loaded only when load is true.
        if (n != null && !webOverNative && NativeCfg.callsActive(this)) {
            chat.visibility = View.GONE; n.show(); n.switchTo("calls")
        } else { n?.hide(); chat.visibility = View.VISIBLE; if (load) chat.load("$APP_URL#/calls") }
    }

    private fun buildMoreList() {
        // Rebuilt on every visit, so menu changes show up without a restart.
        moreList.removeAllViews()
        moreList.addView(ui.text("Thêm", 22f, ui.ink, true).apply { setPadding(px(20), px(20), px(20), px(8)) })
        for (it in Menu.more(this, ws, staff())) moreList.addView(row(it.label, Menu.ICONS[it.icon] ?: R.drawable.ic_link, it.iconUrl) {
            // Opens the item's pane inside More, after any warning is confirmed.
            confirmWarn(it) { showMorePane(paneFor(it).also { p -> p.start() }) }
        })
        moreList.addView(row("Cài đặt", R.drawable.ic_settings, "") { startActivity(Intent(this, SetupActivity::class.java)) })
        moreList.addView(row("Cập nhật ứng dụng", R.drawable.ic_refresh, "") { startActivity(Intent(this, UpdateActivity::class.java)) })
    }

    private fun row(label: String, icon: Int, iconUrl: String, click: () -> Unit): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(px(20), px(14), px(20), px(14)); background = getDrawable(R.drawable.tab_ripple)
        val iv = ImageView(this@MainActivity).apply { setImageResource(icon); imageTintList = ColorStateList.valueOf(ui.ink) }
        if (iconUrl.isNotEmpty()) Menu.bitmap(iconUrl) { bmp -> runOnUiThread { iv.imageTintList = null; iv.setImageBitmap(bmp) } }
        addView(iv, LinearLayout.LayoutParams(px(24), px(24)))
        addView(ui.text(label, 16f).apply { setPadding(px(16), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
        setOnClickListener { click() }
    }

    /** Khung web của một mục menu; tạo một lần theo mục (phiên riêng, UA máy tính). */
    private fun paneFor(it: MenuItem): WebPane = panes[it.id] ?: run {
        // Footer panes get no close button; panes opened from More do.
        val inFooter = tabs.any { t -> t.type == "web" && t.id == it.id }
        // Profiles.uid first, then a non-blank me_id, else null.
        val uid = Profiles.uid(this) ?: Prefs.str(this, "me_id")?.ifBlank { null }
        // A separate profile is named per item and user, or is the shared SITES profile when
        // nameFor gives null. A null profile means the common session.
        val prof = if (it.separateProfile) Profiles.nameFor(it.id, uid) ?: Profiles.SITES else null
        WebPane(this, it.id, it.url, true, closable = !inFooter, profile = prof, desktopUa = it.ua == "desktop").also { p ->
            p.profileError?.let { e -> toast("Không mở được phiên riêng ($e) — dùng phiên chung.") }
            p.setTitleText(it.label); p.zoom(zoom)
            // Switching away from a menu pane returns to the More list and closes that pane.
            p.onSwitch = { select("more"); closeMorePane() }
            // Closing a pane shown in More goes back to the list; closing a footer pane goes to
            // the home tab.
            p.onClose = { if (moreOpen === p) closeMorePane() else select(homeKey()) }
            panes[it.id] = p; itemOf[p] = it
        }
    }

    /**
     * Removes the pane from both maps and the view tree and destroys its WebView; a later paneFor
     * builds a new one.
     */
    private fun dropPane(id: String) {
        val p = panes.remove(id) ?: return
        itemOf.remove(p); if (moreOpen === p) moreOpen = null
        (p.parent as? FrameLayout)?.removeView(p)
        safe("web-destroy") { p.web.destroy() }
    }

    private fun showMorePane(p: WebPane) {
        // Only one menu pane stays attached in More; the previous one is detached but kept in
        // panes.
        moreOpen?.let { if (it !== p) moreBox.removeView(it) }
        if (p.parent !== moreBox) { (p.parent as? FrameLayout)?.removeView(p); moreBox.addView(p, FrameLayout.LayoutParams(-1, -1)) }
        p.visibility = View.VISIBLE; moreOpen = p
        // Showing More through select also repaints the tabs; when More is already selected, only
        // the back state needs updating.
        if (cur != "more") select("more") else updateBack()
    }

    private fun closeMorePane() {
        moreOpen?.let { moreBox.removeView(it) }; moreOpen = null
        footer.visibility = View.VISIBLE; updateBack()
    }

    /** Mục có cảnh báo (warn, ví dụ Zalo) được xác nhận trước lần mở đầu tiên. */
    private fun confirmWarn(it: MenuItem, go: () -> Unit) {
        // The warning only shows before the pane exists; once created, the item opens directly,
        // including from openInTab.
        if (it.warn.isEmpty() || panes.containsKey(it.id)) { go(); return }
        AlertDialog.Builder(this).setTitle(it.label).setMessage(it.warn)
            .setNegativeButton("Huỷ", null).setPositiveButton("Vẫn mở") { _, _ -> go() }.show()
    }

    /** Mở [url] trong khung của mục [item]: tab dưới nếu mục ở footer, không thì trong "Thêm". */
    fun openInTab(item: MenuItem, url: String) {
        confirmWarn(item) {
            val p = paneFor(item)
            p.load(url)
            // Footer items open as their tab; other items open inside More.
            if (tabs.any { it.type == "web" && it.id == item.id }) select(item.id) else showMorePane(p)
        }
    }

    /** Trình xem tạm (có nút đóng) phủ cả màn. */
    fun openViewer(url: String) {
        // Only one viewer exists at a time; a new one replaces the old.
        viewer?.let { closeViewer() }
        val v = WebPane(this, "viewer", url, true, closable = true)
        v.zoom(zoom); v.onClose = { closeViewer() }; v.onSwitch = { closeViewer() }
        // Added to outer, above content and footer, so it covers the whole screen.
        outer.addView(v, FrameLayout.LayoutParams(-1, -1))
        viewer = v; v.start()
        markVisible(); updateBack()
    }

    private fun closeViewer() {
        val v = viewer ?: return
        viewer = null; outer.removeView(v)
        safe("web-destroy") { v.web.destroy() }
        markVisible(); updateBack()
    }

    /**
     * Used for zoom, offline state, reloads and destroy; includes the viewer when one is open.
     */
    private fun allPanes() = listOf(home, chat) + panes.values + listOfNotNull(viewer)

    /**
     * Null while native chat shows, so scroll hiding and web back history do not act on the hidden
     * chat WebView.
     */
    private fun curPane(): WebPane? = viewer ?: when (cur) {
        "home" -> home; "chat", "calls" -> if (nativeShown()) null else chat
        "more" -> moreOpen; else -> panes[cur]
    }

    /** Cuộn xuống thì ẩn thanh tab, cuộn lên thì hiện lại. */
    fun onScrollDir(pane: WebPane, down: Boolean) {
        // Only the pane on screen moves the footer; background panes are ignored.
        if (pane === curPane()) footer.visibility = if (down) View.GONE else View.VISIBLE
    }

    private fun markVisible() {
        // For example, resumed on the Chat tab as a guest on /app-home/chat.html gives guest.
        // Staff always takes precedence over the page check.
        visibleChat = when {
            !resumed || viewer != null || (cur != "chat" && cur != "calls") -> null
            staff() -> "staff"
            chat.web.url?.let { Uri.parse(it).path }?.endsWith("/app-home/chat.html") == true -> "guest"
            else -> null
        }
    }

    private fun setUnread(n: Int) { Badge.set(this, n); paintBadge(n) }

    private fun paintBadge(n: Int) {
        // Counts above 99 show 99+. The badge is hidden at 0 and for guests.
        badge?.let { it.text = if (n > 99) "99+" else "$n"; it.visibility = if (n > 0 && staff()) View.VISIBLE else View.GONE }
    }

    // ───────────────────────── Back ─────────────────────────

    private fun canBack() = viewer != null || (nativeShown() && native!!.canBack()) ||
        curPane()?.web?.canGoBack() == true || (webOverNative && native != null && cur == "chat") ||
        (cur == "more" && moreOpen != null) || cur != homeKey()

    /** Quay lại: trình xem → native → lịch sử khung web → native bị che → tab Trang chủ. */
    private fun goBack(): Boolean {
        // A viewer always consumes back: it goes back in its history, or closes when there is
        // none.
        viewer?.let { if (it.web.canGoBack()) it.web.goBack() else closeViewer(); return true }
        val n = native
        // The native pane's own screens come next.
        if (n != null && nativeShown() && n.onBack()) return true
        curPane()?.let { if (it.web.canGoBack()) { it.web.goBack(); return true } }
        // Leaves the web chat shown over native and returns to the native screen.
        if (webOverNative && n != null && cur == "chat") { webOverNative = false; select("chat"); return true }
        if (cur == "more" && moreOpen != null) { closeMorePane(); return true }
        // The home tab is the last step; on home, false lets the activity's default back run.
        if (cur != homeKey()) { select(homeKey()); return true }
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (!goBack()) super.onBackPressed() }

    /** Báo cho hệ thống (Android 13+) khi app còn chỗ để quay lại. */
    fun updateBack() {
        // Below API 33, onBackPressed handles back through goBack.
        if (Build.VERSION.SDK_INT < 33) return
        val want = canBack()
        if (want == backOn) return
        backOn = want
        // Non-null here, since backCb is only built on API 33+.
        val cb = backCb as OnBackInvokedCallback
        if (want) onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb)
        else onBackInvokedDispatcher.unregisterOnBackInvokedCallback(cb)
    }

    // ───────────────────────── Links ─────────────────────────

    /**
     * Điều hướng của mọi khung web. true = đã xử lý (WebView không tự tải). Host của app và
     * Menu.internal tải tại chỗ; host của một mục menu mở tab đó; http(s) khác → trình duyệt;
     * scheme khác → Android.
     */
    fun route(pane: WebPane, uri: Uri, mainFrame: Boolean): Boolean {
        // Without a scheme, the WebView handles the URL itself.
        val scheme = uri.scheme?.lowercase() ?: return false
        val host = uri.host?.lowercase()
        if (scheme == "http" || scheme == "https") {
            // A TD_HOST link with a ma or code parameter is exchanged through tongdai instead of
            // being loaded.
            if (host == TD_HOST && tdCode(uri) != null) { tongdai(pane, uri); return true }
            // A main-frame TD_HOST page without cc is reloaded with a fresh challenge. The new URL
            // has cc, so this does not loop.
            if (host == TD_HOST && mainFrame && uri.getQueryParameter("cc") == null) { pane.load(tdLogin(uri)); return true }
            // Subframe loads and URLs without a host stay in the WebView.
            if (!mainFrame || host == null) return false
            if (host == HOST || Menu.internal(this, ws, host)) return false
            val own = itemOf[pane]
            // A pane may load extra hosts listed for its own menu item.
            if (own != null && own.allowHosts.any { Menu.hostMatch(it, host) }) return false
            val item = Menu.itemForHost(this, ws, staff(), host)
            if (item != null) {
                // A link to the pane's own item loads in place instead of reopening the tab.
                if (item.id == own?.id) return false
                openInTab(item, uri.toString()); return true
            }
            // Any other web link goes to an outside app such as a browser.
            external(Intent(Intent.ACTION_VIEW, uri)); return true
        }
        // These schemes are left to the WebView.
        if (scheme in setOf("about", "data", "blob", "javascript", "file", "content")) return false
        // An intent: URI that cannot be parsed is still consumed, so the WebView does not try to
        // load it.
        external(if (scheme == "intent") intentOf(uri) ?: return true else Intent(Intent.ACTION_VIEW, uri))
        return true
    }

    private fun intentOf(uri: Uri): Intent? = safe("intent-uri") {
        Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
            // BROWSABLE is added and component and selector are cleared, so the intent resolves
            // like a plain link instead of a named component.
            addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null
        }
    }

    private fun external(i: Intent) {
        // NEW_TASK is added because the intent may open another app's activity.
        try { startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (_: ActivityNotFoundException) {
            // When no app matches, an https browser_fallback_url extra is tried before giving up
            // with a toast.
            i.getStringExtra("browser_fallback_url")?.takeIf { it.startsWith("https://") }
                ?.let { external(Intent(Intent.ACTION_VIEW, Uri.parse(it))); return }
            toast("Không có ứng dụng mở được liên kết này.")
        } catch (_: Exception) { toast("Không mở được liên kết.") }
    }

    /** Mã tổng đài trong link quay về từ trang đăng nhập tổng đài. */
    private fun tdCode(u: Uri) = (u.getQueryParameter("ma") ?: u.getQueryParameter("code"))?.ifBlank { null }

    /** Trang đăng nhập tổng đài: kèm challenge (sha256 của verifier mới, giữ ở Prefs "td_verifier"). */
    private fun tdLogin(u: Uri): String {
        // 32 random bytes make a 43-character verifier. cc is the Base64 of its SHA-256, so the
        // verifier itself never appears in the URL.
        val ver = Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, B64)
        Prefs.setStr(this, "td_verifier", ver)
        val cc = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(ver.toByteArray()), B64)
        return u.buildUpon().appendQueryParameter("cc", cc).build().toString()
    }

    /** Đổi mã tổng đài (kèm verifier đã lưu) lấy cookie tổng đài, ngoài luồng chính. */
    private fun tongdai(pane: WebPane, u: Uri) {
        val ver = Prefs.str(this, "td_verifier")     // chỉ verifier của app (tdLogin), không lấy từ link
        Prefs.setStr(this, "td_verifier", null)     // mỗi verifier dùng một lần
        // Runs on a worker thread with the pane's user agent, the code and the verifier; ver may
        // be null if none was stored.
        val job = MainActivityFinishTongdai(pane.web.settings.userAgentString, this, tdCode(u), ver)
        Thread { job() }.start()
    }

    // ───────────────────────── Staff / session ─────────────────────────

    /** Sau mỗi trang của tab Chat: có cookie phiên trên ORIGIN → nhân viên, không thì khách. */
    fun onPageFinished(pane: WebPane) {
        // Only pages of the chat pane decide staff status.
        if (pane !== chat) return
        // The session cookie is checked again after every finished page.
        val on = sessionCookie() != null
        if (on) {
            // The guest-to-staff switch runs once: the footer is rebuilt, registration synced,
            // keep-alive started and the native profile loaded.
            if (!staff()) {
                Prefs.setStaff(this, true)
                buildFooter()
                Registrar.sync(this)
                KeepAliveService.start(this)
                NativeCfg.ensureMe(this, MainActivityOnCreateCallback(true, this))
            }
            // Quick login is offered once per install through bio_asked, even when the user
            // declines.
            if (!Prefs.bool(this, "bio_asked")) { Prefs.setBool(this, "bio_asked", true); Bio.offer(this, OfferBioCallback) }
        } else {
            // Staff to guest: the footer and native chat are rebuilt for a guest.
            if (staff()) { Prefs.setStaff(this, false); buildFooter(); reevalNative() }
            // One automatic unlock per activity, and only when quick-login accounts exist.
            if (!bioTried && Bio.accounts(this).isNotEmpty()) {
                bioTried = true
                Bio.unlock(this, MainActivityBioLoginCallback(this))
            }
        }
        markVisible()
    }

    /** Đổi token đăng nhập nhanh lấy cookie phiên rồi tải lại tab Chat. */
    fun deviceLogin(tok: String) {
        // Device id of the current quick-login account, read on the calling thread.
        val did = Bio.deviceId(this)
        Thread {
            val ck = safe("device-login") {
                val r = Api.req("POST", "auth/device-login", "", JSONObject().put("device_id", did).put("token", tok))
                // Máy bị thu hồi / token không còn đúng: bỏ tài khoản này để không thử lại mỗi lần mở app.
                if (r.code == 401 || r.code == 403) Bio.accounts(this).firstOrNull { it.optString("tok") == tok }?.let { Bio.clear(this, it.optString("id")) }
                // takeIf keeps the session only on 200; any other reply gives null.
                r.json?.optJSONObject("data")?.optString("session")?.ifEmpty { null }.takeIf { r.code == 200 }
            }
            runOnUiThread {
                // A failed exchange only shows a long toast; bioTried stays set, so no new prompt
                // follows.
                if (ck == null) { toast("Đăng nhập nhanh không thành công — đăng nhập lại bằng mật khẩu.", true); return@runOnUiThread }
                // The cookie is set on ORIGIN and flushed before reloading, so the chat page loads
                // signed in.
                CookieManager.getInstance().apply { setCookie(ORIGIN, "$SESSION_COOKIE=$ck; Path=/; Secure; HttpOnly"); flush() }
                chat.load(APP_URL); select("chat")
            }
        }.start()
    }

    // ───────────────────────── Native chat ─────────────────────────

    /** Bật/tắt NativePane của tab Chat theo cấu hình, chế độ an toàn và lỗi trước đó. */
    fun reevalNative() {
        // fellBack clears once Prefs native_fail is back at 0.
        if (fellBack && Prefs.int(this, "native_fail", 0) == 0) fellBack = false
        // Native chat needs the config switch on, no local or remote safe mode, and no failure
        // this session.
        val want = NativeCfg.chatActive(this) && !CrashLog.safeMode(this) && !Flags.remoteSafe(this) && !fellBack
        val had = native != null
        if (want && !had) {
            // A construction failure is logged, counted through noteFail and latches fellBack, so
            // no retry happens until native_fail resets.
            native = try { NativePane(this, this) } catch (e: Throwable) {
                CrashLog.note("native-create", e); NativeCfg.noteFail(this); fellBack = true; null
            }?.also { it.visibility = View.GONE; chatBox.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        } else if (!want && had) dropNative()
        when (cur) {
            "chat" -> showChat(false)
            "calls" -> showCalls(had != (native != null))
        }
        updateBack()
    }

    private fun dropNative() {
        native?.let { it.hide(); chatBox.removeView(it) }
        // Also clears webOverNative, since there is no native screen left to cover.
        native = null; webOverNative = false
    }

    override fun onAuthLost() {
        // Posted to the main thread. The web chat is shown over native and reloaded, so the web
        // sign-in page can show.
        main.post { webOverNative = true; chat.reload(); if (cur == "chat") showChat(false) }
    }

    override fun onBackChanged() = updateBack()

    /**
     * Later taps on the Chat tab return to native, since onTab clears webOverNative.
     */
    override fun onOpenWeb(cid: String?) {
        webOverNative = true
        // Opens the conversation in the web app, adding the native repo's pid when it has one.
        if (cid != null) chat.load("$APP_URL#/chat/$cid" + (native?.repo?.pid?.ifEmpty { null }?.let { "?p=$it" } ?: ""))
        select("chat")
    }

    override fun onFallback(reason: String) {
        main.post {
            // Latches fellBack so reevalNative does not rebuild native, then reselects Chat or
            // Calls to show the web version.
            fellBack = true; dropNative()
            toast("Màn Chat gốc gặp lỗi ($reason) — chuyển sang bản web.", true)
            if (cur == "chat" || cur == "calls") select(cur)
        }
    }

    /** Tệp đính kèm của native: portal cần cookie phiên như Repo gửi; DownloadManager lấy cookie từ CookieManager. */
    override fun onDownload(url: String, name: String, mime: String) {
        val u = Uri.parse(url)
        // Only for this https host on its default port is the session cookie copied, so the
        // download request carries it.
        if (u.scheme == "https" && u.host == "portal.example" && u.port == -1)
            sessionCookie()?.let { CookieManager.getInstance().setCookie("https://portal.example", "$it; Path=/; Secure; HttpOnly") }
        // Quotes are stripped from the file name so the built content-disposition stays well
        // formed.
        MainActivityDownloadJob(url, "attachment; filename=\"${name.replace("\"", "")}\"", mime, null, this)()
    }

    override fun onUnread(n: Int) = setUnread(n)

    override fun onPickFile(cb: (Uri?) -> Unit) {
        // An earlier callback still waiting is answered with null first, so every callback gets
        // exactly one answer.
        pickCb?.invoke(null); pickCb = cb
        if (!pick(REQ_PICK, false)) { pickCb = null; cb(null) }
    }

    override fun onPickFiles(cb: (List<Uri>) -> Unit) {
        // Same rule for multi-pick: a waiting callback gets an empty list.
        picksCb?.invoke(emptyList()); picksCb = cb
        if (!pick(REQ_PICKS, true)) { picksCb = null; cb(emptyList()) }
    }

    /**
     * Returns false when no picker app exists, and the callers answer their callbacks at once.
     */
    private fun pick(req: Int, multi: Boolean) = try {
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi), req); true
    } catch (_: ActivityNotFoundException) { toast("Không mở được trình chọn tệp."); false }

    /** Gọi bằng web phone trong khung Chat (hiện bản web để thấy nút trong cuộc gọi). */
    override fun onDial(number: String, name: String, conv: String): Boolean {
        // An invalid number returns false and no call starts.
        if (!CallDialHelper.dialValid(number)) return false
        webOverNative = true; select("chat")
        chat.web.evaluateJavascript(CallDialHelper.jsClickCall(number, name, conv), null)
        // Starts the ongoing-call notification that follows this pane's web phone.
        CallSession.start(this, chat, number, name)
        return true
    }

    /**
     * Opens the system dialer with the normalised number; it does not place the call.
     */
    override fun onSystemDial(number: String) = external(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + CallDialHelper.normDial(number))))

    // ───────────────────────── Web pane services ─────────────────────────

    fun chromeClient(pane: WebPane, onProgress: (Int) -> Unit) = MainActivityChromeClient(onProgress, pane, this)

    fun download(url: String, ua: String?, cd: String?, mime: String?) = MainActivityDownloadJob(url, cd, mime, ua, this)()

    /**
     * Only microphone and camera map to an Android permission; any other resource maps to null.
     */
    private fun permOf(res: String) = when (res) {
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
        else -> null
    }

    private fun granted(p: String) = checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /** Camera/mic cho cuộc gọi web: chỉ trang của app; xin quyền Android trước nếu chưa có. */
    fun handlePerm(pane: WebPane, req: PermissionRequest) {
        val h = req.origin?.host?.lowercase()
        val wanted = req.resources.mapNotNull { permOf(it) }
        // Origins other than HOST and internal hosts, and requests with no camera or mic resource,
        // are denied outright.
        if ((h != HOST && !Menu.internal(this, ws, h)) || wanted.isEmpty()) { req.deny(); return }
        val missing = wanted.filter { !granted(it) }
        // Everything already granted: answered at once without asking.
        if (missing.isEmpty()) { answerPerm(req); return }
        pendingPerm?.deny(); pendingPerm = req
        // distinct avoids asking twice when a resource repeats.
        requestPermissions(missing.distinct().toTypedArray(), REQ_PERM)
    }

    private fun answerPerm(req: PermissionRequest) {
        // Grants only resources whose Android permission is held now. For example, mic allowed and
        // camera refused grants audio only.
        val ok = req.resources.filter { r -> permOf(r)?.let { granted(it) } == true }
        if (ok.isEmpty()) req.deny() else req.grant(ok.toTypedArray())
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, res: IntArray) {
        super.onRequestPermissionsResult(req, perms, res)
        // The waiting request is answered whatever the user chose; answerPerm reads the current
        // grants.
        if (req == REQ_PERM) { pendingPerm?.let { answerPerm(it) }; pendingPerm = null }
    }

    override fun onActivityResult(req: Int, code: Int, data: Intent?) {
        super.onActivityResult(req, code, data)
        val got = if (code == RESULT_OK && data != null) {
            // Several selected files come in clipData and a single one in data; a cancelled result
            // gives an empty list.
            data.clipData?.let { c -> (0 until c.itemCount).mapNotNull { c.getItemAt(it).uri } } ?: listOfNotNull(data.data)
        } else emptyList()
        when (req) {
            REQ_FILE -> {
                val cb = fileCb; val cam = camUri; fileCb = null; camUri = null
                // Ảnh chụp: camera trả RESULT_OK mà không có data, ảnh nằm ở camUri.
                val res = got.ifEmpty { if (code == RESULT_OK && cam != null) listOf(cam) else emptyList() }
                // null tells the page nothing was chosen.
                cb?.onReceiveValue(if (res.isEmpty()) null else res.toTypedArray())
            }
            // Single pick passes the first file or null.
            REQ_PICK -> { val cb = pickCb; pickCb = null; cb?.invoke(got.firstOrNull()) }
            REQ_PICKS -> { val cb = picksCb; picksCb = null; cb?.invoke(got) }
        }
    }

    // ───────────────────────── Share ─────────────────────────

    /** (pid, cid) của hội thoại đang mở trong khung Chat (web). */
    private fun openConv(url: String? = chat.web.url): Pair<String, String>? {
        val (p, cid) = convOf(url) ?: return null
        // The pid comes from the URL, else the current website, else nat_pid; with none, the
        // conversation cannot be used.
        val pid = p ?: ws.ifEmpty { Prefs.str(this, "nat_pid").orEmpty() }
        return if (pid.isEmpty()) null else pid to cid
    }

    /** Nút chia sẻ của khung web: gửi link trang vào hội thoại đang mở ở tab Chat. */
    fun shareToChat(url: String, title: String) {
        // For example, title "Báo giá" and url u give "Báo giá\nu"; a blank title, or one equal to
        // the url, sends only the url.
        val text = if (title.isBlank() || title == url) url else "$title\n$url"
        val c = openConv()
        if (c == null) {
            // With no conversation open, the text is copied and the user is sent to Chat to paste
            // it by hand.
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("link", text))
            // The web chat is shown over native, since openConv reads the web chat's URL.
            webOverNative = native != null; select("chat")
            toast("Đã chép link — mở hội thoại rồi dán để gửi.", true); return
        }
        AlertDialog.Builder(this).setTitle("Gửi vào hội thoại đang mở?").setMessage(text)
            .setNegativeButton("Huỷ", null).setPositiveButton("Gửi") { _, _ ->
                repo.pid = c.first
                // Sent through Repo with a fresh random id.
                repo.send(c.second, text, false, UUID.randomUUID().toString()) { r ->
                    toast(if (r is Rs.Ok) "Đã gửi link vào hội thoại." else "Không gửi được link.")
                }
            }.show()
    }

    /** Tệp chia sẻ từ app khác → hội thoại đang mở; chưa mở hội thoại thì chờ tới khi mở. */
    private fun sendFiles(files: List<Uri>) {
        if (files.isEmpty()) return
        val c = openConv()
        // With a conversation open, the files are sent at once; otherwise they wait for onChatNav.
        if (c != null) { Uploader.send(this, c.first, c.second, files); return }
        pendingFiles = files
        webOverNative = native != null; select("chat")
        toast("Mở hội thoại cần gửi — ${files.size} tệp sẽ được gửi vào đó.", true)
    }

    private fun onChatNav(url: String) {
        // Runs on every chat-pane navigation; pages that are not conversations are ignored.
        val c = openConv(url) ?: return
        ChatNotif.dismiss(this, c.second)      // đang đọc hội thoại này ở bản web: bỏ thông báo và tin đang treo
        // Menu giữ một cấu hình cho mọi website: đổi website thì nạp lại ngay (refresh báo false khi không đổi).
        convOf(url)?.first?.let { p -> if (p != ws) { Prefs.setStr(this, "ws", p); Menu.reset(); buildFooter(); Menu.refresh(this, p) { ch -> if (ch) runOnUiThread { buildFooter() } } } }
        // Waiting files are offered once; cancelling the dialog discards them.
        val files = pendingFiles ?: return
        pendingFiles = null
        AlertDialog.Builder(this).setMessage("Gửi ${files.size} tệp vào hội thoại này?")
            .setNegativeButton("Huỷ", null).setPositiveButton("Gửi") { _, _ -> Uploader.send(this, c.first, c.second, files) }.show()
    }

    // ───────────────────────── Intents ─────────────────────────

    private fun handleIntent(i: Intent?) {
        i ?: return
        // reload_all reloads every started pane and returns to Chat; a logout also clears native
        // and account state.
        if (i.getBooleanExtra("reload_all", false)) {
            if (i.getBooleanExtra("logged_out", false)) {
                // Logout: native data is wiped and dropped, waiting files forgotten, and another
                // unlock attempt allowed.
                native?.wipe(); dropNative(); pendingFiles = null; bioTried = false
                setUnread(0); buildFooter()
            }
            // Panes that never started have nothing to reload.
            allPanes().forEach { if (it.started) it.reload() }
            select("chat")
            // Extras are removed so a redelivered intent does not reload again.
            i.removeExtra("reload_all"); i.removeExtra("logged_out")
        }
        when (i.action) {
            Intent.ACTION_VIEW -> i.data?.let { openLink(it) }
            Intent.ACTION_SEND -> {
                // A shared stream is sent as a file; otherwise shared text is sent as a link.
                val u = i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                if (u != null) sendFiles(listOf(u))
                else i.getStringExtra(Intent.EXTRA_TEXT)?.let { shareToChat(it, i.getStringExtra(Intent.EXTRA_SUBJECT).orEmpty()) }
            }
            Intent.ACTION_SEND_MULTIPLE ->
                sendFiles(i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty())
        }
        if (i.action != Intent.ACTION_MAIN) i.action = null   // xử lý một lần (không lặp khi tạo lại)
    }

    /** Link thông báo/cuộc gọi: hội thoại → native nếu đang bật, còn lại mở trong tab Chat. */
    private fun openLink(u: Uri) {
        // Links to the app on any host are mapped to ORIGIN first.
        val own = ownUrl(u)
        if (own != null) {
            val c = convOf(own); val n = native
            // A conversation link goes straight to native when native exists.
            if (c != null && n != null) { webOverNative = false; select("chat"); n.openFromLink(c.second, c.first); return }
            // With native present, the web chat is shown over it for non-conversation app links.
            webOverNative = n != null
            chat.load(own); select("chat"); return
        }
        // Links that are not https and not the app's own are ignored.
        if (u.scheme?.lowercase() != "https") return
        val item = Menu.itemForHost(this, ws, staff(), u.host?.lowercase())
        // Menu hosts open in their tab, internal hosts in the viewer; other hosts do nothing.
        if (item != null) openInTab(item, u.toString())
        else if (Menu.internal(this, ws, u.host?.lowercase())) openViewer(u.toString())
    }

    // ───────────────────────── Start-up helpers ─────────────────────────

    private fun flagMessage() {
        val m = Flags.message(this)
        // The same message shows only once, since flag_msg_seen remembers it.
        if (m.isBlank() || m == Prefs.str(this, "flag_msg_seen")) return
        Prefs.setStr(this, "flag_msg_seen", m)
        AlertDialog.Builder(this).setMessage(m).setPositiveButton("Đã hiểu", null).show()
    }

    /** Nhắc mở Cài đặt khi chưa được thông báo hoặc màn cuộc gọi toàn màn hình (trừ khi đã hoãn). */
    private fun setupPrompt() {
        // Returns quietly while a snooze is active.
        if (Prefs.setupSnoozedUntil(this) > System.currentTimeMillis()) return
        val notif = Notifier.canPost(this)
        // The full-screen call permission only matters for staff.
        val full = !staff() || Notifier.canFullScreen(this)
        if (notif && full) return
        // On API 33+ the system notification permission is requested once; later starts fall
        // through to the dialog.
        if (!notif && Build.VERSION.SDK_INT >= 33 && !Prefs.bool(this, "notif_asked")) {
            Prefs.setBool(this, "notif_asked", true)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF); return
        }
        AlertDialog.Builder(this).setTitle("Cần bật thêm quyền")
            .setMessage(if (!notif) "App chưa được gửi thông báo — bạn sẽ lỡ tin nhắn và cuộc gọi."
                else "App chưa được hiện màn cuộc gọi toàn màn hình khi máy khoá.")
            .setNegativeButton("Để sau") { _, _ -> Prefs.snoozeSetup(this, 3 * 86_400_000L) }
            .setPositiveButton("Mở Cài đặt") { _, _ ->
                Prefs.snoozeSetup(this, 86_400_000L)
                startActivity(Intent(this, SetupActivity::class.java))
            }.show()
    }

    private fun showUpd(text: String) { updBar.text = text; updBar.visibility = View.VISIBLE }

    /** Chạm dải cập nhật: tải bản mới ngay tại đây (tiến độ trên dải) rồi mở trình cài. */
    private fun startUpdate() {
        // Without install permission, the update screen is opened instead.
        if (!Updater.canInstall(this)) { startActivity(Intent(this, UpdateActivity::class.java)); return }
        updBar.isEnabled = false; updBar.text = "Đang kiểm tra bản mới…"
        Thread {
            val info = Updater.check(this)
            // download returns null on success or an error text; an exception becomes Lỗi tải.
            val err = if (info == null) "Không tìm thấy bản mới."
                else runCatching { Updater.download(this, info, UpdateProgressCallback(this, info)) }.getOrElse { "Lỗi tải." }
            runOnUiThread {
                updBar.isEnabled = true
                if (info == null || err != null) { updBar.text = "$err Chạm để thử lại."; return@runOnUiThread }
                updBar.text = "Đã tải bản ${info.vn}, đang mở trình cài đặt…"
            }
            // The worker thread goes on after posting the UI update and stops here on any failure.
            if (info == null || err != null) return@Thread
            // The downloaded version is saved as upd_ready before the installer opens.
            Prefs.setStr(this, "upd_ready", Updater.toJson(info))
            safe("install-main") { Updater.install(this, Updater.file(this, info)) }   // chép cả gói: ở luồng nền
        }.start()
    }

    private fun watchNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) { runOnUiThread { online(true) } }
            // Losing one network only counts as offline if no other active network remains.
            override fun onLost(n: Network) { runOnUiThread { online(cm.activeNetwork != null) } }
        }
        safe("net-on") { cm.registerDefaultNetworkCallback(cb); netCb = cb }
        // Start-up with no network marks every pane offline at once, without waiting for a
        // callback.
        if (cm.activeNetwork == null) online(false)
    }

    /**
     * Going online also retries every pane whose load had failed.
     */
    private fun online(on: Boolean) = allPanes().forEach { it.offline(!on); if (on) it.retryIfFailed() }
}
