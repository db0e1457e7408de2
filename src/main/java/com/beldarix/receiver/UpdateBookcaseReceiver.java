/*
 * Passes every received broadcast straight to the listener given at construction, so the caller
 * decides what reacting to a bookcase update means.
 */
package com.beldarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateBookcaseReceiver extends BroadcastReceiver {

    private ReceiverListener listener;

    public UpdateBookcaseReceiver(ReceiverListener l){
        listener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onChanged(context, intent);
    }

    public interface ReceiverListener{
        void onChanged(Context context, Intent intent);
    }
}
