/*
 * Sends a login request as JSON over HTTPS and turns the reply into a Login value wrapped in a
 * Result. login builds the body, runs the call synchronously on the shared client, and maps a 401,
 * other non-2xx codes and a fout field in the reply to exceptions that runCatching returns as
 * failures.
 */
package nl.ralbelia.protrxptt.net

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Login — POST login.php met radio-ID + wachtwoord, krijgt een API-token terug. */
object Api {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    data class Login(val token: String, val poortwachter: String, val weergavenaam: String, val radioId: String)

    /**
     * Blocks the calling thread until the reply arrives or a timeout hits, so it must not run on
     * the main thread; network, timeout and JSON errors all become a failed Result.
     */
    fun login(portofoonId: String, wachtwoord: String): Result<Login> = runCatching {
        val body = JSONObject()
            .put("portofoon_id", portofoonId)
            .put("wachtwoord", wachtwoord).toString()
            .toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("https://auth.radio-net.example/api/v1/login.php").post(body).build()
        client.newCall(req).execute().use { r ->
            val text = r.body?.string() ?: ""
            when {
                // 401 is tested before isSuccessful so it gets its own message rather than the
                // generic server error.
                r.code == 401 -> error("Wrong radio ID or password")
                !r.isSuccessful -> error("Server error ${r.code}")
                else -> {
                    val j = JSONObject(text)
                    // A 2xx reply that contains fout still fails, with that field's text as the
                    // message.
                    if (j.has("fout")) error(j.getString("fout"))
                    Login(
                        j.getString("token"),
                        j.getString("poortwachter"),
                        j.optString("weergavenaam", portofoonId),
                        j.optString("radio_id", "")
                    )
                }
            }
        }
    }
}
