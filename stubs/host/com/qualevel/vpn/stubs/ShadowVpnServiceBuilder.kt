// Stand-in for the device (the TUN interface) under Robolectric: a shadow of
// android.net.VpnService.Builder. Robolectric's builder has no TUN (establish() returns null) and
// its String overloads fail on the JVM; this shadow hands the String overloads on to the
// InetAddress ones and gives establish() a real descriptor: a FIFO opened read-write, whose
// other side (lastDevice) a test may write to as if apps sent packets into the VPN.
// ShadowDeviceDescriptor lets detachFd hand that descriptor over.
package com.qualevel.vpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        realBuilder.addAddress(numericAddress(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        realBuilder.addRoute(numericAddress(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder =
        realBuilder.addDnsServer(numericAddress(address))

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val device = File(
            RuntimeEnvironment.getTempDirectory().createIfNotExists("vpn-device").toFile(),
            "tun-" + UUID.randomUUID()
        )
        check(ProcessBuilder("mkfifo", device.path).start().waitFor() == 0) { "mkfifo failed" }
        lastDevice = device
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    // Like InetAddress.parseNumericAddress on Android: literals only, never a name lookup.
    private fun numericAddress(address: String): InetAddress {
        val ipv4 = address.count { it == '.' } == 3 && address.all { it.isDigit() || it == '.' }
        val ipv6 = ':' in address && address.all { it.isDigit() || it in "abcdefABCDEF.:" }
        require(ipv4 || ipv6) { "Bad address: $address" }
        return InetAddress.getByName(address)
    }

    companion object {
        @Volatile
        @JvmStatic
        var lastDevice: File? = null
    }
}
