/*
 * Schedules local notifications through AlarmManager and can cancel all pending ones. Each
 * schedule call takes a new tag from a counter. The tag serves as both the broadcast
 * PendingIntent's request code and the shown notification's id. Both the issued-tag and
 * cancelled-tag counters are persisted through SaveUtils, so tags stay unique across restarts.
 * When an alarm fires, LocalNotificationReceiver builds the notification, which opens
 * Cocos2dxActivity when tapped. Cancelling walks every tag issued since the last cancel.
 */
package garnelix.shibu.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.NotificationCompat;

import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;

import garnelix.shibu.busulive.MainActivity;
import garnelix.shibuya.busulive.R;

public class NotificationUtils {
    private static NotificationUtils instance;
    private static MainActivity mContext;

    /**
     * Highest tag issued so far; tags start at 1 because the counter is pre-incremented.
     */
    private int localNotificationTag = 0;
    /**
     * Tags up to this value have already been cancelled; the cancel loop starts just after it.
     */
    private int cancelledLocalNotificationTag = 0;
    private final String LOCAL_NOTIFICATION_TAG_PREFERENCE_KEY = "local_notification_tag";
    private final String CANCELLED_LOCAL_NOTIFICATION_TAG_PREFERENCE_KEY = "cancelled_local_notification_tag";

    public NotificationUtils(MainActivity context){
        // Restoring the counter keeps new tags from colliding with alarms scheduled in earlier
        // runs.
        localNotificationTag = SaveUtils.LoadInt(LOCAL_NOTIFICATION_TAG_PREFERENCE_KEY, 0);
        cancelledLocalNotificationTag = SaveUtils.LoadInt(CANCELLED_LOCAL_NOTIFICATION_TAG_PREFERENCE_KEY, 0);
        mContext = context;
        instance = this;
    }

    private PendingIntent makeLocalNotificationPendingIntent(String message, int tag) {
        Intent intent = new Intent(mContext.getApplicationContext(), LocalNotificationReceiver.class);
        intent.putExtra("notification_id", tag);
        intent.putExtra("message", message);
        // Using the tag as request code keeps each alarm's PendingIntent distinct;
        // FLAG_UPDATE_CURRENT replaces the extras if one with the same tag exists.
        return PendingIntent.getBroadcast(mContext, tag, intent , PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Extras take no part in PendingIntent matching, so the same component and request code
     * retrieve the scheduled PendingIntent for cancelling.
     */
    private PendingIntent getLocalNotificationPendingIntent(int tag){
        Intent intent = new Intent(mContext.getApplicationContext(), LocalNotificationReceiver.class);
        return PendingIntent.getBroadcast(mContext, tag, intent , PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private long getTimeInMillisSinceNow(int secSinceNow){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Example: 60 gives now plus 60000 ms; negative values give a time in the past.
        calendar.add(Calendar.SECOND, secSinceNow);
        return calendar.getTimeInMillis();
    }

    public static class LocalNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields id 0.
            int notificationId = intent.getIntExtra("notification_id", 0);
            String message = intent.getStringExtra("message");

            Intent activityIntent = new Intent(context, Cocos2dxActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // All notifications share request code 0, so their tap intents resolve to one
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(message);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(largeIcon);
            builder.setTicker(message);
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setContentIntent(pendingIntent);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an id already shown replaces that notification.
            manager.notify(notificationId, builder.build());
        }
    }

    public static void Native_scheduleLocalNotification(int secSinceNow, String text){

        // The first call uses tag 1; the counter is saved only after the alarm is set.
        PendingIntent sender = instance.makeLocalNotificationPendingIntent(text, ++instance.localNotificationTag);
        long time = instance.getTimeInMillisSinceNow(secSinceNow);

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, time, sender);
        SaveUtils.SaveInt(instance.LOCAL_NOTIFICATION_TAG_PREFERENCE_KEY, instance.localNotificationTag);
    }

    public static void Native_unscheduleAllLocalNotifications(){
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // Example: with cancelled 3 and issued 5, tags 4 and 5 are cancelled; when the two are
        // equal, nothing runs.
        for(int tag = instance.cancelledLocalNotificationTag + 1; tag <= instance.localNotificationTag; ++tag){
            PendingIntent sender = instance.getLocalNotificationPendingIntent(tag);
            am.cancel(sender);

        }

        // Later calls skip these tags. Notifications already shown are not removed, only pending
        // alarms.
        instance.cancelledLocalNotificationTag = instance.localNotificationTag;
        SaveUtils.SaveInt(instance.CANCELLED_LOCAL_NOTIFICATION_TAG_PREFERENCE_KEY, instance.cancelledLocalNotificationTag);
    }
}
