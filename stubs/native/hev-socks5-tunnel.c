/*
 * Stand-in for the hev-socks5-tunnel native library (JNI, built with gcc for this machine).
 * Plain: it checks the YAML config names a socks5 port, keeps the running state, and reads the TUN
 * descriptor it is given on a thread, counting the packets and bytes the device sends (tx).
 * No TCP/IP stack and no SOCKS5 client: nothing comes back to the device (rx stays 0).
 * Natives are the static methods of com.qualevel.vpn.TProxyService.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t reader;
static int running;
static int started;
static int tun_fd = -1;
static int stop_pipe[2] = {-1, -1};
static jlong stats[4]; /* tx packets, tx bytes, rx packets, rx bytes */

/* The port under the top-level "socks5:" section, or 0. */
static int socks5_port(const char *path)
{
    FILE *file = fopen(path, "r");
    char line[512];
    int in_socks5 = 0;
    int port = 0;

    if (!file)
        return 0;
    while (fgets(line, sizeof(line), file)) {
        if (line[0] != ' ' && line[0] != '\t' && line[0] != '\n')
            in_socks5 = strncmp(line, "socks5:", 7) == 0;
        else if (in_socks5) {
            char *key = line + strspn(line, " \t");
            if (strncmp(key, "port:", 5) == 0)
                port = atoi(key + 5);
        }
    }
    fclose(file);
    return port > 0 && port < 65536 ? port : 0;
}

static void *read_device(void *unused)
{
    char buffer[65536];
    struct pollfd fds[2];

    (void) unused;
    fds[0].fd = tun_fd;
    fds[0].events = POLLIN;
    fds[1].fd = stop_pipe[0];
    fds[1].events = POLLIN;
    for (;;) {
        if (poll(fds, 2, -1) < 0) {
            if (errno == EINTR)
                continue;
            break;
        }
        if (fds[1].revents)
            return NULL;
        if (fds[0].revents & POLLIN) {
            ssize_t count = read(tun_fd, buffer, sizeof(buffer));
            if (count < 0 && (errno == EINTR || errno == EAGAIN))
                continue;
            if (count <= 0)
                break;
            pthread_mutex_lock(&lock);
            stats[0]++;
            stats[1] += count;
            pthread_mutex_unlock(&lock);
        } else if (fds[0].revents) {
            break;
        }
    }
    /* The device failed or was closed under us. */
    pthread_mutex_lock(&lock);
    running = 0;
    pthread_mutex_unlock(&lock);
    return NULL;
}

static jboolean stop_service(void)
{
    int was_started;

    pthread_mutex_lock(&lock);
    was_started = started;
    started = 0;
    running = 0;
    pthread_mutex_unlock(&lock);
    if (!was_started)
        return JNI_FALSE;
    if (write(stop_pipe[1], "x", 1) < 0) {
        /* The reader also ends when the device fails. */
    }
    pthread_join(reader, NULL);
    close(stop_pipe[0]);
    close(stop_pipe[1]);
    stop_pipe[0] = stop_pipe[1] = -1;
    tun_fd = -1; /* The caller keeps ownership of the descriptor. */
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_qualevel_vpn_TProxyService_TProxyStartService(JNIEnv *env, jclass clazz, jstring config_path, jint fd)
{
    const char *path;
    int port;

    (void) clazz;
    if (!config_path || fd < 0 || fcntl(fd, F_GETFD) < 0)
        return JNI_FALSE;
    path = (*env)->GetStringUTFChars(env, config_path, NULL);
    if (!path)
        return JNI_FALSE;
    port = socks5_port(path);
    (*env)->ReleaseStringUTFChars(env, config_path, path);
    if (!port)
        return JNI_FALSE;

    stop_service();
    if (pipe(stop_pipe) < 0)
        return JNI_FALSE;
    pthread_mutex_lock(&lock);
    tun_fd = fd;
    memset(stats, 0, sizeof(stats));
    running = 1;
    started = 1;
    pthread_mutex_unlock(&lock);
    if (pthread_create(&reader, NULL, read_device, NULL) != 0) {
        pthread_mutex_lock(&lock);
        running = started = 0;
        pthread_mutex_unlock(&lock);
        close(stop_pipe[0]);
        close(stop_pipe[1]);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_qualevel_vpn_TProxyService_TProxyStopService(JNIEnv *env, jclass clazz)
{
    (void) env;
    (void) clazz;
    return stop_service();
}

JNIEXPORT jboolean JNICALL
Java_com_qualevel_vpn_TProxyService_TProxyIsRunning(JNIEnv *env, jclass clazz)
{
    jboolean result;

    (void) env;
    (void) clazz;
    pthread_mutex_lock(&lock);
    result = running ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jlongArray JNICALL
Java_com_qualevel_vpn_TProxyService_TProxyGetStats(JNIEnv *env, jclass clazz)
{
    jlong values[4];
    jlongArray array;

    (void) clazz;
    pthread_mutex_lock(&lock);
    memcpy(values, stats, sizeof(values));
    pthread_mutex_unlock(&lock);
    array = (*env)->NewLongArray(env, 4);
    if (array)
        (*env)->SetLongArrayRegion(env, array, 0, 4, values);
    return array;
}
