/*
 * Carries one block of correction bytes as an array with its length.
 */
package com.qx.wz.dj.rtcm;

/**
 * RTCM差分数据片段
 */
public class RtcmSnippet {
    private byte[] data;
    private int length;

    public RtcmSnippet(byte[] data, int offset, int length) {
        this.data = new byte[length];
        // The copy separates the snippet from the caller's buffer, so the caller may reuse that
        // buffer. If offset plus length runs past the source array, arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(data, offset, this.data, 0, length);
        this.length = length;
    }

    /**
     * 获取RTCM数据
     *
     * @return RTCM字节
     */
    public byte[] getData() {
        return data;
    }

    /**
     * 获取RTCM数据长度
     *
     * @return 字节数
     */
    public int getLength() {
        return length;
    }
}
