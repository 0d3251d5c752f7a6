package si.selneren.popisapt.managers

import android.content.Context
import android.net.ConnectivityManager
import org.json.JSONObject
import si.selneren.popisapt.data.Result
import si.selneren.popisapt.data.UserData
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

class RESTManager {

    companion object {
        // naslov strežnika
        var serverUrl = "http://localhost:8080/"
    }

    fun IsOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }

    fun GetToken(email: String, pass: String): Result<UserData> {
        val form = "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8")
        return call("login", "POST", null, form, "application/x-www-form-urlencoded") {
            UserData(email, JSONObject(it).getString("token"))
        }
    }

    // Both callers run on the main thread, where Android forbids network: the request runs on
    // its own thread and this one waits for it.
    fun TestToken(token: String): Boolean {
        var valid = false
        thread { valid = call("token", "GET", token) { it } is Result.Success }.join()
        return valid
    }

    /**
     * Sends one request to the server. A 2xx answer's body is handed to [read]; any other answer
     * gives an Error whose message carries the code and the server's reason.
     */
    fun <T : Any> call(path: String, method: String, token: String?, body: String? = null,
                       contentType: String = "application/json", read: (String) -> T): Result<T> {
        return try {
            val conn = URL(serverUrl + path).openConnection() as HttpURLConnection
            conn.requestMethod = method
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "$contentType; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = conn.responseCode
            if (code in 200..299) {
                Result.Success(read(conn.inputStream.bufferedReader().use { it.readText() }))
            } else {
                val reason = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                Result.Error(IOException("HTTP $code: $reason"))
            }
        } catch (e: Exception) {
            Result.Error(e)
        }
    }
}
