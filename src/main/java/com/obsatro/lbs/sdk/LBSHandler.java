package com.obsatro.lbs.sdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * <code> LBSHandler </code> is used by the LBSOperation objects on its operations allows the notification
 * of the SDK user when operation is completed or in error status. It simply
 * wraps the communication between the internal Thread pool and the UI SDK user
 * Thread
 * 
 * 
 */
final class LBSHandler extends Handler {

    private LBSOperation operation;

    public LBSHandler(LBSOperation parentOperation) {
        this.operation = parentOperation;
    }

    @Override
    public void handleMessage(Message msg) {
        // Status is recorded for every message, so getStatus reflects START, ERROR or SUCCESS as
        // each arrives on the handler's thread.
        operation.status = msg.what;
        switch (msg.what) {
            case LBSOperation.SUCCESS:
                // Text results are already stored by parseData before SUCCESS is sent, so the raw
                // response string in msg.obj must not replace data.
                if (operation.type != LBSOperation.TYPE_TEXT) {
                    operation.data = msg.obj;
                }
                operation.callListener(operation.payload);
                break;
            case LBSOperation.ERROR:
                Exception e = (Exception) msg.obj;
                if (TTMapView.DEBUG)
                    Log.i("HttpConn", "Connection failed." + e.toString());
                // Only bitmap operations notify the listener on error, with data cleared to null;
                // text and raw errors reach no listener.
                if (operation.type == LBSOperation.TYPE_BITMAP) {
                    operation.data = null;
                    operation.callListener(operation.payload);
                }
                break;
            case LBSOperation.START:
                if (TTMapView.DEBUG)
                    Log.d("HttpConn", "Starting connection...");
        }
    }
}
