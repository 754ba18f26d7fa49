/*
 * Exposes a native module named LinkApi to JavaScript, where each async function settles a
 * promise. The start, connect and disconnect calls look up a public no-argument method of the same
 * name on the current activity by reflection and invoke it, so the host activity must declare
 * those methods. The other functions do their work here: a check for a VPN owned by this app, a
 * JSON config write, a DNS-over-HTTPS lookup that follows CNAME chains through the companion
 * resolver, and a general HTTP request run on a background thread.
 */
package com.torlafen.linkApi

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class LinkApiModule : Module() {
    private fun getCurrentActivity(): Activity? = appContext.throwingActivity

    override fun definition() = ModuleDefinition {
        Name("LinkApi")

        AsyncFunction("startApiService") { promise: Promise ->
            try {
                getCurrentActivity()?.let { activity ->
                    val method = activity.javaClass.getMethod("startApiService")
                    method.invoke(activity)
                    promise.resolve(true)
                }
            } catch (e: Throwable) {
                promise.reject(CodedException(e.toString()))
            }
        }

        AsyncFunction("connect") { promise: Promise ->
            try {
                getCurrentActivity()?.let { activity ->
                    val method = activity.javaClass.getMethod("connect")
                    method.invoke(activity)
                    promise.resolve(true)
                }
            } catch (e: Throwable) {
                promise.reject(CodedException(e.toString()))
            }
        }

        AsyncFunction("disconnect") { promise: Promise ->
            try {
                getCurrentActivity()?.let { activity ->
                    val method = activity.javaClass.getMethod("disconnect")
                    method.invoke(activity)
                    promise.resolve(true)
                }
            } catch (e: Throwable) {
                promise.reject(CodedException(e.toString()))
            }
        }

        AsyncFunction("isVpnConnected") { promise: Promise ->
            try {
                getCurrentActivity()?.let { activity ->
                    val connectivityManager =
                            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as
                                    ConnectivityManager
                    val networks = connectivityManager.allNetworks
                    val packageName = activity.packageName

                    // True only when some network has the VPN transport and its owner UID maps to
                    // this app's own package name, so a VPN run by another app gives false;
                    // networks whose capabilities come back null are skipped.
                    val isVpn =
                            networks.any { network ->
                                val capabilities = connectivityManager.getNetworkCapabilities(network)
                                capabilities != null &&
                                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                                        activity.packageManager.getNameForUid(capabilities.ownerUid) ==
                                                packageName
                            }
                    // With no activity, the elvis branch below resolves false rather than
                    // rejecting.
                    promise.resolve(isVpn)
                }
                        ?: promise.resolve(false)
            } catch (e: Throwable) {
                promise.reject(CodedException(e.toString()))
            }
        }

        AsyncFunction("writeConfig") { select: String, mode: String, promise: Promise ->
            try {
                getCurrentActivity()?.let { activity ->
                    val json =
                            JSONObject().apply {
                                put("select", select)
                                put("mode", mode)
                            }

                    // getExternalFilesDir(null) gives the app-specific external files directory,
                    // and writeText replaces earlier contents, so each call leaves one object
                    // holding just the select and mode keys.
                    val configFile =
                            File(activity.applicationContext.getExternalFilesDir(null), "config.json")
                    configFile.writeText(json.toString())
                    promise.resolve(true)
                }
                        ?: promise.reject(CodedException("Activity is null"))
            } catch (e: Throwable) {
                promise.reject(CodedException(e.toString()))
            }
        }

        AsyncFunction("queryDns") { address: String, server: String, promise: Promise ->
            try {
                // Each query starts with an empty visited set, so loop detection covers only this
                // call's chain; the promise receives the final response object as a JSON string.
                val result = resolveDns(mutableSetOf(), server, address)
                promise.resolve(result.toString())
            } catch (e: Exception) {
                promise.reject("DNS_ERROR", "Error querying DNS records: ${e.localizedMessage}", e)
            }
        }

        AsyncFunction("httpRequest") { urlString: String, method: String, headers: Map<String, String?>?, body: String? , promise: Promise ->
    Thread {
        try {
            val url = URL(urlString)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                if (body != null) {
                    doOutput = true
                }
                // Headers whose value is null are left out rather than sent.
                headers?.forEach { (key, value) ->
                    value?.let { setRequestProperty(key, it) }
                }
            }

            // Write the body if it's provided
            if (body != null) {
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(body)
                    writer.flush()
                }
            }

            // Extract the response headers
            val responseHeaders = connection.headerFields.mapNotNull { (key, values) ->
                key?.let { k -> values.firstOrNull()?.let { k to it } }
            }.toMap()

            // Extract the status and status text
            val status = connection.responseCode
            val statusText = connection.responseMessage

            // Determine if it's an error response (400 status code or above)
            val responseBody = try {
                // Codes of 400 or more are read from errorStream because inputStream throws for
                // them; for example a 404 resolves with ok false and the server's error body.
                if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    connection.errorStream.bufferedReader().use(BufferedReader::readText)
                } else {
                    connection.inputStream.bufferedReader().use(BufferedReader::readText)
                }
            } catch (e: Exception) {
                "" // Set empty string if reading the response stream fails
            }

            // Resolve the promise with a structured object
            promise.resolve(
                mapOf(
                    "status" to status,
                    "statusText" to statusText,
                    "ok" to (status in 200..299),
                    "headers" to responseHeaders,
                    "body" to responseBody
                )
            )
        } catch (e: Exception) {
            // Failures before a response arrives, such as a malformed URL or a refused connection,
            // reject with REQUEST_ERROR.
            promise.reject("REQUEST_ERROR", "Error making HTTP request: ${e.localizedMessage}", e)
        }
    }.start()
}

    }

    companion object {
        /**
         * Resolves name to A records through a DNS-over-HTTPS JSON endpoint at server, following
         * CNAMEs by recursion. visited holds every name already queried in this chain, so a loop
         * such as a to b to a throws instead of recursing forever.
         */
        private fun resolveDns(visited: MutableSet<String>, server: String, name: String): JSONObject {
            if (visited.contains(name)) throw Exception("Circular CNAME reference detected")
            visited.add(name)

            val url = URL("$server?name=$name&type=A")

            with(url.openConnection() as HttpURLConnection) {
                requestMethod = "GET"
                setRequestProperty("Accept", "application/dns-json")

                // Any status other than 200 throws, which queryDns turns into a DNS_ERROR
                // rejection.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    val response = StringBuilder()
                    var line: String?

                    reader.use {
                        while (reader.readLine().also { line = it } != null) {
                            response.append(line)
                        }
                    }

                    val json = JSONObject(response.toString())
                    // optJSONArray gives null when the response has no Answer field, and then the
                    // response is returned as it is.
                    val answers = json.optJSONArray("Answer")

                    // If a CNAME record exists, resolve further
                    answers?.let {
                        for (i in 0 until it.length()) {
                            val answer = it.getJSONObject(i)
                            // Type 5 is the DNS CNAME record type; the first such answer wins and
                            // its target is queried in turn, so the returned object is the
                            // response for the end of the chain.
                            if (answer.getString("type") == "5") {
                                val cname = answer.getString("data")
                                return resolveDns(visited, server, cname)
                            }
                        }
                    }

                    return json // Return final DNS response once resolved
                } else {
                    throw Exception("DNS query failed with response code: $responseCode")
                }
            }
        }
    }

}
