/*
 * Tests LinkApi end to end on a freshly launched MainActivity, using Launch's helpers. Calls go
 * through AppContext, and services run through the context shadow, so vpn() and running() give the
 * same instance the app started. The VPN consent dialog is answered by handing the activity a
 * result for the activity it last started for a result. DNS and HTTP tests serve a small zone from
 * a loopback DnsServer.
 */
package com.torlafen.link

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.lifecycle.Lifecycle
import com.torlafen.extension.bg.*
import com.torlafen.extension.const_.*
import dns.DnsServer
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers.setStaticField

@RunWith(RobolectricTestRunner::class)
class LinkApiTest {
    /**
     * JUnit makes a new instance for each test method, so every test launches its own activity and
     * starts with an empty service map.
     */
    private val controller = launchApp()
    private val activity = controller.get()

    private fun vpn() = running(Intent(activity, VPNService::class.java)) as VPNService

    /**
     * Feeds the given result code, with no data, back to whatever the activity last started for a
     * result.
     */
    private fun answerConsent(result: Int) = shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, result, null) }

    @Test
    fun launch() {
        assertSame(activity.application, MainApplication.application)
        assertSame(activity, SplashScreenManager.activity)
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertEquals("main", (activity.reactActivityDelegate as ReactActivityDelegateWrapper).delegate.rootComponent)
    }

    @Test
    fun connectRunsTheVpnAfterConsentUntilDisconnect() {
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        // Writes the config.json that BoxService reads, so a later start has a configuration.
        call("writeConfig", "de-1", "global")
        call("connect")
        // A refused consent must leave no engine running in the VPN service.
        answerConsent(Activity.RESULT_CANCELED)
        assertNull(vpn().box.engine)

        call("connect")
        ShadowVpnService.setPrepareResult(null)
        answerConsent(Activity.RESULT_OK)
        // Runs the posted service start and the status changes it sends before the status is read.
        settle()
        assertEquals(Status.Started, activity.serviceStatus.value)
        // The TUN came from the Tun shadow, so the engine received a real descriptor instead of
        // -1.
        assertNotEquals(-1, vpn().box.engine!!.tunFd)
        assertNotNull(shadowOf(vpn()).lastForegroundNotification)
        assertEquals(true, call("isVpnConnected").value)
        // The same VPN, owned by another app.
        shadowOf(activity.packageManager).setNameForUid(activity.applicationInfo.uid, "other.app")
        assertEquals(false, call("isVpnConnected").value)
        // Restored, so the check after disconnect tests only that the TUN was closed.
        shadowOf(activity.packageManager).setNameForUid(activity.applicationInfo.uid, activity.packageName)

        call("disconnect")
        // The checks below follow BoxService.close: stopSelf was called, and closing the TUN
        // removed the VPN network.
        assertEquals(Status.Stopped, activity.serviceStatus.value)
        assertTrue(shadowOf(vpn()).isStoppedBySelf)
        assertEquals(false, call("isVpnConnected").value)
    }

    @Test
    fun connectWithoutConfigAlertsAndStaysStopped() {
        val alerts = mutableListOf<Alert>()
        (vpn().onBind(Intent()) as BoxService.Binder).register(object : ServiceConnection.Callback {
            override fun onServiceStatusChanged(status: Status) {}
            override fun onServiceAlert(type: Alert, message: String?) {
                alerts += type
            }
        })
        // No consent dialog is needed, so connect reaches the service, and with no writeConfig in
        // this test the start fails on an empty configuration.
        ShadowVpnService.setPrepareResult(null)
        call("connect")
        assertEquals(listOf(Alert.EmptyConfiguration), alerts)
        assertEquals(Status.Stopped, activity.serviceStatus.value)
        // This test never granted the notification permission, so connect asks for it.
        assertTrue(POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun startApiServiceRunsTheEngineWithoutTun() {
        call("writeConfig", "de-1", "global")
        call("startApiService")
        val service = running(Intent(activity, ProxyService::class.java)) as ProxyService
        // ProxyService passes no VpnService, so tunFd is -1, and Box sets running once start()
        // succeeds.
        assertTrue(service.box.engine!!.running && service.box.engine!!.tunFd == -1)
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun writeConfigReplacesTheFileAndNeedsAnActivity() {
        call("writeConfig", "de-1", "global")
        call("writeConfig", "us-2", "rule")
        // The second write replaces the whole file rather than merging it: only us-2 and rule
        // remain.
        assertEquals("""{"select":"us-2","mode":"rule"}""", File(activity.getExternalFilesDir(null), "config.json").readText())
        // Destroying the activity clears AppContext.currentActivity through the delegate wrapper,
        // so the next writeConfig has no activity and rejects.
        controller.destroy()
        assertNotNull(call("writeConfig", "de-1", "global").error)
    }

    @Test
    fun queryDnsFollowsCnamesAndRejectsLoopsAndErrors() {
        // b.test points to a.test, while x.test and y.test point to each other, forming a loop.
        val dns = DnsServer("a.test A 192.0.2.1\nb.test CNAME a.test\nx.test CNAME y.test\ny.test CNAME x.test")
        // DnsServer answers only records named exactly, so an answer named a.test with type 1 for
        // b.test shows that LinkApi followed the CNAME itself.
        val answer = JSONObject(call("queryDns", "b.test", dns.url).value as String).getJSONArray("Answer").getJSONObject(0)
        assertEquals("a.test 1 192.0.2.1", "${answer["name"]} ${answer["type"]} ${answer["data"]}")
        // The x.test and y.test loop must end in a DNS_ERROR rejection rather than run forever.
        assertEquals("DNS_ERROR", call("queryDns", "x.test", dns.url).error!!.code)
        // Replacing dns with no gives the path /no-query, for which the server has no handler.
        assertEquals("DNS_ERROR", call("queryDns", "a.test", dns.url.replace("dns", "no")).error!!.code)
        dns.stop()
    }

    @Test
    fun httpRequestGivesTheResponseOrRejects() {
        val dns = DnsServer("a.test A 192.0.2.1")
        // The Java HTTP server normalizes header names, so Content-Type arrives as Content-type.
        val ok = call("httpRequest", "${dns.url}?name=a.test", "GET", mapOf("Accept" to "text/plain"), null).value as Map<*, *>
        assertEquals(listOf(200, "OK", true, "application/dns-json"), listOf(ok["status"], ok["statusText"], ok["ok"], (ok["headers"] as Map<*, *>)["Content-type"]))
        assertEquals(0, JSONObject(ok["body"] as String)["Status"])
        val missing = call("httpRequest", dns.url.replace("dns", "no"), "GET", null, null).value as Map<*, *>
        // An HTTP error such as 404 still resolves, with ok false; only a failed connection
        // rejects, as after dns.stop() below.
        assertEquals(listOf(404, false, true), listOf(missing["status"], missing["ok"], "404" in missing["body"] as String))
        dns.stop()
        assertEquals("REQUEST_ERROR", call("httpRequest", dns.url, "GET", null, null).error!!.code)
    }

    @Test
    fun backMovesTheTaskBackUpToAndroid11() {
        // SDK_INT is 30 (Android 11) for the first back press and 35 for the second; the first
        // must leave the activity running, and the second must finish it.
        setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        activity.onBackPressed()
        setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
