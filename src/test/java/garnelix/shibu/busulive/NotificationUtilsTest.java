/*
 * Checks local notifications through Robolectric's alarm and notification shadows: each scheduled
 * text becomes its own alarm, firing an alarm posts a notification with the app title and that
 * text, and unscheduling cancels every pending alarm, including those set before the activity was
 * relaunched.
 */
package garnelix.shibu.busulive;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;

import garnelix.shibu.util.NotificationUtils;
import garnelix.shibuya.busulive.R;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {
    /**
     * The shadow of the app's AlarmManager, where scheduled alarms are recorded instead of set.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void scheduledTextsFireAsNotifications() throws Exception {
        Phone.start();
        long now = ShadowSystem.currentTimeMillis();
        NotificationUtils.Native_scheduleLocalNotification(60, "bus leaves");
        NotificationUtils.Native_scheduleLocalNotification(120, "last bus");
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Two alarms, so the second schedule does not replace the first.
        assertEquals(2, scheduled.size());
        // The delay is given in seconds: 60 becomes a trigger at now + 60000 ms, and 120 at now +
        // 120000 ms.
        assertEquals(now + 60000, scheduled.get(0).getTriggerAtMs());
        assertEquals(now + 120000, scheduled.get(1).getTriggerAtMs());

        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled.toArray(new ShadowAlarmManager.ScheduledAlarm[0])) {
            alarms().fireAlarm(alarm);
        }
        // Settling lets the fired broadcasts be handled and the notifications posted.
        Phone.settle();
        List<Notification> posted = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, posted.size());
        assertEquals("Busu Live", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("bus leaves", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("last bus", posted.get(1).extras.getString(Notification.EXTRA_TEXT));
        // The notification's icon is the app's launcher icon.
        assertEquals(R.mipmap.ic_launcher, posted.get(1).icon);
    }

    @Test
    public void unscheduleCancelsPendingAcrossRelaunch() throws Exception {
        Phone.start();
        NotificationUtils.Native_scheduleLocalNotification(60, "bus leaves");
        NotificationUtils.Native_unscheduleAllLocalNotifications();
        assertEquals(0, alarms().getScheduledAlarms().size());

        NotificationUtils.Native_scheduleLocalNotification(60, "before");
        Phone.restart();
        NotificationUtils.Native_scheduleLocalNotification(120, "after");
        // The alarm from before the relaunch is still pending beside the new one, and the cancel
        // below must reach both, so what was scheduled is remembered past the activity instance.
        assertEquals(2, alarms().getScheduledAlarms().size());
        NotificationUtils.Native_unscheduleAllLocalNotifications();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }
}
