/*
 * Every setting arrives as an intent extra. The receiver first decides whether to post at all,
 * then builds a notification that reopens the app's launcher activity, chooses its sound and posts
 * it under the id from "notificationid".
 */
package com.galnetra.gb_jp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import java.util.List;

/**
 * Receives the alarm that MTFPActivity.sendNotification() schedules and posts the notification
 * on channel "Channel_ID" (created in MTFPActivity.onCreate). While the app is in the foreground
 * the notification is posted only if "foregroundEnable" is set.
 */
public class MTFPPushService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Foreground means this process has IMPORTANCE_FOREGROUND. A missing extra counts as
        // false, so by default nothing is shown while the game is in front.
        if (isForeground(context) && !intent.getBooleanExtra("foregroundEnable", false)) {
            return;
        }

        // The id serves both as the PendingIntent request code and as the notification id. A
        // missing extra gives 0, so all such notifications share one slot and replace each other.
        int id = intent.getIntExtra("notificationid", 0);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same id;
        // newer Android releases require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, launchIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // From Android O a notification must name a channel; earlier releases have no channels, so
        // the channel-less builder is used there.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "Channel_ID") : new Notification.Builder(context);
        builder.setTicker(intent.getStringExtra("tickerText"))
                .setContentTitle(intent.getStringExtra("contentTitle"))
                .setContentText(intent.getStringExtra("contentText"))
                .setSmallIcon(intent.getIntExtra("icon", 0))
                .setContentIntent(contentIntent);

        String soundFile = intent.getStringExtra("soundFile");
        // Example: soundDefault true with a soundFile set plays the default sound. soundDefault
        // false with an empty or missing soundFile sets no sound on the builder.
        if (intent.getBooleanExtra("soundDefault", false)) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        } else if (soundFile != null && !soundFile.isEmpty()) {
            // soundFile is parsed as a URI string.
            builder.setSound(Uri.parse(soundFile));
        }

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }

    private static boolean isForeground(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // Without a process list the app counts as background, so the notification is posted.
        if (processes == null) {
            return false;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only this app's own process is checked; if it is not found, that also counts as
            // background.
            if (process.pid == pid) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
