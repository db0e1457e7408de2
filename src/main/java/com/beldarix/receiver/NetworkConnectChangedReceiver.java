/*
 * Relays each received broadcast to a listener set after construction through setListener;
 * broadcasts that arrive before a listener is set, or while it is null, are dropped.
 */
package com.beldarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registering and unregistering this receiver with the system is left to the code that creates it.
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {

    private ReceiverListener listener;

    public void setListener(ReceiverListener l){
        listener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(listener != null){
            listener.onChanged(context, intent);
        }
    }

    public interface ReceiverListener{
        void onChanged(Context context, Intent intent);
    }

}
