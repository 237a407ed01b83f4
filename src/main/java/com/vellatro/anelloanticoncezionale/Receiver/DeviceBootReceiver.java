/*
 * When a broadcast arrives, delegates to Utility.setNotification; a ParseException from that call
 * is only printed, so the log line is written in either case.
 */
package com.vellatro.anelloanticoncezionale.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vellatro.anelloanticoncezionale.Utility;

import java.text.ParseException;

public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Utility ut = new Utility();
        try {
            ut.setNotification(context);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.d("ANELLOBOOT","Impostata Schedulazione al BOOT");
    }

}
