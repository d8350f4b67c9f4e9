/*
 * Hosts one Compose-embedded WebView that loads the home URL, or restores the page saved before
 * the activity was recreated. onCreate reads the saved bundle before composing, WebViewScreen
 * consumes it, and the created WebView is handed back so onSaveInstanceState can save it again.
 * File uploads go from CustomWebChromeClient, which stores the page's callback on the activity, to
 * onActivityResult, which answers it. Long-pressing an image offers a save through
 * DownloadManager. Pages get an "Android" object whose clipboard read is gated on the URL
 * CustomWebViewClient records at each page start.
 */
package com.obrovel.appstore

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat

// 文件选择结果码
private const val FILE_CHOOSER_RESULT_CODE = 1
// 存储权限请求码
private const val STORAGE_PERMISSION_CODE = 100
// 保存 WebView 状态用的键
private const val WEBVIEW_STATE_KEY = "webViewState"

/**
 * 主界面：显示 WebViewScreen，重建时恢复页面
 */
class MainActivity : ComponentActivity() {
    // 重建前保存的 WebView 状态，WebViewScreen 用它恢复页面
    var savedWebViewState: Bundle? = null
    // CustomWebChromeClient 存下的文件选择回调，等待 onActivityResult
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set through the WebViewScreen callback once the factory has built the view; while it is
     * still null, onSaveInstanceState stores nothing and the next launch loads the home URL.
     */
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned before setContent, because the WebView factory reads it during the
        // first composition; on a fresh launch it is null and the home URL is loaded instead.
        savedWebViewState = savedInstanceState?.getBundle(WEBVIEW_STATE_KEY)
        setContent {
            WebViewScreen(getString(R.string.home_url)) { webView = it }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The page state goes into its own nested Bundle under WEBVIEW_STATE_KEY, which onCreate
        // reads back with getBundle.
        webView?.let { view ->
            outState.putBundle(WEBVIEW_STATE_KEY, Bundle().also { view.saveState(it) })
        }
    }

    // 通过系统下载管理器把图片保存到公共 Pictures 目录
    fun downloadImage(imageUrl: String) {
        try {
            // DownloadManager.Request accepts only http and https URIs, so an image given as a
            // data: or blob: address throws here and ends in the catch branch; the file name is
            // guessed from the URL alone.
            val request = DownloadManager.Request(Uri.parse(imageUrl))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_PICTURES,
                    URLUtil.guessFileName(imageUrl, null, null)
                )
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            // This reports that the download was queued, not that it finished; completion is shown
            // by the system notification requested above.
            Toast.makeText(this, "开始保存图片", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any exception from parsing, the destination setup or enqueueing is logged and shown
            // as a failure toast instead of crashing the long-press dialog.
            Log.e("WebView", "保存图片失败: ${e.message}")
            Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show()
        }
    }

    // 把选中的文件交给网页的文件选择回调，取消时交 null
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // A cancelled chooser yields null even if an Intent came back, and an OK result
            // without a data URI also yields null.
            val uri = data?.data?.takeIf { resultCode == RESULT_OK }
            // Passing null tells the page that nothing was chosen, so its file input does not stay
            // waiting.
            filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
            // Cleared so the same callback is never answered twice and a later chooser starts from
            // an empty slot.
            filePathCallback = null
        }
    }
}

// 页面和链接都在应用内的 WebView 中打开（WebViewClient 的默认行为）
class CustomWebViewClient : WebViewClient() {
    // 当前页面的网址，供 JavaScript 接口判断来源
    @Volatile var pageUrl: String? = null

    /**
     * Runs before the page's scripts, so getcopy sees the new page's URL. The field is volatile
     * because JavascriptInterface methods are called on a WebView background thread, not the UI
     * thread.
     */
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        pageUrl = url
    }
}

/**
 * 处理网页的文件上传和新窗口请求
 */
class CustomWebChromeClient(private val activity: MainActivity) : WebChromeClient() {
    // <input type="file">：打开系统文件选择器，结果由 MainActivity.onActivityResult 交回
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // A callback still pending from an earlier chooser is answered with null before it is
        // replaced, so that request ends instead of being dropped unanswered.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback
        @Suppress("DEPRECATION")
        activity.startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_RESULT_CODE)
        // Returning true tells WebView that the result will arrive through the stored callback.
        return true
    }

    // target="_blank" 和 window.open：新窗口要打开的网址在主 WebView 中加载
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // The message carries a transport that expects a WebView for the new window; a throwaway
        // view is supplied rather than showing a second window.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = WebView(activity).apply {
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                    // The popup's first navigation is intercepted and loaded in view, the parent
                    // WebView, not in v; the throwaway view itself never shows content.
                    view.loadUrl(request.url.toString())
                    return true
                }
            }
        }
        // Sending the message hands the throwaway view back to WebView, which then starts the
        // popup navigation that the override above redirects.
        resultMsg.sendToTarget()
        return true
    }
}

/**
 * Compose 组件：WebView 显示界面
 * @param homeUrl 初始加载的URL
 * @param onWebViewCreated WebView创建后的回调，用于获取WebView实例
 */
@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
@Composable
fun WebViewScreen(
    homeUrl: String,
    onWebViewCreated: (WebView) -> Unit = {}
) {
    val context = LocalContext.current
    // The cast throws ClassCastException unless the composable runs inside MainActivity, which
    // also supplies the saved state and file callback.
    val activity = context as MainActivity

    // The factory runs once when the view enters composition; with no update block, a later change
    // of homeUrl does not reload the page.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // 启用硬件加速
                setLayerType(View.LAYER_TYPE_HARDWARE, null)

                // 设置自定义的WebViewClient和WebChromeClient
                val client = CustomWebViewClient()
                // Kept in a local value so the getcopy interface below can read the same client's
                // pageUrl.
                webViewClient = client
                webChromeClient = CustomWebChromeClient(activity)

                // 基础配置
                setBackgroundColor(Color.WHITE)
                setScrollbarFadingEnabled(true)
                overScrollMode = View.OVER_SCROLL_NEVER

                // 详细配置WebSettings
                settings.apply {
                    // 启用JavaScript支持
                    javaScriptEnabled = true
                    // 启用DOM存储API
                    domStorageEnabled = true
                    // 启用数据库存储API
                    databaseEnabled = true
                    // 设置渲染优先级为高
                    setRenderPriority(WebSettings.RenderPriority.HIGH)

                    // 加载图片时的配置
                    loadsImagesAutomatically = true
                    blockNetworkImage = false
                    cacheMode = WebSettings.LOAD_DEFAULT

                    // 支持缩放
                    setSupportZoom(true)
                    builtInZoomControls = true
                    // Pinch zoom stays active through builtInZoomControls while the on-screen zoom
                    // buttons are hidden.
                    displayZoomControls = false

                    // 设置字体大小
                    textZoom = 100

                    // 混合内容用兼容模式：HTTPS 页面不加载 HTTP 脚本
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                    // 支持多窗口
                    setJavaScriptCanOpenWindowsAutomatically(true)
                    // Both this and the automatic window opening above are needed for
                    // target=_blank links and window.open to reach onCreateWindow.
                    setSupportMultipleWindows(true)

                    // 设置用户代理
                    userAgentString = "$userAgentString AppWebView/1.0"

                    // 允许文件访问
                    allowFileAccess = true
                    // 允许内容访问
                    allowContentAccess = true
                }

                isVerticalScrollBarEnabled = true
                scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
                // Wide viewport lets the page's viewport meta tag set the layout width, and
                // overview mode zooms out so that width fits the screen.
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true

                // 监听软键盘状态变化
                viewTreeObserver.addOnGlobalLayoutListener {
                    val r = Rect()
                    getWindowVisibleDisplayFrame(r)
                    val screenHeight = rootView.height
                    // The gap between the root view's bottom and the visible frame is taken as the
                    // keyboard height, e.g. root 2000 px and visible bottom 1200 px gives 800 px.
                    val keypadHeight = screenHeight - r.bottom

                    // With a 2000 px root the threshold is 300 px, so a small bottom inset is not
                    // taken for a keyboard. The script converts the height to CSS pixels: 800 px
                    // at density 2.0 is 400, so a focused field ending at 700 in a 1000-high
                    // window gets offset 100 and scrolls 116. The listener fires on every layout
                    // while the keyboard is up, so the script can run repeatedly.
                    if (keypadHeight > screenHeight * 0.15) { // 键盘显示
                        // 将获得焦点的元素滚动到键盘上方
                        evaluateJavascript("""
                            (function() {
                                var activeElement = document.activeElement;
                                if (activeElement) {
                                    var rect = activeElement.getBoundingClientRect();
                                    var offset = rect.bottom - (window.innerHeight - ${keypadHeight / resources.displayMetrics.density});
                                    if (offset > 0) {
                                        window.scrollBy(0, offset + 16);
                                    }
                                }
                            })();
                        """.trimIndent(), null)
                    }
                }

                // 设置长按监听器
                setOnLongClickListener {
                    // Read at long-press time; it describes whatever is under the last touch
                    // point.
                    val result = hitTestResult

                    when (result.type) {
                        // Both a plain image and an image inside a link are handled; for both,
                        // extra holds the image source URL.
                        WebView.HitTestResult.IMAGE_TYPE,
                        WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                            // 长按的是图片
                            val imageUrl = result.extra
                            // With no URL no dialog appears, but the long press is still consumed
                            // below.
                            if (imageUrl != null) {
                                // 显示保存图片的对话框
                                AlertDialog.Builder(ctx)
                                    .setTitle("图片操作")
                                    .setItems(arrayOf("保存图片", "取消")) { dialog, which ->
                                        when (which) {
                                            // Below Android 10 the download needs write
                                            // permission; without it, only the permission request
                                            // is made and no download is queued.
                                            0 -> {
                                                // 保存图片
                                                if (checkStoragePermission(activity)) {
                                                    activity.downloadImage(imageUrl)
                                                } else {
                                                    requestStoragePermission(activity)
                                                }
                                            }
                                            1 -> dialog.dismiss()
                                        }
                                    }
                                    .show()
                            }
                            // Returning true consumes the long press on images, so WebView's own
                            // handling does not follow; other hit types return false and keep it.
                            true
                        }
                        else -> false
                    }
                }

                // 添加 JavaScript 接口
                addJavascriptInterface(object {
                    // Callable from page scripts as Android.appversion(); it returns the version
                    // code as a string, or "1" if the package lookup throws.
                    @JavascriptInterface
                    fun appversion(): String {
                        return try {
                            val packageManager = ctx.packageManager
                            // Android 13 and later take the flags object overload; earlier
                            // releases use the int flags overload.
                            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                packageManager.getPackageInfo(
                                    ctx.packageName,
                                    PackageManager.PackageInfoFlags.of(0)
                                )
                            } else {
                                @Suppress("DEPRECATION")
                                packageManager.getPackageInfo(ctx.packageName, 0)
                            }

                            // From Android 9 the long version code is used, which includes the
                            // major part that the older int field drops.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                packageInfo.longVersionCode.toString()
                            } else {
                                @Suppress("DEPRECATION")
                                packageInfo.versionCode.toString()
                            }
                        } catch (e: Exception) {
                            Log.e("WebView", "获取版本号失败: ${e.message}")
                            "1"
                        }
                    }

                    @JavascriptInterface
                    fun getcopy(): String {
                        // 只有与起始页同源的页面能读剪贴板
                        val page = Uri.parse(client.pageUrl ?: return "")
                        val home = Uri.parse(homeUrl)
                        if (page.scheme != home.scheme || page.authority != home.authority) return ""
                        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        return try {
                            // Only the first clip item is read; an empty clipboard or an item
                            // without text also yields an empty string.
                            clipboard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
                        } catch (e: Exception) {
                            Log.e("WebView", "获取剪贴板内容失败: ${e.message}")
                            ""
                        }
                    }
                }, "Android")

                // 恢复之前保存的 WebView 状态，如果没有则加载起始页
                activity.savedWebViewState?.let { state ->
                    restoreState(state)
                } ?: loadUrl(homeUrl)

                // 调用回调函数，将 WebView 实例传递出去
                onWebViewCreated(this)
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .windowInsetsPadding(WindowInsets.ime.only(WindowInsetsSides.Bottom)),
    )
}

// 检查存储权限
private fun checkStoragePermission(activity: Activity): Boolean {
    // From Android 10 the public Pictures download is allowed without the write permission, so the
    // check always passes.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Android 10及以上版本不需要存储权限
        true
    } else {
        PackageManager.PERMISSION_GRANTED ==
                activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}

// 请求存储权限
private fun requestStoragePermission(activity: Activity) {
    // Requests only below Android 10; the outcome arrives through the activity's permission result
    // with STORAGE_PERMISSION_CODE.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            STORAGE_PERMISSION_CODE
        )
    }
}
