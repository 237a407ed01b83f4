/*
 * When a broadcast arrives, posts a reminder notification whose content text contains the days_buy
 * preference read as a string, passing the title and text to Utility.notificationBuild.
 */
package com.vellatro.anelloanticoncezionale.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.vellatro.anelloanticoncezionale.R;
import com.vellatro.anelloanticoncezionale.Utility;

public class BuyNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Log.d("ANELLO BUY NOT", "GIORNI Prima: " + prefs.getString("days_buy", null));
        Utility ut = new Utility();
        // The stored string goes into the notBuyContent format as it is, without being parsed.
        String content = context.getString(R.string.notBuyContent, prefs.getString("days_buy",null) );
        ut.notificationBuild(context, context.getString(R.string.notBuy), content);
    }

}
