/*
 * Robolectric tests drive MainActivity through the clients, long-click listener and JavaScript
 * bridge of its WebView, covering home-page loading, page restore after recreation, long-press
 * image saving, the file chooser and popup windows. Each test gets a freshly set-up activity from
 * the controller field, and webView() finds the current WebView in the activity's view tree. Tests
 * call the captured clients directly with hand-made requests instead of loading real pages, then
 * check what the shadows recorded.
 */
package com.obrovel.appstore

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, already taken
     * through create, start and resume by setup().
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * A getter, not a stored value, so after controller.recreate() it returns the new activity
     * instance.
     */
    private val activity get() = controller.get()

    // 在界面的视图树中找到 WebView
    private fun webView(): WebView {
        // Runs pending main-looper tasks first, so work the activity posted has finished before
        // the view tree is searched.
        shadowOf(Looper.getMainLooper()).idle()
        // Depth-first search that returns the first WebView found; the !! below throws if the tree
        // has none.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    /**
     * A main-frame GET request with a user gesture, which is enough for the
     * shouldOverrideUrlLoading calls below.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startLoadsHomeUrlWithBridge() {
        val webView = webView()
        assertEquals("https://obrovel.com/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" AppWebView/1.0"))
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.settings.mixedContentMode)
        val client = shadowOf(webView).webViewClient
        // Calling onPageStarted directly sets the page URL that the bridge checks before it
        // answers getcopy.
        client.onPageStarted(webView, "https://obrovel.com/app/1", null)
        val bridge = shadowOf(webView).getJavascriptInterface("Android")
        // Reflection calls the bridge's no-argument methods by name, so the test does not depend
        // on the bridge's class.
        fun call(name: String) = bridge.javaClass.getMethod(name).invoke(bridge)
        assertEquals("1", call("appversion"))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "邀请码 42"))
        assertEquals("邀请码 42", call("getcopy"))
        // 其他站点的页面读不到剪贴板
        client.onPageStarted(webView, "https://obrovel.com.example/", null)
        assertEquals("", call("getcopy"))
    }

    @Test
    fun recreateRestoresPage() {
        // Gives the WebView a current page that should survive recreation; after recreate() the
        // new WebView must load /app/7 rather than the home URL.
        shadowOf(webView()).pushEntryToHistory("https://obrovel.com/app/7")
        controller.recreate()
        val webView = webView()
        assertEquals("https://obrovel.com/app/7", shadowOf(webView).lastLoadedUrl)
    }

    /**
     * Injects a fake hit-test result and then fires the WebView's long-click listener, returning
     * whether the listener consumed the press.
     */
    private fun longPress(type: Int, url: String): Boolean {
        val webView = webView()
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, url))
        return shadowOf(webView).onLongClickListener.onLongClick(webView)
    }

    @Test
    fun longPressSavesImage() {
        val url = "https://obrovel.com/img/cat.png"
        assertTrue(longPress(WebView.HitTestResult.IMAGE_TYPE, url))
        // Item 0 of the dialog is the save choice, which queues a DownloadManager request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(1, shadowOf(manager).requestCount)
        val request = shadowOf(manager).getRequest(0)
        assertEquals(Uri.parse(url), shadowOf(request).uri)
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // The file name comes from the last URL segment, so .../img/cat.png is saved as cat.png in
        // the public Pictures folder.
        assertEquals(Uri.fromFile(pictures.resolve("cat.png")), shadowOf(request).destination)
        assertEquals("开始保存图片", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun longPressBranches() {
        // A plain link is not handled: the listener returns false and shows no dialog.
        assertFalse(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://obrovel.com/"))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // 下载管理器拒绝的网址：提示失败，不崩溃
        assertTrue(longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "data:image/png;base64,AA=="))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).clickOnItem(0)
        assertEquals("保存图片失败", ShadowToast.getTextOfLatestToast())
        // The failure is logged under the "WebView" tag, and the zero request count below shows
        // nothing was queued.
        assertTrue(ShadowLog.getLogsForTag("WebView").any { it.msg.startsWith("保存图片失败") })
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(0, shadowOf(manager).requestCount)
    }

    @Test
    fun linksStayInWebView() {
        val webView = webView()
        // False means the WebView loads the link itself instead of handing it to another app.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("https://obrovel.com/app/1")))
    }

    @Test
    fun fileChooserHandsBackPickedUri() {
        val webView = webView()
        val client = shadowOf(webView).webChromeClient
        val received = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Each call must be accepted, and the callback records every array it gets, including
        // null.
        fun choose() = assertTrue(client.onShowFileChooser(webView, ValueCallback { received.add(it) }, params))
        choose()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The chooser is started with request code 1, and receiveResult sends the picked URI back
        // through the activity's result handling.
        assertEquals(1, started.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val picked = Uri.parse("content://media/external/images/9")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), received.single()!!.toList())
        // 取消：回调得到 null；未答复的旧回调在新的选择开始时得到 null
        choose()
        choose()
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, null), received.drop(1))
    }

    @Test
    fun newWindowOpensInMainWebView() {
        val webView = webView()
        val transport = webView.WebViewTransport()
        // The message carries a WebViewTransport, as a real WebView sends when a page opens a
        // window; the client puts its popup WebView into it.
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
        val popup = transport.webView
        val url = "https://obrovel.com/app/3"
        // The popup does not load the URL itself; it returns true and the URL is loaded in the
        // main WebView instead.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request(url)))
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }
}
