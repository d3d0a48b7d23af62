// Stand-in for the libXray library (gomobile AAR): the controller the app registers so the core can
// protect its sockets from the VPN. Written from its caller (XrayVpnService).
package libXray

interface DialerController {
    fun protectFd(fd: Long): Boolean
}
