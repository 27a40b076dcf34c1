package gmin.app.quicksmsnote.free;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.android.internal.appwidget.IAppWidgetService;
import com.android.internal.telephony.ISms;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the job tests: the user's grants, touches and the app's stored state. */
final class AppTestSupport {

    static final String PKG = "gmin.app.quicksmsnote.free";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantAll() throws Exception {
        shadowOf(app()).grantPermissions(app().getPackageManager()
                .getPackageInfo(PKG, PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** A system service that answers every call with its return type's zero, or as handled. */
    @SuppressWarnings("unchecked")
    static <T extends IInterface> T service(Class<T> type, InvocationHandler handled) {
        Binder binder = new Binder();
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object answer = handled == null ? null : handled.invoke(proxy, method, args);
            Class<?> r = method.getReturnType();
            return answer != null ? answer : method.getName().equals("asBinder") ? binder
                    : r == int.class ? (Object) 0 : r == boolean.class ? (Object) false : null;
        });
    }

    /**
     * The device is a phone on a network. Robolectric has no SMS service, which SmsManager asks for
     * its subscription; a bare one answers 0 (the sending itself is Robolectric's SmsManager).
     */
    static void phone() {
        ShadowServiceManager.addBinderService("isms", ISms.class, service(ISms.class, null));
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
    }

    /**
     * The home screen's widget service, which Robolectric's widget managers lack (they drop updates
     * by provider), behind the manager of the given context: keeps the views each provider was
     * last given.
     */
    static Map<ComponentName, RemoteViews> homeScreen(Context context) {
        Map<ComponentName, RemoteViews> shown = new HashMap<>();
        ReflectionHelpers.setField(AppWidgetManager.getInstance(context), "mService", service(IAppWidgetService.class, (proxy, method, args) -> {
            ComponentName provider = null;
            for (Object arg : args == null ? new Object[0] : args) {
                if (arg instanceof ComponentName) provider = (ComponentName) arg;
                if (arg instanceof RemoteViews && provider != null) shown.put(provider, (RemoteViews) arg);
            }
            return null;
        }));
        return shown;
    }

    /** The icon the widget shows with the given views. */
    static int widgetIcon(RemoteViews views) {
        ImageView icon = views.apply(app(), new FrameLayout(app())).findViewById(R.id.rdr_iv);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("qsnp", Context.MODE_PRIVATE);
    }

    static String str(int id) {
        return app().getString(id);
    }

    static String message(int id) {
        return app().getResources().getStringArray(R.array.msgs_array)[id];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Presses the view with the given number of fingers, holds them for millis and lifts the last one first. */
    static void press(View view, int fingers, long millis) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1));
        for (int i = 1; i < fingers; i++)
            view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT), i + 1));
        sleep(millis);
        idleFor(millis);
        for (int i = fingers - 1; i > 0; i--)
            view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT), i + 1));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 1));
        idle();
    }

    /** The app reads the wall clock, which Robolectric's idling does not move. */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A widget bound to the provider. */
    static int addWidget() {
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(MyAppWidgetProvider.class, R.layout.app_widget);
    }

    private static MotionEvent event(long down, int action, int pointers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 20 * i;
            coords[i].y = 10;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Records each audio source the app hands to a MediaPlayer; every source plays. */
    static List<DataSource> recordPlayback() {
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        return played;
    }

    static DataSource rawClip(String name) {
        return DataSource.toDataSource("android.resource://" + PKG + "/raw/" + name);
    }

    static Intent nextStartedActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static Intent nextStartedService() {
        return shadowOf(app()).getNextStartedService();
    }

    static void drainStartedActivities() {
        while (nextStartedActivity() != null) ;
    }

    /** A call rings as the phone reports it: PHONE_STATE to the manifest's receiver, then the call state. */
    static void ring(String number) {
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        idle();
    }

    /** Waits, running the main looper, until the work of the app's background threads gives an answer. */
    static <T> T await(Supplier<T> answer) {
        for (int i = 0; i < 500; i++) {
            idle();
            T found = answer.get();
            if (found != null)
                return found;
            sleep(10);
        }
        throw new AssertionError("no answer in 5 s");
    }
}
