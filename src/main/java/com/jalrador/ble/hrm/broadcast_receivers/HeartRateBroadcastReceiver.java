/*
 * Receives heart-rate and battery broadcasts and hands them to HeartRateUtil: a status message's
 * heart rate and RR array go to addHeartRate, and a battery update's level goes to
 * setBatteryLevel.
 */
package com.jalrador.ble.hrm.broadcast_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrador.ble.hrm.HeartRateUtil;

public class HeartRateBroadcastReceiver extends BroadcastReceiver 
{

   @Override
   public void onReceive(Context context, Intent intent) 
   {
      if( intent.getAction().equals("ACTION_STATUS_MESSAGE") )
      {
         // Missing extras read as -1 and a missing RR_UPDATE as null; both are passed on
         // unchanged.
         int heartRate = intent.getIntExtra("HEART_RATE_UPDATE", -1);
         intent.getIntExtra("EE_UPDATE", -1);
         
         int rrArray[] = intent.getIntArrayExtra("RR_UPDATE");
         
         HeartRateUtil.addHeartRate(context, heartRate, rrArray);
      }
      
      else if( intent.getAction().equals("ACTION_BATTERY_UPDATE") )
      {
         HeartRateUtil.setBatteryLevel( intent.getIntExtra("BATTERY_UPDATE", -1) );
      }

   }

}
