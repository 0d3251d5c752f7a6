package si.selneren.popisapt.interfaces

import android.content.Context
import android.webkit.JavascriptInterface

/**
 * The object the map page calls as `Android`: the page hands over the chosen stop's id, and
 * MapActivity reads it back when it closes.
 */
class WebAppInterface(private val context: Context) {

    // The page calls in on the WebView's own thread.
    @Volatile
    private var idAptZaPopis = ""

    @JavascriptInterface
    fun setIdAptZaPopis(id: String) {
        idAptZaPopis = id
    }

    // "" while no stop was chosen
    fun getIdAptZaPopis(): String = idAptZaPopis
}
