/*
 * Shows a web map in a WebView with JavaScript on and a WebAppInterface bridge, then returns an
 * apartment id to the calling activity. Links with the map's scheme and host stay inside the
 * WebView, and any other link is handed to an external app. The close button reads the id from the
 * bridge through getIdAptZaPopis and sends it back as the result.
 */
package si.selneren.popisapt

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import si.selneren.popisapt.databinding.ActivityMapBinding
import si.selneren.popisapt.interfaces.WebAppInterface

class MapActivity : AppCompatActivity() {

    private var Lat: String? = null
    private var Lon: String? = null
    private lateinit var binding: ActivityMapBinding
    private lateinit var webView: WebView;
    private lateinit var webAppInterface: WebAppInterface;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getStringExtra gives null for a missing extra, and toString turns that into the text
        // "null", so neither field is null after these lines.
        Lat = intent.getStringExtra("Lat").toString()
        Lon = intent.getStringExtra("Lon").toString()

        binding = ActivityMapBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.hide()

        webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        val url = "https://maps.example/?zoom=15&lat=100827.31365&lon=460719.72645&layers=B0FFFFFT&switcher=0"
        val mapUri = Uri.parse(url)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                val target = Uri.parse(url)
                // Both scheme and host are compared without regard to case; a URL with no host
                // always goes to the else branch.
                if (target.host != null && target.host.equals(mapUri.host, ignoreCase = true)
                    && target.scheme.equals(mapUri.scheme, ignoreCase = true)) {
                    view?.loadUrl(url)
                } else {
                    try {
                        // If no app can open the link, the exception is caught and the link is
                        // ignored.
                        startActivity(Intent(Intent.ACTION_VIEW, target))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                // Returning true stops the WebView from loading the URL itself; links kept in the
                // map are loaded through loadUrl above instead.
                return true
            }
        }

        webView.loadUrl(url)
        webAppInterface = WebAppInterface(this)
        // Page scripts reach this object under the global name "Android".
        webView.addJavascriptInterface(webAppInterface, "Android");

        val buttonZapri: Button = findViewById(R.id.buttonZapri)

        buttonZapri.setOnClickListener {
            sendIdAndFinish(webAppInterface.getIdAptZaPopis())
        }
    }

    /**
     * The id goes back under the "idApt" key with RESULT_OK, and finish closes the map so the
     * caller receives it.
     */
    fun sendIdAndFinish(id: String) {
        val intent = Intent()
        intent.putExtra("idApt", id)
        setResult(RESULT_OK, intent)
        finish()
    }
}
