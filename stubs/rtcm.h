/*
 * Stand-in for librtcm, Qianxun's native RTCM library (outside code that can't be had here):
 * a small NTRIP 1.0 client. The caster's address is the environment variable QXWZ_CASTER,
 * host:port, default localhost:2101.
 */
#ifndef RTCM_H
#define RTCM_H

/* Reads QXWZ_CASTER. */
void rtcm_init(void);

/* Connects to the caster and sends "GET /<path> HTTP/1.0" with Basic dsk:dss; returns the socket, or -1. */
int rtcm_request(const char *path, const char *dsk, const char *dss);

/* Reads one line without its CR LF into buf; returns its length, or -1 when the connection ends first. */
int rtcm_read_line(int fd, char *buf, int size);

/* Writes line and CR LF; returns 0, or -1 when it can't. */
int rtcm_write_line(int fd, const char *line);

#endif
