/*
 * Drives the whole app under Robolectric. launchApp builds and resumes MainActivity. call invokes
 * a LinkApi function through AppContext, settles the main thread and waits for the promise. The
 * Services shadow creates each started or bound service once per component and keeps it in
 * services. It also posts that service's onStartCommand or onBind result to the main looper. The
 * Tun shadow gives establish() a temp-file descriptor and registers a VPN network owned by the app
 * until the descriptor closes. The launch test makes all this a command-line entry driven by
 * system properties.
 */
package com.torlafen.link

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import dns.DnsServer
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

/**
 * One instance per component, so a start and a later bind reach the same service object; launchApp
 * clears it, so each launch begins with none.
 */
private val services = HashMap<ComponentName, Service>()

fun launchApp() = Robolectric.buildActivity(MainActivity::class.java).setup().also { services.clear() }

/**
 * settle() first runs the main-thread work the call posts, such as a service start or bind, and
 * then await blocks on the promise for up to 30 seconds.
 */
fun call(function: String, vararg args: Any?) = AppContext.call("LinkApi", function, *args).also { settle() }.await()

/** Runs the main thread's work until it has had none for half a second, while background work goes on. */
fun settle() {
    // Counts consecutive 10 ms checks with an idle looper: 50 of them make the half second, and
    // any queued work resets the count to 0.
    var quiet = 0
    while (quiet < 50) {
        quiet = if (shadowOf(Looper.getMainLooper()).isIdle) quiet + 1 else 0
        // Runs what is queued now, including work that background threads posted since the last
        // pass.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * The service is only created here; the shadow below calls its onStartCommand or onBind itself.
 */
fun running(intent: Intent) = services.getOrPut(intent.component!!) {
    @Suppress("UNCHECKED_CAST")
    Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().get()
}

/** The start: launches the app, starts the DNS stand-in on -Dzone (-Dport), makes the LinkApi calls of -Dcalls. */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun launch() {
        // Without -Dzone no DNS server starts; the port default of 0 lets the system pick a free
        // port.
        val dns = System.getProperty("zone")?.let { DnsServer(File(it).readText(), System.getProperty("port", "0").toInt()) }
        dns?.let { println("DNS-over-HTTPS stand-in: ${it.url}") }
        // The user has given the VPN consent and the notification permission.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS)
        val activity = launchApp().get()
        val root = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).delegate.rootComponent
        println("${activity.application.javaClass.simpleName} created, ${activity.javaClass.simpleName} resumed, React root $root")
        // -Dcalls holds calls separated by semicolons, each a function name and its arguments
        // separated by whitespace, where the word null becomes a null argument. For example,
        // "writeConfig de-1 global; connect" makes two calls, the first with two string arguments.
        for (call in System.getProperty("calls", "").split(';').filter { it.isNotBlank() }) {
            val words = call.trim().split(Regex("\\s+")).map { if (it == "null") null else it }
            // The promise prints as "resolved value" or "rejected code: message", followed by the
            // activity's status after the call.
            println("${call.trim()} -> ${call(words[0]!!, *words.drop(1).toTypedArray())}; serviceStatus ${activity.serviceStatus.value}")
        }
        dns?.stop()
    }

    /** Android's part for services, which Robolectric leaves undone. */
    @Implements(className = "android.app.ContextImpl")
    class Services : ShadowContextImpl() {
        @Implementation
        override fun startForegroundService(service: Intent): ComponentName? {
            // Posted rather than run at once, as Android also calls onStartCommand later on the
            // main thread; startId is 1 every time.
            Handler(Looper.getMainLooper()).post { running(service).onStartCommand(service, 0, 1) }
            return service.component
        }

        @Implementation
        override fun bindService(service: Intent, connection: ServiceConnection, flags: Int): Boolean {
            // The connection gets whatever onBind returns, so a plain intent to VPNService yields
            // its BoxService binder; true reports the bind as accepted.
            Handler(Looper.getMainLooper()).post { connection.onServiceConnected(service.component, running(service).onBind(service)) }
            return true
        }
    }

    /** Android's part of the TUN: a descriptor, and the app's VPN network while it is open. */
    @Implements(VpnService.Builder::class)
    class Tun {
        @Implementation
        fun establish(): ParcelFileDescriptor {
            val application = RuntimeEnvironment.getApplication()
            val connectivity = shadowOf(application.getSystemService(ConnectivityManager::class.java))
            val network = ShadowNetwork.newInstance(100)
            connectivity.addNetwork(network, null)
            // The owner is the app's own uid, so an ownership check by package name sees this
            // app's VPN; LinkApiTest renames that uid to see another app's.
            connectivity.setNetworkCapabilities(network, NetworkCapabilities().addTransportType(NetworkCapabilities.TRANSPORT_VPN).setOwnerUid(application.applicationInfo.uid))
            // A real open file gives an fd other than -1; closing it also removes the VPN network,
            // as a VPN ends when its TUN closes.
            return object : ParcelFileDescriptor(open(File.createTempFile("tun", null), MODE_READ_WRITE)) {
                override fun close() {
                    super.close()
                    connectivity.removeNetwork(network)
                }
            }
        }
    }
}
