package com.teldevio.home;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.teldevio.home.activity.LoginActivity;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.WelcomeActivity;
import com.teldevio.home.app.AppManager;
import com.teldevio.home.app.PermissionPF;
import com.teldevio.home.customView.CustomInputView;
import com.teldevio.home.customView.LoginSegmentControlView;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.serverAPI.MqttConnection;
import com.teldevio.home.serverAPI.PlantsCache;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.utils.NoDoubleClickUtils;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.VolleyUtil;
import com.teldevio.stub.device.MqttDevices;
import com.teldevio.stub.device.MqttDevices.Played;
import com.teldevio.stub.device.SetupNetworkDevice;
import com.teldevio.stub.server.RestStandIn;

import io.moquette.broker.Server;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the REST stand-in on loopback with its sample data, an MQTT broker with
 * the sample garden's devices on it, the app's settings pointed at both, and helpers that start the
 * app from its launcher screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static RestStandIn rest;
    protected static Server broker;
    protected static String brokerUri;
    protected static MqttDevices devices;
    private static MqttClient cloud;
    /** What each client subscribed to on the broker, as "clientId topic". */
    private static final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
    /** A product's own setup network (the phone joined to it: see NetworkDeviceTest). */
    protected static SetupNetworkDevice setupNetwork;
    protected final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void pointAppAtStandIn() throws Exception {
        if (rest == null) {
            rest = RestStandIn.start(0);
            startBroker();
            setupNetwork = new SetupNetworkDevice(devices, brokerUri);
        }
        rest.reset();
        cloudTellsApps();
        // the app's own statics outlive a test's Application: start each test logged out
        Cache.clearCache();
        PlantsCache.clearCache();
        // the stored login, the permission flags and Volley's queue held by statics belong to the
        // last test's Application
        Field queue = VolleyUtil.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        RequestQueue lastQueue = (RequestQueue) queue.get(null);
        if (lastQueue != null) {
            lastQueue.cancelAll(request -> true);
            lastQueue.stop();
            queue.set(null, null);
        }
        ServerConnection.initConnection(app());
        // the app's one MQTT connection, a static, goes with the last test's subscriptions
        MqttAsyncClient last = appMqttClient();
        if (last != null) {
            last.setCallback(null);
            try {
                last.disconnectForcibly(0, 100);
            } catch (MqttException ignored) {
                // not connected
            }
            try {
                last.close(true);
            } catch (MqttException ignored) {
                // already closed
            }
        }
        appMqtt().set(null, new MqttConnection());
        Field permissions = PermissionPF.class.getDeclaredField("sharedPreferences");
        permissions.setAccessible(true);
        permissions.set(PermissionPF.getInstance(), null);
        PermissionPF.getInstance().init(app());
        // the last accepted tap's time, on a clock that starts again with each test
        Field tap = NoDoubleClickUtils.class.getDeclaredField("lastClickTime");
        tap.setAccessible(true);
        tap.set(null, -1000L);
        tap = SpriteUtils.class.getDeclaredField("lastClickTime");
        tap.setAccessible(true);
        tap.set(null, 0L);
        // the phone lets the app notify and set exact alarms (StartTest asks with both refused): else
        // the main screen's requests stay among the started screens, where a wait for the next sees them
        shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        SpriteConfig.mqttDomain = brokerUri;
        SpriteConfig.web = "127.0.0.1:" + rest.port();
        SpriteConfig.domain = rest.baseUrl();
        SpriteConfig.apiDomain = rest.apiDomain();
        SpriteConfig.weatherDomain = rest.baseUrl();
        SpriteConfig.geocodeDomain = rest.baseUrl();
        SpriteConfig.mailDomain = rest.baseUrl();
        SpriteConfig.controllerDeviceDomain = setupNetwork.httpUrl();
        SpriteConfig.sensorDeviceDomain = setupNetwork.httpUrl();
        SpriteConfig.sensorSocketDomain = setupNetwork.socketUrl();
    }

    /** Moquette on loopback, and the sample garden's devices (serials as the REST stand-in has them). */
    private static void startBroker() throws Exception {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "0");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(p));
        while (broker.getPort() <= 0) {
            Thread.sleep(10);
        }
        brokerUri = "tcp://127.0.0.1:" + broker.getPort();
        devices = new MqttDevices(brokerUri,
                new Played("SPR6A0001", "IRRIGATION_CONTROLLER", "SPRITE-6", 4, "3.1.0"),
                new Played("HBZ100001", "HUB", "HUB-Z1", 0, "2.0.0"),
                new Played("PXZ100001", "VALVE_TIMER", "PIXIE-Z1", 1, "1.2.0"),
                new Played("WSP100001", "PLANT_SENSOR", "WHISPERER-1", 0, "1.1.0"),
                new Played("SPR12B001", "IRRIGATION_CONTROLLER", "SPRITE-12", 3, "3.2.0"));
        broker.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "subscriptions";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage m) {
                subscriptions.add(m.getClientID() + " " + m.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable e) {
            }
        });
        cloud = new MqttClient(brokerUri, "cloud", new MemoryPersistence());
        cloud.connect();
    }

    /** The app's one MQTT connection, a static of MqttAPI. */
    protected static Field appMqtt() throws NoSuchFieldException {
        Field mqtt = MqttAPI.class.getDeclaredField("client");
        mqtt.setAccessible(true);
        return mqtt;
    }

    /** The client of the app's one MQTT connection (null before the app made it). */
    private static MqttAsyncClient appMqttClient() throws ReflectiveOperationException {
        Field inner = MqttConnection.class.getDeclaredField("client");
        inner.setAccessible(true);
        return (MqttAsyncClient) inner.get(appMqtt().get(null));
    }

    /**
     * Waits until the app's MQTT client listens to a garden's topic: the app subscribes once its
     * connect is done, and the cloud's word sent before that is lost.
     */
    protected void waitUntilAppListens() {
        waitUntil("the app listening to its garden", () -> {
            try {
                MqttAsyncClient c = appMqttClient();
                return c != null && subscriptions.stream().anyMatch(s -> s.startsWith(c.getClientId() + " ") && s.endsWith("/user"));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * The cloud tells a garden's apps on its master's topic ("serial/user") when it changed what the
     * garden waters, with the master's status.
     */
    private static void cloudTellsApps() {
        rest.setNotifier((groupId, serial, action) -> {
            JsonObject msg = new JsonObject();
            JsonObject params = new JsonObject();
            JsonObject master = rest.device(groupId);
            if (master != null) {
                params.addProperty("status", master.get("status").getAsString());
            }
            msg.addProperty("action", action);
            msg.add("params", params);
            msg.addProperty("sender", "device_" + serial);
            try {
                cloud.publish(serial + "/user", msg.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), 1, false);
            } catch (MqttException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // a screen that already finished itself
            }
        }
        AppManager.getAppManager().finishAllActivity();
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, its clock going on with the real one (the
     * network and the app's real-time checks take real time).
     */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            advance(20);
        }
    }

    /** Lets the app's own clock run on (delayed messages, timers). */
    protected void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /** Brings a screen back to the front, as Android does when the one above it finishes. */
    protected void back(Activity a) {
        for (ActivityController<?> c : started)
            if (c.get() == a)
                c.pause().stop().restart().resume();
    }

    /**
     * Starts the screen that the given one started last, as Android would: a screen declared
     * singleTop that runs on top, or under an intent with CLEAR_TOP, takes the intent in onNewIntent.
     */
    protected Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        assertNotNull("not a screen of the app: " + next + " " + next.getExtras(), next.getComponent());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            if (app().getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)
                for (int i = started.size() - 1; i >= 0; i--) {
                    ActivityController<?> c = started.get(i);
                    if (c.get().getClass() == type && !c.get().isFinishing() && !c.get().isDestroyed()
                            && (c.get() == from || (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                        c.newIntent(next);
                        return c.get();
                    }
                }
            return launch(type, next);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected WelcomeActivity launchApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), WelcomeActivity.class.getName());
        return launch(WelcomeActivity.class, intent);
    }

    /** Marks the privacy policy as accepted, as an earlier launch would have. */
    protected void privacyAccepted() {
        app().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("privacy_agreed", true).commit();
    }

    /** From a first launch: accepts the policy and waits for the login screen. */
    protected LoginActivity openLogin() {
        privacyAccepted();
        WelcomeActivity welcome = launchApp();
        waitUntil("the login screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        return (LoginActivity) follow(welcome);
    }

    /** Logs in on the login screen with the username tab, and follows to the main screen. */
    protected MainActivity logIn(LoginActivity login, String name, String password) {
        LoginSegmentControlView segment = login.findViewById(R.id.login_segment_control);
        segment.selectTab(2);
        typeInto(segment, name);
        ((CustomInputView) login.findViewById(R.id.login_password)).setInputText(password);
        login.findViewById(R.id.login_button).performClick();
        waitUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        // an account on the default language takes the phone's (not in develop mode): the reply
        // reloads the garden into the cache on a background thread, which would meet the home's
        // first draw or undo a switch
        waitUntil("the language update", () -> (SpriteConfig.develop_mode || !com.teldevio.home.spriteData.User.get().default_lang)
                && cacheSettled());
        return (MainActivity) follow(login);
    }

    /** No cache load of a background thread is under way. */
    protected static boolean cacheSettled() {
        try {
            Field lock = Cache.class.getDeclaredField("lock");
            lock.setAccessible(true);
            return !((ReentrantReadWriteLock) lock.get(null)).isWriteLocked();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected MainActivity logInAsDemo() {
        return logIn(openLogin(), "demo", "demo1234");
    }

    /** Types into the input of the segment's selected tab. */
    protected static void typeInto(View root, String text) {
        if (root instanceof CustomInputView && root.getVisibility() == View.VISIBLE) {
            ((CustomInputView) root).setInputText(text);
        } else if (root instanceof android.view.ViewGroup && root.getVisibility() == View.VISIBLE) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                typeInto(group.getChildAt(i), text);
            }
        }
    }

    /** Taps the list's row whose item map holds the value under the key. */
    protected static void tapItem(android.widget.ListView list, String key, Object value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (value.equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get(key))) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no row with " + key + " " + value);
    }

    /** Opens the garden from the home tab's list of gardens and waits until it is the current one. */
    protected void switchGarden(MainActivity main, long id) {
        waitUntil("the gardens", () -> main.findViewById(R.id.home_title_layout).hasOnClickListeners());
        main.findViewById(R.id.home_title_layout).performClick();
        android.widget.ListView gardens = main.findViewById(R.id.home_title_list);
        waitUntil("the list of gardens", () -> gardens.getAdapter() != null);
        for (int i = 0; i < gardens.getAdapter().getCount(); i++)
            if (((com.teldevio.home.spriteData.DeviceGroup) gardens.getAdapter().getItem(i)).id == id)
                gardens.performItemClick(gardens.getAdapter().getView(i, null, gardens), i, i);
        waitUntil("the garden " + id, () -> com.teldevio.home.spriteData.CurrentDeviceGroup.getCurrent().id == id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
