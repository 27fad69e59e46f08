/*
 * Stand-in for the phone's android.net.LocalSocket: Robolectric's own cannot create a socket.
 * This shadow makes a real kernel AF_UNIX socket through JNA (constructor with a type, bind in
 * the abstract namespace, available and read of one datagram, close), so datagrams sent by
 * NativeLib.sendBytesToUnixSocket reach the app's receive loops.
 */
package com.zaltavex.cwget.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    interface LibC extends Library {
        LibC C = Native.load("c", LibC.class);
        int socket(int domain, int type, int protocol);
        int bind(int fd, byte[] addr, int len);
        int ioctl(int fd, long request, IntByReference arg);
        int recv(int fd, byte[] buf, long len, int flags);
        int close(int fd);
    }

    private static final int AF_UNIX = 1, FIONREAD = 0x541B, MSG_DONTWAIT = 0x40;
    private int fd = -1;

    @Implementation
    protected void __constructor__(int sockType) {
        fd = LibC.C.socket(AF_UNIX, sockType == LocalSocket.SOCKET_DGRAM ? 2 : 1, 0);
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        byte[] name = endpoint.getName().getBytes(StandardCharsets.UTF_8);
        byte[] addr = new byte[2 + 1 + name.length];
        addr[0] = AF_UNIX; // sun_family, little-endian; sun_path starts with the abstract zero
        System.arraycopy(name, 0, addr, 3, name.length);
        if (fd < 0 || LibC.C.bind(fd, addr, addr.length) != 0) {
            throw new IOException("bind failed: " + endpoint.getName());
        }
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int available() {
                IntByReference n = new IntByReference();
                return LibC.C.ioctl(fd, FIONREAD, n) == 0 ? n.getValue() : 0;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (len == 0) return 0;
                byte[] buf = new byte[len];
                int n = LibC.C.recv(fd, buf, len, MSG_DONTWAIT);
                if (n > 0) System.arraycopy(buf, 0, b, off, n);
                return Math.max(n, 0);
            }

            @Override
            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }
        };
    }

    @Implementation
    protected void close() {
        if (fd >= 0) LibC.C.close(fd);
        fd = -1;
    }
}
