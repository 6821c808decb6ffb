package app.net

import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import io.qualetec.android.ui.QualetecGlobeView

/** Marks the globe page loaded and hands it the data URL. */
class GlobeWebViewClient(private val view: QualetecGlobeView) : WebViewClient() {
    override fun onPageFinished(webView: WebView?, url: String?) {
        view.htmlLoaded = true
        view.loadGlobeData()
    }
}

/** Sends the page's console to the log. */
class GlobeChromeClient : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        Log.d("Globe", "${message.message()} (${message.sourceId()}:${message.lineNumber()})")
        return true
    }
}

/** Keeps scrolling parents from taking the globe's drags. */
class GlobeTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val up = event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL
        v.parent?.requestDisallowInterceptTouchEvent(!up)
        return false
    }
}
