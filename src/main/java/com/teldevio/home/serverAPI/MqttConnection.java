/*
 * Keeps one Paho MqttAsyncClient for the whole app. initConnection must run first; until it does,
 * and also when the broker address is bad, start reports failure and publishing does nothing.
 * Connecting happens lazily inside start: calls that arrive while a connect is still pending are
 * queued in waiting, and the outcome of that single connect is applied to all of them. Paho calls
 * back on its own threads, so every result meant for a screen is posted to the main looper and
 * delivered to whichever listener is set at that moment.
 */
package com.teldevio.home.serverAPI;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.SpriteConfig;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's connection to the MQTT broker at SpriteConfig.mqttDomain ("tcp://host[:port]", Paho
 * takes 1883 when no port is given). Each incoming message {"action", "params", "sender"} goes on
 * the main thread to DeviceMqttDataDelegate first, then to the screen's listener as
 * (topic, action, sender, params JSON text).
 */
public class MqttConnection {
    /**
     * Tag for every Log line this class writes.
     */
    static String TAG = "MqttConnection";
    /**
     * QoS 1, at-least-once delivery, used for subscribes and publishes alike.
     */
    static final int QOS = 1;

    /**
     * Stays null until initConnection succeeds, and is set back to null if creating the client
     * fails.
     */
    private MqttAsyncClient client;
    private Context context;
    /**
     * Screens set and clear this while messages keep arriving. Every reader copies it to a local
     * first, so a clear between the null check and the call cannot cause a NullPointerException.
     */
    private volatile callbackMqttMessageListener callback;
    /**
     * Moves results from Paho's threads onto the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Topics, with their listeners, that wait for the connect under way. */
    private final List<Map.Entry<String, IMqttActionListener>> waiting = new ArrayList<>();

    /**
     * Listener of the current screen. The second argument is the action name, the third the sender
     * id ("device_", "hub_" or "sensor_" followed by the serial), the fourth the params as JSON text.
     */
    public interface callbackMqttMessageListener {
        void onSuccess(String topic, String action, String from, String payload);

        void onFailure(String reason, Throwable exception);

        void connectComplete(boolean reconnect, String serverURI);

        void onFailNetwork(VolleyError error);
    }

    public MqttConnection() {
    }

    /**
     * Creates the client for the configured broker once; later calls only keep the context.
     */
    public void initConnection(Context ctx) {
        // Keeps the application context, so the long-lived connection holds no screen; dispatch
        // hands it to DeviceMqttDataDelegate.
        context = ctx.getApplicationContext();
        // A repeated call keeps the first client and its callback.
        if (client != null) return;
        try {
            // generateClientId gives each client a random id, and MemoryPersistence keeps
            // in-flight QoS 1 state only in memory.
            client = new MqttAsyncClient(SpriteConfig.mqttDomain, MqttAsyncClient.generateClientId(), new MemoryPersistence());
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(final boolean reconnect, final String serverURI) {
                    // Runs after the first connect and after every automatic reconnect; reconnect
                    // tells the two apart.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callbackMqttMessageListener cb = callback;
                            if (cb != null) cb.connectComplete(reconnect, serverURI);
                        }
                    });
                }

                @Override
                public void connectionLost(Throwable cause) {
                    // Reported through fail; because start turns on automatic reconnect, a later
                    // connectComplete(true, ...) can follow.
                    fail("Mqtt connection lost.", cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // Decoded as UTF-8, the same encoding publishMessage uses.
                    dispatch(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
        } catch (MqttException | IllegalArgumentException e) {
            // A malformed broker address leaves the app without MQTT.
            Log.e(TAG, "create client fail:" + e);
            // Leaves hasClient false, so start fails at once.
            client = null;
        }
    }

    public void setCallback(callbackMqttMessageListener listener) {
        callback = listener;
    }

    public void clearCallBackAll() {
        // Messages still pass through DeviceMqttDataDelegate, but no screen hears about them.
        callback = null;
    }

    public boolean hasClient() {
        return client != null;
    }

    public boolean isReady() {
        return client != null && client.isConnected();
    }

    /**
     * Connects, then subscribes to subTopic; listener hears the outcome of the subscribe, or the
     * connect failure. A topic started while a connect is under way waits for that connect.
     */
    public void start(final String subTopic, final IMqttActionListener listener) {
        // Here the listener is called right away on the caller's thread, not posted to the main
        // thread.
        if (client == null) {
            listener.onFailure(null, new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED));
            return;
        }
        // The connected check and the enqueue run under the same lock that takeWaiting uses to
        // drain the queue.
        synchronized (waiting) {
            if (client.isConnected()) {
                subscribeToTopic(subTopic, listener);
                return;
            }
            waiting.add(new AbstractMap.SimpleImmutableEntry<>(subTopic, listener));
            // More than one entry means an earlier call has already started the connect and this
            // topic will be served by its drain. Example: start("a") queues [a] and connects;
            // start("b") arrives before the connect ends, sees size 2 and returns; on success both
            // a and b are subscribed.
            if (waiting.size() > 1) return;
        }
        MqttConnectOptions options = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions or queued messages from an
        // earlier session.
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        try {
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Every queued topic is subscribed with its own listener, and this runs
                    // outside the lock.
                    for (Map.Entry<String, IMqttActionListener> w : takeWaiting())
                        subscribeToTopic(w.getKey(), w.getValue());
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "connect fail:" + exception);
                    // Each queued listener gets the same failure.
                    for (Map.Entry<String, IMqttActionListener> w : takeWaiting())
                        w.getValue().onFailure(asyncActionToken, exception);
                }
            });
        } catch (MqttException e) {
            // A connect that throws at once is treated like a failed one; emptying the queue lets
            // a later start try again.
            for (Map.Entry<String, IMqttActionListener> w : takeWaiting())
                w.getValue().onFailure(null, e);
        }
    }

    /**
     * Copies and then clears the queue under the lock, so the listeners are called without holding
     * it.
     */
    private List<Map.Entry<String, IMqttActionListener>> takeWaiting() {
        synchronized (waiting) {
            List<Map.Entry<String, IMqttActionListener>> taken = new ArrayList<>(waiting);
            waiting.clear();
            return taken;
        }
    }

    public void subscribeToTopic(String topic, IMqttActionListener listener) {
        try {
            // A failure, including a null client, is reported through listener.onFailure with a
            // null token.
            if (client == null) throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
            client.subscribe(topic, QOS, null, listener);
        } catch (MqttException e) {
            listener.onFailure(null, e);
        }
    }

    public void unSubscribe(String topic) {
        // Ignored while there is no connection.
        if (!isReady()) return;
        try {
            client.unsubscribe(topic);
        } catch (MqttException e) {
            Log.e(TAG, "unsubscribe fail:" + e);
        }
    }

    public void publishMessage(String topic, String payload) {
        // The message is logged and dropped; nothing is queued for later.
        if (!isReady()) {
            Log.e(TAG, "not connected, dropped message to " + topic);
            return;
        }
        try {
            // Sent with the retained flag off.
            client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), QOS, false);
        } catch (MqttException e) {
            // The failure reaches the screen's onFailure on the main thread.
            fail("Mqtt publish failure.", e);
        }
    }

    /**
     * Reads the message body and hands it on the main thread to DeviceMqttDataDelegate; once the
     * delegate answers, the current listener gets it (a failed reload goes to onFailNetwork).
     */
    private void dispatch(final String topic, String body) {
        // Final, so that the posted Runnable can capture them.
        final String action, sender, params;
        try {
            JSONObject json = new JSONObject(body);
            // "action" is required, since getString throws when it is missing and the message then
            // goes to fail. sender and params are optional: optString returns "" when a key is
            // missing and the JSON text when params is an object, so {"action":"x"} gives sender
            // "" and params "".
            action = json.getString("action");
            sender = json.optString("sender");
            params = json.optString("params");
        } catch (JSONException e) {
            fail("Unreadable mqtt message on " + topic, e);
            return;
        }
        // The delegate and the screen listener both run on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new delegate for each message; the screen hears about the message only
                    // after the delegate answers.
                    new DeviceMqttDataDelegate(context).MqttActionDelegate(action, sender, new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object response) {
                            callbackMqttMessageListener cb = callback;
                            if (cb != null) cb.onSuccess(topic, action, sender, params);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callbackMqttMessageListener cb = callback;
                            if (cb != null) cb.onFailNetwork(error);
                        }
                    });
                } catch (IllegalArgumentException e) {
                    // Not an MqttAPI.Actions name.
                    fail("Unknown mqtt action " + action, e);
                }
            }
        });
    }

    /**
     * Logs at once on the calling thread, then notifies the listener on the main thread.
     */
    private void fail(final String reason, final Throwable e) {
        Log.e(TAG, reason + " " + e);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callbackMqttMessageListener cb = callback;
                if (cb != null) cb.onFailure(reason, e);
            }
        });
    }
}
