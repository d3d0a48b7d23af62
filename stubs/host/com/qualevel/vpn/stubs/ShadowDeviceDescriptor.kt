// Stand-in for the device (the TUN interface) under Robolectric: a shadow of
// android.os.ParcelFileDescriptor that extends Robolectric's own with detachFd, which on the JVM
// fails (libcore's FileDescriptor members are missing). As on a device, detachFd returns the open
// fd and leaves it open: the caller (a native library) owns it from then on.
package com.qualevel.vpn.stubs

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers

@Implements(ParcelFileDescriptor::class)
class ShadowDeviceDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    protected fun detachFd(): Int {
        val fd = getFd()
        // The Java side forgets the number, so closing it below leaves the fd open.
        ReflectionHelpers.setField(getFileDescriptor(), "fd", -1)
        close()
        return fd
    }
}
