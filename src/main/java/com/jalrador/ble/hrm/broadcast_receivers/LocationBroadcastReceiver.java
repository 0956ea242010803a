/*
 * Feeds location fixes from broadcasts into a Google Maps LocationSource listener. onReceive
 * copies the fix from the broadcast extras into a single reused Location and forwards it. activate
 * stores the map's listener and at once replays the latest fix, or HeartRateUtil.mMyLastLocation
 * if no broadcast has arrived yet, while deactivate drops the listener so later fixes are ignored.
 */
package com.jalrador.ble.hrm.broadcast_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.maps.LocationSource;
import com.jalrador.ble.hrm.HeartRateUtil;

public class LocationBroadcastReceiver extends BroadcastReceiver implements LocationSource
{

   public static final String ACTION = "LOCATION_JALRADOR_BLE";
   
   public static final String LATITUDE = "LATITUDE";
   public static final String LONGITUDE = "LONGITUDE";
   public static final String ALTITUDE = "ALTITUDE";
   public static final String ACCURACY = "ACCURACY";
   public static final String BEARING = "BEARING";
   public static final String PROVIDER = "PROVIDER";
   public static final String SPEED = "SPEED";
   public static final String TIME = "TIME";
   
   private OnLocationChangedListener   mOnLocationChangedListener;   
   /**
    * One object is reused for every fix and handed to the listener each time, so a listener sees
    * its fields change on the next broadcast.
    */
   private Location                    mLocation                  = new Location("");
   /**
    * Set once any fix is known, either from a broadcast or from the seed in activate; until then
    * activate has nothing to replay.
    */
   private boolean                     mIsFirstLocationReceived;
   
   @Override
   public void activate(OnLocationChangedListener listener) 
   {
      mOnLocationChangedListener = listener;
      
      if ( mOnLocationChangedListener != null )
      {         
         if( !mIsFirstLocationReceived && HeartRateUtil.mMyLastLocation != null  )
         {
            // This assignment makes mLocation the same object as HeartRateUtil.mMyLastLocation, so
            // later broadcasts write their fields into that object.
            mLocation = HeartRateUtil.mMyLastLocation;
            mIsFirstLocationReceived = true;
         }
         
         if( mIsFirstLocationReceived )
         {
            this.onLocationChanged(mLocation);
         }
      }
   }

   @Override
   public void deactivate() 
   {
      mOnLocationChangedListener = null;        
   }
   
   public void onLocationChanged(Location location)
   {
      if (mOnLocationChangedListener != null) 
      {
         mOnLocationChangedListener.onLocationChanged(location);
      }      
   }


   @Override
   public void onReceive(Context context, Intent intent) 
   {
      if( intent.getAction().equals(ACTION) )
      {
         // Missing extras read as 0, and a missing provider as null.
         double        latitude = intent.getDoubleExtra    (LATITUDE,  0);
         double        longitude = intent.getDoubleExtra   (LONGITUDE, 0);
         double        altitude = intent.getDoubleExtra    (ALTITUDE,  0);
         float         accuracy = intent.getFloatExtra     (ACCURACY,  0);
         float         bearing = intent.getFloatExtra      (BEARING,   0);
         String        provider = intent.getStringExtra    (PROVIDER);
         float         speed = intent.getFloatExtra        (SPEED,     0);
         long          time = intent.getLongExtra          (TIME,      0);
         
         mLocation.setLatitude(latitude);
         mLocation.setLongitude(longitude);
         mLocation.setAltitude(altitude);
         mLocation.setAccuracy(accuracy);
         mLocation.setBearing(bearing);
         mLocation.setProvider(provider);
         mLocation.setSpeed(speed);
         mLocation.setTime(time);
         
         mIsFirstLocationReceived = true;
         
         this.onLocationChanged(mLocation);
      }
   }

}
