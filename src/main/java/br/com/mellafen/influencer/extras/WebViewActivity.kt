package br.com.mellafen.influencer.extras

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import br.com.mellafen.influencer.BaseActivity
import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.util.initLightToolbar

/**
 * Shows the url of the "extra" Extra, titled with its name.
 */
class WebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val extra = intent.getSerializableExtra("extra") as Extra
        initLightToolbar(findViewById(R.id.toolbar), extra.name)
        val webView = findViewById<WebView>(R.id.webView)
        // Links open inside this screen instead of leaving the app.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(extra.url)
    }
}
