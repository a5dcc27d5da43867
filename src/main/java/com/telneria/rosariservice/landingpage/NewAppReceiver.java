/*
 * Counts down the static rosariservice.totalnumberofapps once per received broadcast. When the
 * count reaches zero, it sends both the appsapkfinished and appsapkfinishednew broadcasts. If the
 * count is already zero or below, a broadcast changes nothing.
 */
package com.telneria.rosariservice.landingpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telneria.rosariservice.rosariservice;

public class NewAppReceiver extends BroadcastReceiver {

    private static final String TAG = "NewAppReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

            if(rosariservice.totalnumberofapps>0){
                rosariservice.totalnumberofapps--;
                Log.d(TAG, "totalnumberofapps number of apps :"+rosariservice.totalnumberofapps);
                // For example, a count of 1 drops to 0 and both broadcasts fire. Any later
                // broadcasts are ignored until the counter is raised above zero again.
                if(rosariservice.totalnumberofapps==0){
                    Log.d(TAG, "totalnumberofapps number of apps : 00000");
                    Intent i = new Intent("com.telneria.rosariservice.appsapkfinished");
                    context.sendBroadcast(i);
                    Intent inew = new Intent("com.telneria.rosariservice.appsapkfinishednew");
                    context.sendBroadcast(inew);
                }

                else
                    Log.d(TAG, "number of apps :"+rosariservice.totalnumberofapps);
            }


    }
}
