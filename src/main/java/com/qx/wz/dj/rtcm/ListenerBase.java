/*
 * Base for callback wrappers. Producers call sendCode or sendData from any thread, which posts a
 * Message to a Handler bound to the constructor's Looper. handleMessage then runs on that Looper's
 * thread and dispatches to onStatusChanged or onDataChanged, which subclasses override to call
 * mListener.
 */
package com.qx.wz.dj.rtcm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ListenerBase<Listener, Data> implements Handler.Callback {
    /**
     * Constant variables, so they can serve as case labels; STATUS carries the code in arg1 and
     * the text in obj, and DATA carries the payload in obj.
     */
    final int STATUS = 1;
    final int DATA = 2;
    Listener mListener;
    Handler handler;

    public ListenerBase(Listener listener, Looper looper) {
        handler = new Handler(looper, this);
        this.mListener = listener;
    }

    protected void onStatusChanged(int status, String msg) {
    }

    protected void onDataChanged(Data bean) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case STATUS:
                String innerMsg = Utils.getString(msg.obj);
                int status = msg.arg1;
                onStatusChanged(status, innerMsg);
                break;
            case DATA:
                Data bean = (Data) msg.obj;
                onDataChanged(bean);
                break;
        }
        // Returning false lets the Handler also run its own handleMessage, which for a plain
        // Handler does nothing.
        return false;
    }

    protected void sendCode(int status, String msg) {
        Message.obtain(handler, STATUS, status, 0, msg).sendToTarget();
    }

    protected void sendData(Data bean) {
        Message.obtain(handler, DATA, bean).sendToTarget();
    }

    public Listener getListener() {
        return mListener;
    }
}
