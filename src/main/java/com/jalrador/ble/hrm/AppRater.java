/*
 * Decides on each app launch whether to show a rate-the-app dialog, keeping a launch count, a
 * first-launch time and a dontshowagain flag in the "apprater" preferences. app_launched updates
 * the counters and calls showRateDialog once both thresholds are met; the dialog's buttons write
 * through the same editor, either stopping prompts for good or restarting the day count.
 */
package com.jalrador.ble.hrm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.view.WindowManager;

import com.jalrador.htc.ble.hrm.R;

public class AppRater {
  /**
   * Package name placed in the market link; the dialog appears only if some activity can handle
   * that link.
   */
  private final static String APP_PNAME = "com.jalrador.htc.ble.hrm";

  private final static int LAUNCHES_UNTIL_PROMPT = 5;
  private final static int DAYS_UNTIL_PROMPT = 5;//Min number of days

  public static void app_launched(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);

    // Once the flag is set everything is skipped, so the counters stop growing.
    if (prefs.getBoolean("dontshowagain",false)) {
      return;
    }

    final SharedPreferences.Editor editor = prefs.edit();

    //Increment launch Counter
    long launch_count = prefs.getLong("launch_count",0) + 1;
    editor.putLong("launch_count",launch_count);

    //Get date of first launch
    Long date_firstLaunch = prefs.getLong("date_firstlaunch",0);
    // Zero means no first launch was recorded, so the current time is stored and the day count
    // starts now.
    if (date_firstLaunch == 0) {
      date_firstLaunch = System.currentTimeMillis();
      editor.putLong("date_firstlaunch",date_firstLaunch);
    }

    // Wait at least n days before opening
    if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
      // Both thresholds must hold: with 5 and 5, the prompt comes from the fifth launch once 5 *
      // 86,400,000 = 432,000,000 ms have passed since the stored first launch.
      if (System.currentTimeMillis() >= date_firstLaunch +
                                        (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
        showRateDialog(context,editor);
      }
    }

    // Applied after showRateDialog returns, so counters are saved whether or not the dialog opens;
    // the buttons apply the same editor again later.
    editor.apply();
  }

  private static void showRateDialog(final Context context,final SharedPreferences.Editor editor) {
    final Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + APP_PNAME));

    if (context.getPackageManager().queryIntentActivities(intent,0).size() > 0) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      Resources resources = context.getResources();

      String appName = resources.getString(R.string.app_name);


      builder.setTitle(resources.getString(R.string.rateString) + " " + appName);
      builder.setMessage(resources.getString(R.string.ifYouEnjoyUsingString) +
                         " " + appName + resources.getString(R.string.pleaseRateString));

      builder.setPositiveButton(resources.getString(R.string.rateString),new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog,int which) {
          dialog.dismiss();
          context.startActivity(intent);

          if (editor != null) {
            editor.putBoolean("dontshowagain",true);
            editor.apply();
          }
        }

      });

      builder.setNeutralButton(resources.getString(R.string.maybeLaterString),new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog,int which) {
          dialog.dismiss();
          if (editor != null) {
            // Resetting the first-launch time delays the next prompt by the full day count, while
            // the launch count stays above its threshold.
            editor.putLong("date_firstlaunch",System.currentTimeMillis());
            editor.apply();
          }
        }

      });

      builder.setNegativeButton(resources.getString(R.string.noThanksString),new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog,int which) {
          dialog.dismiss();
          if (editor != null) {
            editor.putBoolean("dontshowagain",true);
            editor.apply();
          }
        }

      });

      final AlertDialog dialog = builder.create();

      // Showing fails when the context's window is gone; the error is only printed and no
      // preference changes.
      try {

        dialog.show();
      }catch (WindowManager.BadTokenException e) {
        e.printStackTrace();
      }

    } else {
      //Couldn't find the market so you never see rate dialog again
      if (editor != null) {
        editor.putBoolean("dontshowagain",true);
        editor.apply();
      }
    }
  }
}
