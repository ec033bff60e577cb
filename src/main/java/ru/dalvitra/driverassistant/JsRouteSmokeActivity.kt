/*
 * Activity that tests a JavaScript route page inside a WebView. It sets up the WebView, gives the
 * page a Kotlin bridge object and loads HTML built by JsRoutePage for two fixed Moscow addresses.
 * It then shows, in a toast, the distance and duration that the page reports back. A result
 * appears only when the page script calls onRoute on the object named "Azimut".
 */
package ru.dalvitra.driverassistant

import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import ru.dalvitra.driverassistant.routing.JsRoutePage

class JsRouteSmokeActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Без ключа JavaScript API тест маршрута сразу завершается.
    val apiKey = ""
    if (apiKey.isBlank()) {
      Toast
        .makeText(this, "JavaScript API key не настроен", Toast.LENGTH_LONG)
        .show()
      finish()
      return
    }
    val webView = WebView(this)
    // JavaScript is switched on for the route script. File and content URL access, DOM storage and
    // mixed HTTP content all stay off.
    with(webView.settings) {
      javaScriptEnabled = true
      allowFileAccess = false
      allowContentAccess = false
      domStorageEnabled = false
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }
    // Setting an empty client keeps link navigation inside this WebView instead of handing it to
    // an external browser.
    webView.webViewClient = object : WebViewClient() {}
    // Page scripts reach RouteBridge as window.Azimut. They can call only the methods annotated
    // with @JavascriptInterface.
    webView.addJavascriptInterface(RouteBridge(), "Azimut")
    setContentView(webView)
    // The https base URL gives the inline HTML an origin for resolving relative URLs and for
    // same-origin rules.
    webView.loadDataWithBaseURL(
      "https://route-test.example/",
      JsRoutePage.build(
        apiKey = apiKey,
        from = "Москва, Льва Толстого, 16",
        to = "Москва, Красная площадь, 1",
      ),
      "text/html",
      "UTF-8",
      null,
    )
  }

  private inner class RouteBridge {
    @JavascriptInterface
    fun onRoute(distanceMeters: Double, durationSeconds: Double) {
      // JavaScript interface calls arrive on a WebView background thread, so the toast has to be
      // posted to the UI thread.
      runOnUiThread {
        Toast
          .makeText(
            this@JsRouteSmokeActivity,
            "Получено: ${distanceMeters.toLong()} м, ${durationSeconds.toLong()} с",
            Toast.LENGTH_LONG,
          ).show()
      }
    }
  }
}
