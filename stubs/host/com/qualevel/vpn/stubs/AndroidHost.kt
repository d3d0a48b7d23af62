// Stand-in for the parts Android itself plays, under Robolectric (which only records them): it
// creates and starts the services the app started, destroys those stopped, answers the VPN consent
// dialog with OK, and delivers explicit broadcasts to manifest receivers that Robolectric did not
// register a matching filter for. Used by the start (AppStart) and by tests; call act() often.
package com.qualevel.vpn.stubs

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

object AndroidHost {
    // What VpnService.prepare answers until the user consents (Android's consent dialog).
    val vpnConsent: Intent = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var broadcastsSeen = 0

    fun reset() {
        services.clear()
        broadcastsSeen = 0
        ShadowVpnService.setPrepareResult(vpnConsent)
    }

    @Suppress("DEPRECATION")
    fun act(activity: Activity? = null) {
        val application = RuntimeEnvironment.getApplication()
        val host = shadowOf(application)
        while (true) {
            val intent = host.nextStoppedService ?: break
            intent.component?.className?.let(services::remove)?.destroy()
        }
        services.entries.removeAll { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { stopped -> if (stopped) controller.destroy() }
        }
        while (true) {
            val intent = host.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(name, true, application.classLoader) as Class<Service>
                Robolectric.buildService(type, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        val broadcasts = host.broadcastIntents
        while (broadcastsSeen < broadcasts.size) {
            val intent = broadcasts[broadcastsSeen++]
            val name = intent.component?.className ?: continue
            if (host.getReceiversForIntent(intent).isNotEmpty()) continue
            val receiver = Class.forName(name, true, application.classLoader)
                .getDeclaredConstructor().newInstance() as BroadcastReceiver
            receiver.onReceive(application, intent)
        }
        val request = activity?.let(::shadowOf)?.peekNextStartedActivityForResult() ?: return
        if (request.intent.component == vpnConsent.component) {
            shadowOf(activity).nextStartedActivityForResult
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
    }
}
