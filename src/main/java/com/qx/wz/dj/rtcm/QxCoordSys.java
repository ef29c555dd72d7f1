/*
 * Mutable holder for one coordinate system's name. The tests expect these names to match the
 * caster's mount names.
 */
package com.qx.wz.dj.rtcm;

/**
 * 坐标系信息
 */
public class QxCoordSys {
    private String name;

    public QxCoordSys() {
    }

    /**
     * 获取坐标系名称
     *
     * @return 名称
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "name:" + name;
    }
}
