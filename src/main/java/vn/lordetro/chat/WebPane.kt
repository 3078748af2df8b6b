/*
 * WebPane builds a vertical layout with an optional toolbar above a frame that stacks a
 * swipe-to-refresh WebView, a thin progress bar and a hidden error overlay, and it routes the
 * WebView's callbacks into MainActivity. The page lifecycle drives shared state: onPageStarted
 * clears failed and shows the bar, onReceivedError sets failed and shows the overlay, and
 * onPageFinished hides them unless the load failed and then injects PTR_JS. That script calls the
 * Ptr bridge, whose flag gates pull-to-refresh and whose direction reports go to the activity. Any
 * profile is applied in init before loading, start loads home once, and reload or retryIfFailed
 * recover after errors.
 */
package vn.lordetro.chat

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat

/**
 * One web viewer = WebView + swipe-to-refresh + progress bar + an
 * error overlay + an optional navigation toolbar.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class WebPane(
    val act: MainActivity,
    val key: String,
    val home: String,
    toolbar: Boolean,
    closable: Boolean = false,
    profile: String? = null,
    val desktopUa: Boolean = false,
) : LinearLayout(act) {
    val web: WebView = WebView(act)
    /**
     * Set by start, load and onPageStarted. Because start checks it first, home is loaded only if
     * nothing has loaded into this pane yet.
     */
    var started = false
        private set
    /**
     * Called by the back button when there is no history left, and by the separate close button on
     * closable panes.
     */
    var onClose: (() -> Unit)? = null

    private val swipe = SwipeRefreshLayout(act)
    private val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal)
    private var title: TextView? = null
    private var btnBack: ImageButton? = null
    private var btnFwd: ImageButton? = null

    private val err = LinearLayout(act)
    private val errText = TextView(act)
    private val dp = act.resources.displayMetrics.density
    // True after a main-frame load error until the next page starts; retryIfFailed reloads only then.
    private var failed = false

    // Written from the JS interface thread, read on the UI thread.
    @Volatile
    private var innerScrolled = false

    /**
     * Stays null unless a profile was requested and either multi-profile is unsupported or
     * setProfile threw. The pane is built either way.
     */
    var profileError: String? = null
        private set

    init {
        orientation = VERTICAL
        setBackgroundColor(act.getColor(R.color.hv_ivory))

        // The profile has to be set before the WebView loads anything.
        if (profile != null) {
            if (Profiles.supported()) {
                // A thrown exception becomes a message that holds only the exception's class name.
                runCatching { WebViewCompat.setProfile(web, profile) }.onFailure {
                    profileError = "setProfile: ${it.javaClass.simpleName}"
                }
            } else profileError = "MULTI_PROFILE không hỗ trợ"
        }

        // ── top bar (optional) ──
        if (toolbar) addView(makeToolbar(closable))

        // ── content area: web + progress + error overlay ──
        val host = FrameLayout(act)
        swipe.addView(web, ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        swipe.setColorSchemeColors(act.getColor(R.color.hv_red))
        // A pull calls reload, which hides the overlay and then reloads the current page or falls
        // back to home.
        swipe.setOnRefreshListener { reload() }
        // Pull-to-refresh only when neither the page nor an inner element is scrolled;
        // innerScrolled is reported by PTR_JS.
        swipe.setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 || innerScrolled }
        host.addView(swipe, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        bar.max = 100
        bar.progressDrawable = act.getDrawable(R.drawable.progress_red)
        bar.visibility = GONE
        // The bar sits on top of the WebView's first 3dp, which is 6px at density 2.0.
        host.addView(bar, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, px(3)))

        // Added last so the overlay draws above both the WebView and the progress bar.
        host.addView(makeError(), FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Zero height with weight 1 lets the content area take all the height the toolbar leaves.
        addView(host, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        // ── WebView behaviour ──
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            // With desktopUa the whole default string is replaced. Otherwise the app marker and
            // version are appended to the stock agent.
            userAgentString = if (desktopUa) desktopUserAgent(userAgentString)
                else "$userAgentString HvscChatAndroid/${BuildConfigLite.VERSION}"
        }

        // Exposes Ptr to page scripts under the name HvscPtr. Its methods are called on a
        // JavaScript binder thread, not the UI thread.
        web.addJavascriptInterface(Ptr(), "HvscPtr")

        web.webViewClient = object : WebViewClient() {
            // MainActivity's route decides, and its Boolean result is handed back to the WebView
            // as the override decision.
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest) =
                act.route(this@WebPane, req.url, req.isForMainFrame)

            override fun onPageStarted(v: WebView, url: String?, fav: Bitmap?) {
                failed = false
                bar.visibility = VISIBLE; started = true
            }

            override fun onPageFinished(v: WebView, url: String?) {
                // onPageFinished also fires after a failed load, so the overlay is hidden only
                // when this load did not fail.
                bar.visibility = GONE; swipe.isRefreshing = false; if (!failed) err.visibility = GONE
                // Track inner-element scrolling and scroll direction.
                v.evaluateJavascript(PTR_JS, null)
                act.onPageFinished(this@WebPane)
            }

            override fun onReceivedError(v: WebView, req: WebResourceRequest, error: WebResourceError) {
                // Errors from subresources such as images or scripts are ignored; only the main
                // document's errors show the overlay.
                if (!req.isForMainFrame) return
                failed = true                 // picked up by retryIfFailed
                swipe.isRefreshing = false; bar.visibility = GONE
                // A timeout gets one message, and the IO, connect and host-lookup codes share a
                // second. Every other code gets a generic message.
                errText.text = when (error.errorCode) {
                    ERROR_TIMEOUT -> "Mạng chậm, trang chưa phản hồi.\nThử lại sau ít giây."
                    ERROR_IO, ERROR_CONNECT, ERROR_HOST_LOOKUP ->
                        "Không có kết nối mạng.\nKiểm tra Wi\u2011Fi/4G rồi thử lại."
                    else -> "Không tải được trang.\nThử lại, nếu vẫn lỗi hãy báo ACME."
                }
                err.visibility = VISIBLE
            }

            override fun doUpdateVisitedHistory(v: WebView, url: String?, isReload: Boolean) {
                // On closable panes the back button stays at full opacity even with no history,
                // because pressing it then closes the pane.
                btnBack?.alpha = if (v.canGoBack() || closable) 1f else 0.35f
                btnFwd?.let { it.isEnabled = v.canGoForward(); it.alpha = if (it.isEnabled) 1f else 0.25f }
                url?.let { onNav?.invoke(it) }
                act.updateBack()
            }
        }

        // The activity's chrome client reports progress from 0 to 100. The bar hides once it
        // reaches 100, and onPageFinished hides it too.
        web.setWebChromeClient(act.chromeClient(this) { p ->
            bar.progress = p
            if (p >= 100) bar.visibility = GONE
        })

        web.setDownloadListener { url, ua, cd, mime, _ -> act.download(url, ua, cd, mime) }
    }

    fun setTitleText(t: String) { title?.text = t; onTitle?.invoke(t) }
    var onNav: ((String) -> Unit)? = null   // doUpdateVisitedHistory
    var onSwitch: (() -> Unit)? = null      // toolbar "switch site" button
    var onTitle: ((String) -> Unit)? = null
    fun start() { if (!started) { started = true; web.loadUrl(home) } }
    /** Load a URL in this pane. */
    fun load(u: String) { started = true; web.loadUrl(u) }

    /**
     * When on, pages are served from the cache if present and from the network otherwise. When
     * off, the default cache policy returns.
     */
    fun offline(on: Boolean) {
        web.settings.cacheMode =
            if (on) WebSettings.LOAD_CACHE_ELSE_NETWORK else WebSettings.LOAD_DEFAULT
    }

    /**
     * Does nothing after a successful load, because failed is cleared by the next onPageStarted.
     */
    fun retryIfFailed() { if (failed) reload() }

    /**
     * Sets text zoom as a percentage, where 100 is the WebView's normal size.
     */
    fun zoom(z: Int) { web.settings.textZoom = z }

    /** Reload the most recent location (or home). */
    fun reload() {
        err.visibility = GONE
        // An empty or about:blank pane has nothing useful to reload, so it loads home instead.
        if (web.url != null && web.url != "about:blank") web.reload() else web.loadUrl(home)
    }

    /**
     * Converts dp to pixels, truncating toward zero; for example 48dp at density 2.75 becomes
     * 132px.
     */
    private fun px(v: Int) = (v * dp).toInt()

    /**
     * Builds a tinted ripple button that is 48dp square unless the caller replaces its layout
     * params afterwards.
     */
    private fun icon(res: Int, desc: String, on: () -> Unit) = ImageButton(act).apply {
        setImageResource(res)
        imageTintList = ColorStateList.valueOf(act.getColor(R.color.hv_ink))
        contentDescription = desc
        background = act.getDrawable(R.drawable.tab_ripple)
        setOnClickListener { on() }
        layoutParams = LayoutParams(px(48), px(48))
    }

    private fun makeToolbar(closable: Boolean): View {
        val bar = LinearLayout(act).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(px(4), 0, px(4), 0)
            setBackgroundColor(act.getColor(R.color.hv_ivory))
        }
        btnBack = icon(if (closable) R.drawable.ic_close else R.drawable.ic_back,
            if (closable) "Đóng" else "Quay lại") {
            // Goes back through history first, and only when no history is left does it invoke
            // onClose.
            if (web.canGoBack()) web.goBack() else onClose?.invoke()
        }.also { it.setPadding(px(13), px(13), px(13), px(13)); it.layoutParams = LayoutParams(px(44), px(48)) }
        bar.addView(btnBack)
        // Starts disabled and dimmed. doUpdateVisitedHistory enables it once forward history
        // exists.
        btnFwd = icon(R.drawable.ic_forward, "Tiếp tới") { if (web.canGoForward()) web.goForward() }.also {
            it.setPadding(px(13), px(13), px(13), px(13)); it.layoutParams = LayoutParams(px(44), px(48)); it.isEnabled = false; it.alpha = 0.25f
        }
        bar.addView(btnFwd)

        title = TextView(act).apply {
            textSize = 15f; setTextColor(act.getColor(R.color.hv_ink))
            typeface = Typeface.DEFAULT_BOLD; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setPadding(px(4), 0, px(4), 0)
        }
        bar.addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        // The switch-site button appears only on panes that are not closable, and the extra close
        // button only on closable ones.
        if (!closable) bar.addView(icon(R.drawable.ic_apps, "Đổi trang web khác") { onSwitch?.invoke() })
        bar.addView(icon(R.drawable.ic_share, "Gửi link trang này vào khung chat") {
            // Falls back to home and an empty title when the WebView has no URL or title yet.
            act.shareToChat(web.url ?: home, web.title ?: "")
        })
        bar.addView(icon(R.drawable.ic_refresh, "Tải lại") { reload() })
        if (closable) bar.addView(icon(R.drawable.ic_close, "Đóng") { onClose?.invoke() })

        return LinearLayout(act).apply {
            orientation = VERTICAL
            addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, px(52)))
            // A 1dp line under the 52dp toolbar row separates it from the content.
            addView(View(act).apply { setBackgroundColor(act.getColor(R.color.hv_line)) },
                LayoutParams(LayoutParams.MATCH_PARENT, px(1)))
        }
    }

    /**
     * Fills the err field created with the pane and returns that same view, so onReceivedError and
     * reload can toggle its visibility later.
     */
    private fun makeError(): LinearLayout {
        err.orientation = VERTICAL
        err.gravity = Gravity.CENTER
        err.setBackgroundColor(act.getColor(R.color.hv_ivory))
        err.visibility = GONE
        err.setPadding(px(32), 0, px(32), 0)
        // Swallow touches so they don't reach the WebView underneath.
        err.isClickable = true
        err.addView(ImageView(act).apply {
            setImageResource(R.drawable.ic_cloud_off)
            imageTintList = ColorStateList.valueOf(act.getColor(R.color.hv_muted))
        }, LayoutParams(px(56), px(56)))
        err.addView(TextView(act).apply {
            text = "Mất kết nối"; textSize = 20f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(act.getColor(R.color.hv_ink)); gravity = Gravity.CENTER
            setPadding(0, px(12), 0, px(6))
        })
        err.addView(errText.apply {
            textSize = 15f; setTextColor(act.getColor(R.color.hv_muted)); gravity = Gravity.CENTER
        })
        // The retry button goes through reload, just like pull-to-refresh and the toolbar refresh.
        err.addView(Button(act).apply {
            text = "Thử lại"; isAllCaps = false; setTextColor(Color.WHITE)
            background = act.getDrawable(R.drawable.btn_primary)
            stateListAnimator = null
            minHeight = px(48); setPadding(px(28), 0, px(28), 0)
            setOnClickListener { reload() }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = px(20) })
        return err
    }

    companion object {
        // Injected after each page load; reports inner scrolling and scroll direction to Ptr.
        const val PTR_JS = "(function(){if(window.__hvPtr)return;window.__hvPtr=1;document.addEventListener('touchstart',function(e){var el=e.target,up=false;while(el&&el.nodeType===1){if(el.scrollTop>0){up=true;break}el=el.parentElement}try{HvscPtr.up(up)}catch(x){}},{passive:true,capture:true});var la=0;document.addEventListener('scroll',function(e){var t=e.target===document?document.scrollingElement:e.target;if(!t)return;var y=t.scrollTop,d=y-(t.__hy||0);t.__hy=y;var n=Date.now();if(Math.abs(d)>12&&n-la>250){la=n;try{HvscPtr.dir(y<40?-1:(d>0?1:-1))}catch(x){}}},{passive:true,capture:true})})()"
    }

    // Bridge called from PTR_JS.
    inner class Ptr {
        @JavascriptInterface
        fun up(inner: Boolean) { innerScrolled = inner }
        @JavascriptInterface
        fun dir(d: Int) {
            // Posts to the UI thread because bridge calls arrive on another thread; a positive d
            // is passed as true.
            act.runOnUiThread { act.onScrollDir(this@WebPane, d > 0) }
        }
    }
}

/** User-agent Chrome desktop tuong ung phien ban WebView hien tai (engine Chromium),
 *  de theo kip phien ban khi WebView cap nhat. */
fun desktopUserAgent(cur: String): String {
    // Takes the major version from the current agent; for example Chrome/120.0.6099.0 gives 120
    // and yields Chrome/120.0.0.0. When there is no match or the major is below 100, 138 is used.
    val major = Regex("Chrome/(\\d+)\\.").find(cur)?.groupValues?.get(1)?.toIntOrNull()
    val v = (major ?: 0).let { if (it >= 100) it else 138 }   // fallback neu UA cu la lac thuong
    return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/$v.0.0.0 Safari/537.36"
}
