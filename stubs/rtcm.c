/*
 * Stand-in for librtcm, Qianxun's native RTCM library (outside code that can't be had here):
 * a small NTRIP 1.0 client over POSIX sockets. See rtcm.h.
 */
#include "rtcm.h"

#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static char s_host[256] = "localhost";
static char s_port[16] = "2101";

void rtcm_init(void) {
    const char *caster = getenv("QXWZ_CASTER");
    const char *colon = caster == NULL ? NULL : strrchr(caster, ':');
    if (colon == NULL) {
        caster = "localhost:2101";
        colon = caster + 9;
    }
    snprintf(s_host, sizeof(s_host), "%.*s", (int) (colon - caster), caster);
    snprintf(s_port, sizeof(s_port), "%s", colon + 1);
}

static void base64(const char *in, char *out) {
    static const char table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t n = strlen(in), i;
    for (i = 0; i < n; i += 3) {
        unsigned v = (unsigned char) in[i] << 16;
        if (i + 1 < n) v |= (unsigned char) in[i + 1] << 8;
        if (i + 2 < n) v |= (unsigned char) in[i + 2];
        *out++ = table[v >> 18 & 63];
        *out++ = table[v >> 12 & 63];
        *out++ = i + 1 < n ? table[v >> 6 & 63] : '=';
        *out++ = i + 2 < n ? table[v & 63] : '=';
    }
    *out = 0;
}

static int write_all(int fd, const char *s, size_t n) {
    while (n > 0) {
        ssize_t sent = send(fd, s, n, MSG_NOSIGNAL);
        if (sent <= 0) return -1;
        s += sent;
        n -= sent;
    }
    return 0;
}

int rtcm_request(const char *path, const char *dsk, const char *dss) {
    struct addrinfo hints, *res, *ai;
    char user[512], auth[700], request[1024];
    int fd = -1;
    memset(&hints, 0, sizeof(hints));
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(s_host, s_port, &hints, &res) != 0) return -1;
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    if (fd < 0) return -1;
    snprintf(user, sizeof(user), "%s:%s", dsk, dss);
    base64(user, auth);
    snprintf(request, sizeof(request),
             "GET /%s HTTP/1.0\r\nUser-Agent: NTRIP qxwz-rtcm\r\nAuthorization: Basic %s\r\n\r\n", path, auth);
    if (write_all(fd, request, strlen(request)) != 0) {
        close(fd);
        return -1;
    }
    return fd;
}

int rtcm_read_line(int fd, char *buf, int size) {
    int n = 0;
    char c = 0;
    while (recv(fd, &c, 1, 0) == 1 && c != '\n') {
        if (n < size - 1) buf[n++] = c;
    }
    if (n == 0 && c != '\n') return -1;
    if (n > 0 && buf[n - 1] == '\r') n--;
    buf[n] = 0;
    return n;
}

int rtcm_write_line(int fd, const char *line) {
    return write_all(fd, line, strlen(line)) == 0 && write_all(fd, "\r\n", 2) == 0 ? 0 : -1;
}
