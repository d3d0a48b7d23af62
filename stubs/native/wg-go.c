/*
 * Stand-in for WireGuard's libwg-go (JNI, built with gcc for this machine), answering the static
 * natives of com.wireguard.android.backend.GoBackend. Plain: wgTurnOn checks the UAPI settings
 * (private_key, peers' public_key, key=value lines) and the TUN descriptor, and keeps them in a
 * handle table; no packet is encrypted or sent. The sockets are real UDP sockets, so
 * VpnService.protect can take them; wgGetConfig answers the settings with each peer's counters
 * (no handshake has happened, so they are 0).
 */
#include <jni.h>
#include <ctype.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_TUNNELS 16

struct tunnel {
    int in_use;
    int tun_fd;
    int socket_v4;
    int socket_v6;
    char *settings;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct tunnel tunnels[MAX_TUNNELS]; /* handle = index + 1 */

static int hex_key(const char *value, size_t length)
{
    size_t i;

    if (length != 64)
        return 0;
    for (i = 0; i < length; i++)
        if (!isxdigit((unsigned char) value[i]))
            return 0;
    return 1;
}

/* Every line is key=value; private_key and each public_key are 64 hex digits. */
static int valid_settings(const char *settings)
{
    const char *line = settings;
    int has_private_key = 0;

    while (*line) {
        const char *end = strchr(line, '\n');
        const char *equals;
        size_t length = end ? (size_t) (end - line) : strlen(line);

        if (length > 0) {
            equals = memchr(line, '=', length);
            if (!equals || equals == line)
                return 0;
            if (strncmp(line, "private_key=", 12) == 0) {
                if (!hex_key(equals + 1, length - 12))
                    return 0;
                has_private_key = 1;
            } else if (strncmp(line, "public_key=", 11) == 0 && !hex_key(equals + 1, length - 11)) {
                return 0;
            }
        }
        if (!end)
            break;
        line = end + 1;
    }
    return has_private_key;
}

static struct tunnel *find(jint handle)
{
    if (handle < 1 || handle > MAX_TUNNELS || !tunnels[handle - 1].in_use)
        return NULL;
    return &tunnels[handle - 1];
}

JNIEXPORT jint JNICALL
Java_com_wireguard_android_backend_GoBackend_wgTurnOn(JNIEnv *env, jclass clazz, jstring ifname, jint tun_fd, jstring settings)
{
    const char *text;
    int handle = -1;
    int i;

    (void) clazz;
    if (!ifname || !settings || (*env)->GetStringUTFLength(env, ifname) == 0)
        return -1;
    if (tun_fd < 0 || fcntl(tun_fd, F_GETFD) < 0)
        return -1;
    text = (*env)->GetStringUTFChars(env, settings, NULL);
    if (!text)
        return -1;
    pthread_mutex_lock(&lock);
    if (valid_settings(text)) {
        for (i = 0; i < MAX_TUNNELS; i++) {
            if (!tunnels[i].in_use) {
                tunnels[i].settings = strdup(text);
                if (!tunnels[i].settings)
                    break;
                tunnels[i].in_use = 1;
                tunnels[i].tun_fd = tun_fd;
                tunnels[i].socket_v4 = -1;
                tunnels[i].socket_v6 = -1;
                handle = i + 1;
                break;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, settings, text);
    return handle;
}

JNIEXPORT void JNICALL
Java_com_wireguard_android_backend_GoBackend_wgTurnOff(JNIEnv *env, jclass clazz, jint handle)
{
    struct tunnel *tunnel;

    (void) env;
    (void) clazz;
    pthread_mutex_lock(&lock);
    tunnel = find(handle);
    if (tunnel) {
        /* The descriptor was detached to this side, so it is closed here. */
        close(tunnel->tun_fd);
        if (tunnel->socket_v4 >= 0)
            close(tunnel->socket_v4);
        if (tunnel->socket_v6 >= 0)
            close(tunnel->socket_v6);
        free(tunnel->settings);
        memset(tunnel, 0, sizeof(*tunnel));
    }
    pthread_mutex_unlock(&lock);
}

static jint get_socket(jint handle, int family)
{
    struct tunnel *tunnel;
    int *slot;
    jint fd = -1;

    pthread_mutex_lock(&lock);
    tunnel = find(handle);
    if (tunnel) {
        slot = family == AF_INET ? &tunnel->socket_v4 : &tunnel->socket_v6;
        if (*slot < 0)
            *slot = socket(family, SOCK_DGRAM | SOCK_CLOEXEC, 0);
        fd = *slot;
    }
    pthread_mutex_unlock(&lock);
    return fd;
}

JNIEXPORT jint JNICALL
Java_com_wireguard_android_backend_GoBackend_wgGetSocketV4(JNIEnv *env, jclass clazz, jint handle)
{
    (void) env;
    (void) clazz;
    return get_socket(handle, AF_INET);
}

JNIEXPORT jint JNICALL
Java_com_wireguard_android_backend_GoBackend_wgGetSocketV6(JNIEnv *env, jclass clazz, jint handle)
{
    (void) env;
    (void) clazz;
    return get_socket(handle, AF_INET6);
}

/* The settings without the replace_* commands, each peer followed by its counters. */
JNIEXPORT jstring JNICALL
Java_com_wireguard_android_backend_GoBackend_wgGetConfig(JNIEnv *env, jclass clazz, jint handle)
{
    static const char counters[] =
        "rx_bytes=0\ntx_bytes=0\nlast_handshake_time_sec=0\nlast_handshake_time_nsec=0\n";
    struct tunnel *tunnel;
    char *result = NULL;
    jstring answer = NULL;

    (void) clazz;
    pthread_mutex_lock(&lock);
    tunnel = find(handle);
    if (tunnel) {
        size_t peers = 0;
        const char *line;
        char *out;

        for (line = tunnel->settings; (line = strstr(line, "public_key=")); line++)
            peers++;
        result = malloc(strlen(tunnel->settings) + 2 + peers * sizeof(counters));
        out = result;
        for (line = tunnel->settings; result && *line;) {
            const char *end = strchr(line, '\n');
            size_t length = end ? (size_t) (end - line) : strlen(line);

            if (length > 0 && strncmp(line, "replace_", 8) != 0) {
                memcpy(out, line, length);
                out += length;
                *out++ = '\n';
                if (strncmp(line, "public_key=", 11) == 0) {
                    memcpy(out, counters, sizeof(counters) - 1);
                    out += sizeof(counters) - 1;
                }
            }
            if (!end)
                break;
            line = end + 1;
        }
        if (result)
            *out = '\0';
    }
    pthread_mutex_unlock(&lock);
    if (result) {
        answer = (*env)->NewStringUTF(env, result);
        free(result);
    }
    return answer;
}

JNIEXPORT jstring JNICALL
Java_com_wireguard_android_backend_GoBackend_wgVersion(JNIEnv *env, jclass clazz)
{
    (void) clazz;
    return (*env)->NewStringUTF(env, "stand-in");
}
