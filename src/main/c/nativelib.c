/* JNI side of com.zaltavex.cwget.NativeLib: datagrams to local (AF_UNIX) sockets. */
#include <jni.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <stddef.h>

/* Sends one datagram of length bytes to the socket named by path. A name that begins with '@'
 * is in the abstract namespace: the '@' stands for the leading zero byte. */
JNIEXPORT void JNICALL Java_com_zaltavex_cwget_NativeLib_sendBytesToUnixSocket(JNIEnv *env, jclass cls,
        jstring path, jbyteArray bytes, jint length)
{
    struct sockaddr_un addr;
    const char *name;
    size_t nameLen;
    socklen_t addrLen;
    jbyte *data;
    int fd;

    if (path == NULL || bytes == NULL || length < 0) return;
    if (length > (*env)->GetArrayLength(env, bytes)) length = (*env)->GetArrayLength(env, bytes);
    name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL) return;
    nameLen = strlen(name);
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    if (nameLen >= sizeof(addr.sun_path)) nameLen = sizeof(addr.sun_path) - 1;
    memcpy(addr.sun_path, name, nameLen);
    if (name[0] == '@') {
        addr.sun_path[0] = 0;
        addrLen = offsetof(struct sockaddr_un, sun_path) + nameLen;
    } else {
        addrLen = offsetof(struct sockaddr_un, sun_path) + nameLen + 1;
    }
    (*env)->ReleaseStringUTFChars(env, path, name);

    fd = socket(AF_UNIX, SOCK_DGRAM, 0);
    if (fd < 0) return;
    data = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (data != NULL) {
        sendto(fd, data, (size_t) length, MSG_DONTWAIT, (struct sockaddr *) &addr, addrLen);
        (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    }
    close(fd);
}
