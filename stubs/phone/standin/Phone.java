// Stand-in for the phone and for the game's C++ side: starts the stand-in server, launches MainActivity
// under Robolectric and takes one command a line from standard input (README.md lists them). After each
// it lets the app run until quiet and prints what a person would see.
package standin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garnelix.shibu.busulive.MainActivity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** Runs the app's AsyncTasks when the phone settles. */
    private static final PausedExecutorService background = new PausedExecutorService();
    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private static final List<Dialog> openDialogs = new ArrayList<>();
    /** The URLs the app handed to the browser, last one last. */
    public static final List<String> browsed = new ArrayList<>();
    private static int toasts, dialogs, notifications;
    private static String webView;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            List<String> words = new ArrayList<>();
            Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
            while (matcher.find()) {
                words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            }
            if (words.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(words.get(0), words.subList(1, words.size()));
            } catch (Exception e) {
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            settle();
        }
    }

    /** Starts the stand-in server and launches MainActivity; each test starts here too. */
    public static MainActivity start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        Server.start(Integer.getInteger("http.proxyPort"), System.getProperty("pronounce.file"));
        running.clear();
        openDialogs.clear();
        browsed.clear();
        toasts = dialogs = notifications = 0;
        webView = null;
        return restart();
    }

    /** Relaunches MainActivity; the app's data stays. */
    public static MainActivity restart() throws Exception {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            if (controller.get() instanceof MainActivity) {
                controller.pause().stop().destroy();
                running.remove(controller);
            }
        }
        launch(new Intent(app(), MainActivity.class));
        settle();
        return (MainActivity) running.get(running.size() - 1).get();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void command(String name, List<String> args) throws Exception {
        switch (name) {
            case "tap":
                find(Button.class, args.get(0)).performClick();
                return;
            case "type":
                ((EditText) find(EditText.class, null)).setText(args.get(0));
                return;
            case "open":
                open(args.get(0));
                return;
            case "file":
                Files.copy(Path.of(args.get(1)), new File(app().getFilesDir(), args.get(0)).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                return;
            case "alarms":
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
                for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                    alarms.fireAlarm(alarm);
                }
                return;
            case "restart":
                restart();
                return;
            default:
                call(name, args);
        }
    }

    /** The first view of that type, and with that text unless it is null, in the dialogs showing. */
    private static View find(Class<? extends TextView> type, String text) {
        for (Dialog dialog : openDialogs) {
            for (View view : views(dialog.getWindow().getDecorView())) {
                if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
                    return view;
                }
            }
        }
        throw new IllegalArgumentException("no " + type.getSimpleName() + (text == null ? "" : " " + text) + " shows");
    }

    /** Calls Class.Native_Method with the words converted to its parameter types, as the game's C++ side does. */
    private static void call(String name, List<String> args) throws Exception {
        String[] parts = name.split("\\.");
        Class<?> cls;
        try {
            cls = Class.forName("garnelix.shibu.util." + parts[0]);
        } catch (ClassNotFoundException e) {
            cls = Class.forName("garnelix.shibu.busulive." + parts[0]);
        }
        // Unlike a JNI call, which names one exact signature, this takes the first public method
        // with that name and argument count.
        for (Method method : cls.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(parts[1]) && types.length == args.size()) {
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String arg = args.get(i);
                    values[i] = types[i] == int.class ? Integer.valueOf(arg) : types[i] == float.class ? Float.valueOf(arg)
                            : types[i] == double.class ? Double.valueOf(arg) : types[i] == boolean.class ? Boolean.valueOf(arg) : arg;
                }
                Object result = method.invoke(null, values);
                if (method.getReturnType() != void.class) {
                    System.out.println(result);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + args.size() + " arguments");
    }

    /**
     * The phone's browser: an http URL is fetched without following redirects; a redirect to another
     * scheme, or such a URL given directly, goes to the app's activity that the manifest names for it.
     */
    public static void open(String url) throws Exception {
        // Unlike a real browser, an http page is neither rendered nor followed to another http
        // address: only the status is printed, and only a redirect to a non-http scheme is passed
        // on to the app.
        if (url.startsWith("http")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            String location = connection.getHeaderField("Location");
            System.out.println("browser: HTTP " + connection.getResponseCode() + (location != null ? " to " + location : ""));
            if (location == null || location.startsWith("http")) {
                return;
            }
            url = location;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        for (ActivityController<? extends Activity> controller : running) {
            // An activity already running gets the intent through onNewIntent whatever its launch
            // mode, where Android would decide by the manifest's launch mode and the intent's
            // flags.
            if (controller.get().getClass().getName().equals(info.activityInfo.name) && !controller.get().isFinishing()) {
                controller.newIntent(intent);
                return;
            }
        }
        launch(intent.setClassName(app(), info.activityInfo.name));
    }

    private static void launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        running.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /**
     * Runs the main looper, the app's background tasks and plain threads until all are quiet; launches the
     * activities the app started and prints what shows.
     */
    public static void settle() throws Exception {
        do {
            while (busy()) {
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null) {
                    launch(intent);
                } else {
                    browsed.add(intent.getDataString());
                    System.out.println("browser: " + intent.getDataString());
                }
            }
        } while (background.runAll() > 0 || !shadowOf(Looper.getMainLooper()).isIdle());
        report();
    }

    /** Whether a plain thread the app started, like HttpUtils' request, is still at work. */
    private static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    private static void report() {
        List<?> shown = shadowOf(app()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        for (Dialog dialog : new ArrayList<>(openDialogs)) {
            if (!dialog.isShowing()) {
                openDialogs.remove(dialog);
                System.out.println("dialog closed");
            }
        }
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (; dialogs < all.size(); dialogs++) {
            Dialog dialog = all.get(dialogs);
            StringBuilder text = new StringBuilder("dialog:");
            for (View view : views(dialog.getWindow().getDecorView())) {
                String label = view instanceof TextView ? ((TextView) view).getText().toString() : "";
                text.append(view instanceof EditText ? " [text field: " + label + "]" : view instanceof Button ? " [" + label + "]"
                        : !label.isEmpty() ? " " + label : view instanceof ImageView && ((ImageView) view).getDrawable() != null ? " [image]" : "");
            }
            System.out.println(text + (dialog.isShowing() ? "" : " (closed)"));
            if (dialog.isShowing()) {
                openDialogs.add(dialog);
            }
        }
        List<Notification> posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; notifications < posted.size(); notifications++) {
            Notification notification = posted.get(notifications);
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        String url = null;
        for (ActivityController<? extends Activity> controller : running) {
            if (controller.get() instanceof MainActivity) {
                for (View view : views(controller.get().getWindow().getDecorView())) {
                    if (view instanceof WebView) {
                        url = shadowOf((WebView) view).getLastLoadedUrl();
                    }
                }
            }
        }
        if (url == null ? webView != null : !url.equals(webView)) {
            System.out.println(url == null ? "web view closed" : "web view: " + url);
        }
        webView = url;
    }

    /** The view and all views inside it that are not hidden. */
    public static List<View> views(View view) {
        List<View> views = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return views;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }
}
