/*
 * Holder for a coordinate-system list plus an int for the current one, returned by
 * Ndk.getCoordinateSystem, filled through setters and rendered by toString.
 */
package com.qx.wz.dj.rtcm;

import java.util.List;

public class QxCoordSysRsp {

    private List<QxCoordSys> qxCoordSysList;
    private int coordSysCurrent;

    public QxCoordSysRsp() {
    }

    /**
     * 获取坐标系列表
     *
     * @return {@link QxCoordSys}
     */
    public List<QxCoordSys> getQxCoordSysList() {
        return qxCoordSysList;
    }

    public void setQxCoordSysList(List<QxCoordSys> qxCoordSysList) {
        this.qxCoordSysList = qxCoordSysList;
    }

    /**
     * 获取当前坐标系
     *
     * @return serial
     */
    public int getCoordSysCurrent() {
        return coordSysCurrent;
    }

    public void setCoordSysCurrent(int coordSysCurrent) {
        this.coordSysCurrent = coordSysCurrent;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("coordSysCurrent:").append(coordSysCurrent);
        sb.append(" [");
        if (qxCoordSysList != null && qxCoordSysList.size() > 0) {
            for (QxCoordSys q : qxCoordSysList) {
                sb.append("{");
                if (q != null) {
                    sb.append(q.toString());
                }
                sb.append("},");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
