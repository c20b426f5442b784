package com.welviren.player.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs the player under Robolectric, the app's host here, against the server that
 * BuildConfig points at (-Dplayer.apiBaseUrl, -Dplayer.wsUrl). It does the host's part only: it
 * starts the launcher activity (or sends BOOT_COMPLETED), starts the activities and services the
 * app asks for and prints anything else the app starts, tells the WebView's client when a page
 * finished loading, and runs the main looper in step with real time. It prints the app's log and
 * every script the app hands the WebView ("PAGE <-").
 *
 * <p>Options (system properties): start.seconds (how long to run, default 120), start.boot (send
 * BOOT_COMPLETED instead of opening the launcher), start.restartAfter (seconds: then a new
 * launcher activity, app data kept), start.bootAfter (seconds: then BOOT_COMPLETED, as after a
 * device restart).
 */
public final class PlayerHost {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Prints each script the app evaluates in a WebView; nothing runs it, so callbacks get null. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("PAGE <- " + script);
            super.evaluateJavascript(script, callback);
            if (callback != null) callback.onReceiveValue(null);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = PrintingWebView.class)
    public static class Run {
        private final Application app = RuntimeEnvironment.getApplication();
        private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private final Map<WebView, String> finishedPages = new HashMap<>();
        private final Set<ScheduledAlarm> alarms = new HashSet<>();

        @Test
        public void run() throws Exception {
            ShadowLog.stream = System.out;
            // The device's storage: 16 GB with 12 GB free, in 4 KB blocks.
            ShadowStatFs.registerStats(app.getDataDir(), 4_000_000, 3_000_000, 3_000_000);
            long seconds = Long.getLong("start.seconds", 120);
            long restartAfter = Long.getLong("start.restartAfter", 0) * 1000;
            long bootAfter = Long.getLong("start.bootAfter", 0) * 1000;
            Clock clock = Clock.systemUTC();
            long started = clock.millis();
            long last = started;
            if (Boolean.getBoolean("start.boot")) sendBoot(); else launch();
            while (clock.millis() - started < seconds * 1000) {
                Thread.sleep(20);
                long now = clock.millis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
                hostDuties();
                if (restartAfter > 0 && now - started >= restartAfter) {
                    restartAfter = 0;
                    System.out.println("HOST: restarting the launcher activity");
                    destroyActivities();
                    launch();
                }
                if (bootAfter > 0 && now - started >= bootAfter) {
                    bootAfter = 0;
                    System.out.println("HOST: device restarted, sending BOOT_COMPLETED");
                    destroyActivities();
                    sendBoot();
                }
            }
            System.out.println("HOST: done after " + seconds + " s");
        }

        private void launch() {
            startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }

        private void sendBoot() {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        }

        private void hostDuties() throws Exception {
            ShadowApplication shadowApp = shadowOf(app);
            // A finished activity goes before the next one starts, as on a device: one that started
            // while another was being set up must not lose the app's state to the older one's onDestroy.
            for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) {
                destroyFinished();
                startActivity(i);
            }
            for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) startService(i);
            for (Intent i; (i = shadowApp.getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> service = services.remove(name(i));
                if (service != null) service.destroy();
            }
            for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                if (alarms.add(alarm)) {
                    System.out.println("HOST: the app set an alarm in " + (alarm.getTriggerAtMs()
                            - android.os.SystemClock.elapsedRealtime()) + " ms for "
                            + shadowOf(alarm.operation).getSavedIntent() + " (left to the device)");
                }
            }
            destroyFinished();
            for (ActivityController<? extends Activity> c : activities) finishPageLoads(c.get().getWindow().getDecorView());
        }

        private void destroyFinished() {
            for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
                if (c.get().isFinishing()) {
                    System.out.println("HOST: " + c.get().getClass().getSimpleName() + " finished");
                    activities.remove(c);
                    c.pause().stop().destroy();
                }
            }
        }

        private String name(Intent intent) {
            return intent.getComponent() == null ? null : intent.getComponent().getClassName();
        }

        private boolean ours(Intent intent) {
            return intent.getComponent() != null
                    && intent.getComponent().getPackageName().equals(app.getPackageName());
        }

        @SuppressWarnings("unchecked")
        private void startActivity(Intent intent) {
            if (!ours(intent)) {
                System.out.println("HOST: the app asked to start " + intent + " (left to the device)");
                return;
            }
            System.out.println("HOST: starting " + name(intent));
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name(intent));
                activities.add(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @SuppressWarnings("unchecked")
        private void startService(Intent intent) throws Exception {
            if (!ours(intent)) {
                System.out.println("HOST: the app asked to start service " + intent);
                return;
            }
            ServiceController<? extends Service> service = services.get(name(intent));
            if (service == null) {
                System.out.println("HOST: starting service " + name(intent));
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name(intent)), intent).create();
                services.put(name(intent), service);
            }
            service.startCommand(0, 1);
        }

        private void destroyActivities() {
            for (ActivityController<? extends Activity> c : activities) c.pause().stop().destroy();
            activities.clear();
            finishedPages.clear();
        }

        /** Tells a WebView's client that its last loaded page finished, once the page is served. */
        private void finishPageLoads(View view) throws Exception {
            if (view instanceof WebView) {
                WebView web = (WebView) view;
                ShadowWebView shadow = Shadow.extract(web);
                String url = shadow.getLastLoadedUrl();
                if (url != null && !url.equals(finishedPages.get(web)) && shadow.getWebViewClient() != null) {
                    finishedPages.put(web, url);
                    HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
                    int length = page.getInputStream().readAllBytes().length;
                    System.out.println("HOST: page " + url + " loaded: HTTP " + page.getResponseCode() + ", " + length + " bytes");
                    shadow.getWebViewClient().onPageFinished(web, url);
                }
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) finishPageLoads(group.getChildAt(i));
            }
        }
    }
}
