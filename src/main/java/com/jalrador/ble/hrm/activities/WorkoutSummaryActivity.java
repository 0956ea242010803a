/*
 * Shows a past workout's chart and map inside a scroll view, with buttons to close, page up and
 * page down, and menu items to share the workout as TCX or as CSV text. To show the requested
 * workout it makes that workout the active id held by HeartRateUtil, remembers the previous id,
 * and writes the previous id back in onDestroy. Touch listeners on two overlay images stop the
 * scroll view from intercepting drags so those drags reach the views beneath them, and updateUi
 * refreshes both fragments.
 */
package com.jalrador.ble.hrm.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.jalrador.ble.hrm.HeartRateUtil;
import com.jalrador.ble.hrm.chart.ChartFragment;
import com.jalrador.ble.hrm.fragments.BleMapFragment;
import com.jalrador.htc.ble.hrm.R;

public class WorkoutSummaryActivity extends PaymentActivity 
{
   private static final String LOGTAG             = "JPTEST";
   /**
    * Distance each scroll button moves, in density-independent pixels; it is converted to pixels
    * on each click.
    */
   private static final int    SCROLL_AMOUNT_DP  = 200;
   
   private ChartFragment       mChartFragment;
   private BleMapFragment      mBleMapFragment;
   /**
    * Active id found at creation, kept so onDestroy can put it back; it is -1 until onCreate runs.
    */
   private int                 mPreviousActiveWorkoutId = -1;
   private boolean             mNeedToRestoreWorkoutId;
   
   
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {      
      super.onCreate(savedInstanceState);        
      setContentView(R.layout.workout_summary);
      
      mPreviousActiveWorkoutId  = HeartRateUtil.getActiveWorkoutId(this);
      int requestedWorkoutId    = getIntent().getIntExtra("workoutId", -1);
      
      // A missing extra gives -1, so nothing changes. Example: with active id 3 and extra 5 the id
      // switches to 5 and the restore flag is set; with extra 3 the id is left alone and the flag
      // stays false, so onDestroy does not write it back.
      if( requestedWorkoutId >= 0 && requestedWorkoutId != mPreviousActiveWorkoutId )
      {
         mNeedToRestoreWorkoutId = true;
         HeartRateUtil.setActiveWorkoutId(this, requestedWorkoutId); // change to the one being shown
      }
      else
      {
         mNeedToRestoreWorkoutId = false;
      }      
      
      FragmentManager fragmentManager = getSupportFragmentManager();  
   
      // The fragments come from the layout set above, so setContentView must run first; a missing
      // fragment makes the calls below fail, whereas updateUi checks for null.
      mChartFragment    = (ChartFragment)   fragmentManager.findFragmentById(R.id.workoutSummaryChart);
      mBleMapFragment   = (BleMapFragment)  fragmentManager.findFragmentById(R.id.workoutSummaryMap);
      
      mChartFragment.disableLiveButton();   // can't go live from this view
      // Refreshing after the id switch means both fragments update once the requested workout is
      // active.
      mChartFragment.updateUi();
      mBleMapFragment.updateUi();
                  
      final ScrollView  mainScrollView    = (ScrollView)  findViewById(R.id.workoutSummaryScrollView);
      ImageView         transparentImage1 = (ImageView)   findViewById(R.id.transparent_image1);
      ImageView         transparentImage2 = (ImageView)   findViewById(R.id.transparent_image2);
      // On down and move the scroll view is told not to intercept, and returning false leaves the
      // event unconsumed so views beneath the image in the layout can receive it. On up
      // interception is allowed again and the event is consumed; any other action also returns
      // true.
      transparentImage1.setOnTouchListener(new ImageView.OnTouchListener() 
      {
          @Override
          public boolean onTouch(View view, MotionEvent event) 
          {
              boolean bReturn = true;
              
              switch(event.getAction()) 
              {
                  case MotionEvent.ACTION_DOWN: 
                  {
                      mainScrollView.requestDisallowInterceptTouchEvent(true);
                      bReturn = false;
                      break;
                  }
                  case MotionEvent.ACTION_UP: 
                  {
                      mainScrollView.requestDisallowInterceptTouchEvent(false);
                      bReturn = true;
                      break;
                  }
                  
                  case MotionEvent.ACTION_MOVE: 
                  {
                      mainScrollView.requestDisallowInterceptTouchEvent(true);
                      bReturn =  false;
                      break;
                  }
              }
              return bReturn;
          }
      });
      
      // Same handling as the first overlay image, applied to the second one.
      transparentImage2.setOnTouchListener(new ImageView.OnTouchListener() 
      {
          @Override
          public boolean onTouch(View view, MotionEvent event) 
          {
              boolean bReturn = true;
              
              switch(event.getAction()) 
              {
                  case MotionEvent.ACTION_DOWN: 
                  {
                      mainScrollView.requestDisallowInterceptTouchEvent(true);
                      bReturn = false;
                      break;
                  }
                  case MotionEvent.ACTION_UP: 
                  {
                      mainScrollView.requestDisallowInterceptTouchEvent(false);
                      bReturn = true;
                      break;
                  }
                  
                  case MotionEvent.ACTION_MOVE: 
                  {
                      mainScrollView.requestDisallowInterceptTouchEvent(true);
                      bReturn =  false;
                      break;
                  }
              }
              return bReturn;
          }
      });

      Button workoutSummaryCloseButton        = (Button) findViewById(R.id.workoutSummaryCloseButton);
      Button workoutSummaryScrollUpButton     = (Button) findViewById(R.id.workoutSummaryScrollUpButton);
      Button workoutSummaryScrollDownButton   = (Button) findViewById(R.id.workoutSummaryScrollDownButton);
      
      workoutSummaryCloseButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v) 
         {
            // onBackPressed can throw IllegalStateException, for instance when fragment
            // transactions run after the state has been saved; the exception is printed and the
            // activity stays open instead of crashing.
            try
            {  
               WorkoutSummaryActivity.this.onBackPressed();
            }
            catch (IllegalStateException ex)
            {
               ex.printStackTrace();
            }
         }
      });
      
      workoutSummaryScrollUpButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v) 
         {
            // Converts the dp constant for the current screen: at density 2.0, 200 dp becomes 400
            // px, and the cast drops any fraction.
            int px = (int) TypedValue.applyDimension
                           ( 
                              TypedValue.COMPLEX_UNIT_DIP, 
                              SCROLL_AMOUNT_DP, 
                              getResources().getDisplayMetrics()
                           );
            
            // A negative y offset scrolls toward the top.
            mainScrollView.smoothScrollBy(0, -px);
         }
      });
      
      workoutSummaryScrollDownButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v) 
         {
            int px = (int) TypedValue.applyDimension
                  ( 
                     TypedValue.COMPLEX_UNIT_DIP, 
                     SCROLL_AMOUNT_DP, 
                     getResources().getDisplayMetrics()
                  );
            
            mainScrollView.smoothScrollBy(0, px);
         }
      });
   }
   
   @Override
   public void onDestroy()
   {
      super.onDestroy();

      // The id is written back only when onCreate changed it, so a summary of the already active
      // workout leaves the id untouched.
      if( mNeedToRestoreWorkoutId )
      {
         HeartRateUtil.setActiveWorkoutId(this, mPreviousActiveWorkoutId); // change back to the previous workout id
      }
   }
   
   @Override
   protected void updateUi()
   {
      // The null checks cover a call made before onCreate has looked up the fragments.
      if( mChartFragment != null )
      {
         mChartFragment.updateUi();
      }
      
      if( mBleMapFragment != null )
      {
         mBleMapFragment.updateUi();
      }
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) 
   {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.workout_summary, menu);
      return true;
   }   
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) 
   {
       // Handle item selection
       switch (item.getItemId()) 
       {
           // TCX sharing and CSV text sharing are handled by inherited methods; unhandled items go
           // to the superclass.
           case R.id.menu_item_share_tcx:
               onShareTcxFileStage1Clicked();
               return true;
               
           case R.id.menu_item_share_text:
              onShareCsvTextFileClicked();
              return true;
              
           default:
               return super.onOptionsItemSelected(item);
       }
   }   
}
