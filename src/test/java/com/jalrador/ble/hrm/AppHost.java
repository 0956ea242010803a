package com.jalrador.ble.hrm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalrador.ble.hrm.device.HeartRateMonitorStandIn;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric: a phone with Bluetooth on and a
 * heart-rate monitor stand-in in range. start() gives the app a new process and launches its
 * launcher activity; settle() runs the main looper and creates every activity and service of the
 * app that the app asked to start (Robolectric only records those requests), lets
 * Android43HRPService's real binder answer bindService, finishes activities that finish and hands
 * their results back. It answers no prompt and clicks nothing; tests do that, then settle().
 * <pre>
 * public class MyTest extends AppHost.HostedTest {
 *     &#64;Test public void t() throws Exception {
 *         AppHost host = AppHost.start();      // SetupActivity asks for the age
 *         ... click, then host.settle();  host.top(), host.describeScreen()
 *         host.monitor().sendHeartRate(72);    // the stand-in (HeartRateMonitorStandIn)
 *         host.settle();   // elapse(ms): main-looper time passes; settleUntil(...): waits for the app's threads
 * </pre>
 */
public class AppHost {
    /**
     * Base for tests that use the host: the runner, the stand-in's GATT shadow, and a sandbox of
     * their own (app static fields live per sandbox; see newProcess).
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {HeartRateMonitorStandIn.GattShadow.class, PhoneAdapter.class, PhoneSoundPool.class}, instrumentedPackages = "com.jalrador.ble.hrm.device")
    public abstract static class HostedTest {
    }

    /** The phone's Bluetooth adapter: turning it off or on is broadcast, and turning it off ends the LE scans. */
    @Implements(BluetoothAdapter.class)
    public static class PhoneAdapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean enable() {
            return turn(BluetoothAdapter.STATE_ON);
        }

        @Implementation
        @Override
        protected boolean disable() {
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(getLeScanCallbacks())) {
                stopLeScan(scan);
            }
            return turn(BluetoothAdapter.STATE_OFF);
        }

        private boolean turn(int state) {
            Intent changed = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, getState());
            setState(state);
            RuntimeEnvironment.getApplication().sendBroadcast(changed.putExtra(BluetoothAdapter.EXTRA_STATE, state));
            return true;
        }
    }

    /** The phone's SoundPool: each sample is reported loaded, later on the main looper. */
    @Implements(SoundPool.class)
    public static class PhoneSoundPool extends ShadowSoundPool {
        @Implementation
        @Override
        protected int load(Context context, int resId, int priority) {
            new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
            return super.load(context, resId, priority);
        }
    }

    /** The app's static fields as a new process has them (taken at the first start in a sandbox). */
    private static Map<Field, Object[]> processStart;

    /** An activity in the task; request is its starting intent when started for a result. */
    private record Running(ActivityController<? extends Activity> controller, Running caller, Intent request) {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final HeartRateMonitorStandIn monitor;
    private final List<Running> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> bindable = new HashSet<>();
    private final Set<ServiceConnection> binds = new HashSet<>();
    /** Requests for other apps or the system (e.g. enabling Bluetooth): recorded, not answered. */
    public final List<Intent> unhandled = new ArrayList<>();
    private Activity anyActivity;
    private int startId;

    private AppHost(HeartRateMonitorStandIn monitor) {
        this.monitor = monitor;
    }

    public static AppHost start() {
        return start(new HeartRateMonitorStandIn("HRM Strap 4E21", "00:22:D0:4E:21:07"));
    }

    public static AppHost start(HeartRateMonitorStandIn monitor) {
        newProcess();
        AppHost host = new AppHost(monitor);
        ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC,
                AudioSystem.getDefaultStreamVolume(AudioManager.STREAM_MUSIC), 0); // a phone's default media volume
        monitor.install(host.app);
        host.provide(Android43HRPService.class);
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        host.launch(new IntentForResult(launch, -1));
        return host.settle();
    }

    /** As start(), on a phone where the app was set up before: the profile given and this monitor chosen. */
    public static AppHost startWithSavedMonitor(HeartRateMonitorStandIn monitor) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("AGE", 30).putString("SEX", "Male")
                .putString("MEASUREMENT_UNITS", "Metric").putFloat("WEIGHT", 80).commit();
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("Address", monitor.getAddress())
                .putString("Name", monitor.getName()).commit();
        return start(monitor);
    }

    public HeartRateMonitorStandIn monitor() {
        return monitor;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller().get();
    }

    /** The running activity of that class, or null. */
    public <T extends Activity> T find(Class<T> cls) {
        for (Running r : stack) {
            if (cls.isInstance(r.controller().get())) {
                return cls.cast(r.controller().get());
            }
        }
        return null;
    }

    /** Runs the main looper and follows starts and finishes until nothing new happens. */
    public AppHost settle() {
        for (int round = 0; round < 100; round++) {
            monitor.reportToScans();
            shadowOf(Looper.getMainLooper()).idle();
            boolean activities = followActivities();
            if (!followServices() && !activities) {
                return this;
            }
        }
        throw new IllegalStateException("the app keeps starting things");
    }

    /** Lets background threads of the app run for a while (real time), then settles. */
    public AppHost settleAfter(long millis) throws InterruptedException {
        Thread.sleep(millis);
        return settle();
    }

    /** Settles, letting real time pass (the app's own threads), until the condition holds (10 s at most). */
    public AppHost settleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        for (settle(); !condition.getAsBoolean(); settle()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("waited 10 s in vain");
            }
            Thread.sleep(50);
        }
        return this;
    }

    /** Lets time pass on the main looper's clock (timers, the monitor's radio), then settles. */
    public AppHost elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return settle();
    }

    /** The user turns the phone ("land" or "port"): the top activity gets the new configuration as a phone hands it over. */
    public AppHost rotate(String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        stack.get(stack.size() - 1).controller().configurationChange();
        return settle();
    }

    /** The user's answer to the system's permission prompt of the top activity, returned as the prompt returns it. */
    public AppHost answerPermissions(boolean grant) {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        shadowOf(activity).receiveResult(app.getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions), Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return settle();
    }

    /**
     * Robolectric keeps classes loaded from test to test, so the app would find the static state
     * an earlier test left: put every static field of com.jalrador.ble.* back to its first value.
     */
    @SuppressWarnings("unchecked")
    private static void newProcess() {
        try {
            if (processStart != null) {
                for (Map.Entry<Field, Object[]> e : processStart.entrySet()) {
                    Object value = e.getValue()[0], copy = e.getValue()[1];
                    if (!Modifier.isFinal(e.getKey().getModifiers())) {
                        e.getKey().set(null, value);
                    }
                    if (copy instanceof Collection) {
                        ((Collection<Object>) value).clear();
                        ((Collection<Object>) value).addAll((Collection<?>) copy);
                    } else if (copy instanceof Map) {
                        ((Map<Object, Object>) value).clear();
                        ((Map<Object, Object>) value).putAll((Map<?, ?>) copy);
                    }
                }
                return;
            }
            processStart = new HashMap<>();
            Path ble = Paths.get(Android43HRPService.class.getResource("Android43HRPService.class").toURI()).getParent().getParent();
            for (Path file : Files.walk(ble).filter(f -> f.toString().endsWith(".class")).toArray(Path[]::new)) {
                String name = ble.getParent().getParent().getParent().relativize(file).toString().replace('/', '.');
                for (Field field : Class.forName(name.substring(0, name.length() - 6)).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        Object value = field.get(null);
                        Object copy = value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                                : value instanceof Map ? new HashMap<>((Map<?, ?>) value) : null;
                        if (!Modifier.isFinal(field.getModifiers()) || copy != null) {
                            processStart.put(field, new Object[] {value, copy});
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates a service first so that bindService gets its real binder. */
    private void provide(Class<? extends Service> cls) {
        Intent intent = new Intent(app, cls);
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
        services.put(cls.getName(), controller);
        bindable.add(cls.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                controller.get().onBind(intent));
    }

    private static <T> Class<? extends T> classOf(Intent intent, Class<T> kind) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isOurs(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    private boolean followActivities() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).controller().get().isFinishing()) {
                finish(stack.get(i));
                changed = true;
            }
        }
        List<IntentForResult> started = new ArrayList<>();
        for (IntentForResult r; (r = shadowOf(anyActivity).getNextStartedActivityForResult()) != null; ) {
            shadowOf(anyActivity).getNextStartedActivity();
            started.add(0, r);
        }
        for (IntentForResult r : started) {
            launch(r);
            changed = true;
        }
        return changed;
    }

    private void launch(IntentForResult r) {
        Intent intent = r.intent;
        if (!isOurs(intent)) {
            unhandled.add(intent);
            return;
        }
        Running caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            boolean found = false;
            for (Running running : new ArrayList<>(stack)) {
                found |= running.controller().get().getClass().getName().equals(intent.getComponent().getClassName());
                if (found) {
                    running.controller().get().finish();
                }
            }
            followActivities();
        }
        Running below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.controller().pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(intent, Activity.class), intent).create();
        anyActivity = controller.get();
        if (controller.get().isFinishing()) { // finished in onCreate: never shown
            controller.destroy();
            if (below != null) {
                below.controller().resume().topActivityResumed(true);
            }
            return;
        }
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        stack.add(new Running(controller, caller, r.requestCode >= 0 ? intent : null));
        if (below != null) {
            below.controller().stop();
        }
    }

    private void finish(Running r) {
        boolean wasTop = r == stack.get(stack.size() - 1);
        stack.remove(r);
        Running next = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (wasTop) {
            r.controller().pause();
            if (next != null) {
                next.controller().restart();
            }
        }
        if (r.request() != null && stack.contains(r.caller())) {
            ShadowActivity finished = shadowOf(r.controller().get());
            shadowOf(r.caller().controller().get()).receiveResult(r.request(), finished.getResultCode(), finished.getResultIntent());
        }
        if (wasTop && next != null) {
            next.controller().resume().topActivityResumed(true);
        }
        r.controller().stop().destroy();
    }

    private boolean followServices() {
        boolean changed = false;
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
            if (isOurs(intent) && bindable.contains(intent.getComponent().getClassName()) && !shadowApp.getBoundServiceConnections().isEmpty()) {
                continue; // a phone keeps a service alive while anything is bound to it
            }
            ServiceController<? extends Service> controller = isOurs(intent) ? services.remove(intent.getComponent().getClassName()) : null;
            if (controller != null) {
                controller.destroy();
                changed = true;
                if (bindable.contains(intent.getComponent().getClassName())) {
                    provide(controller.get().getClass());
                }
            }
        }
        // bindService is recorded among started services too: skip one entry per new bind
        int newBinds = 0;
        for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
            newBinds += binds.add(connection) ? 1 : 0;
        }
        binds.retainAll(shadowApp.getBoundServiceConnections());
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            if (!isOurs(intent)) {
                unhandled.add(intent);
                continue;
            }
            String name = intent.getComponent().getClassName();
            if (newBinds > 0 && bindable.contains(name)) {
                newBinds--;
                continue;
            }
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(classOf(intent, Service.class), intent).create();
                services.put(name, controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
            changed = true;
        }
        return changed;
    }

    /** The top activity, its visible texts and buttons, and the open dialog if any. */
    public String describeScreen() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("Activity: ").append(top == null ? "(none)" : top.getClass().getSimpleName()).append('\n');
        if (top != null) {
            describe(top.getWindow().getDecorView(), out);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            out.append("Dialog:\n");
            if (shadow.getTitle() != null && shadow.getTitle().length() > 0) {
                out.append("  title: ").append(shadow.getTitle()).append('\n');
            }
            if (shadow.getMessage() != null && shadow.getMessage().length() > 0) {
                out.append("  message: ").append(shadow.getMessage()).append('\n');
            }
            if (dialog.getListView() != null) {
                out.append("  items: ").append(Arrays.toString(shadow.getItems())).append('\n');
            }
            describe(shadow.getView(), out);
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                describe(dialog.getButton(which), out);
            }
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view == null || !view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace("\n", " / ");
            out.append(view instanceof Button ? "  [" + text + "]" : "  " + text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
