/*
 * Two server jobs, fetching the stop list as a JSON array and posting one survey record encoded
 * with kotlinx.serialization, both go through withStoredToken. It checks connectivity first, then
 * reads mabspa_user.token and hands the request that file's second line as the bearer token.
 * Offline or logged out, a job returns an Error without sending anything, and each job blocks in
 * RESTManager.call until the answer arrives.
 */
package si.selneren.popisapt

import android.content.Context
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import si.selneren.popisapt.data.PopisData
import si.selneren.popisapt.data.Result
import si.selneren.popisapt.managers.RESTManager
import java.io.File
import java.io.IOException

// seznam postajališč s strežnika
fun loadAPTlistJob(context: Context): Result<JSONArray> =
    withStoredToken(context) { rm, token -> rm.call("apt", "GET", token) { JSONArray(it) } }

// oddaja popisa na strežnik
fun postPopisDataJob(context: Context, popisData: PopisData): Result<Any> =
    withStoredToken(context) { rm, token -> rm.call("popis", "POST", token, Json.encodeToString(popisData)) { it } }

// Runs the request with the token that LoginActivity stored; offline or without it, an Error.
private fun <T : Any> withStoredToken(context: Context, request: (RESTManager, String) -> Result<T>): Result<T> {
    val rm = RESTManager()
    if (!rm.IsOnline(context)) {
        return Result.Error(IOException("Ni internetne povezave."))
    }
    val file = File(context.filesDir, "mabspa_user.token")
    val kv = if (file.exists()) file.readLines() else emptyList()
    // Only a file of exactly two lines, email then token, counts as a login; a missing file reads
    // as zero lines and is refused the same way.
    if (kv.size != 2) {
        return Result.Error(IOException("Uporabnik ni prijavljen."))
    }
    return request(rm, kv[1])
}
