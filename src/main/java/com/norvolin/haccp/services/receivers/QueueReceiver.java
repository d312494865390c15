/*
 * Forwards each result sent through this ResultReceiver to the Receiver set on it, on the thread
 * of the given Handler.
 */
package com.norvolin.haccp.services.receivers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Passes the push service's result on to the Receiver set on it.
 */
public class QueueReceiver extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver receiver;

    public QueueReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive while no Receiver is set are dropped, not kept for later.
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }
}
