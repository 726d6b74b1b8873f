/*
 * Drives one GATT link through a fixed setup order: connect, discover services, ask for a larger
 * MTU, switch on notifications of one characteristic by writing its client configuration
 * descriptor, and only then mark the link ready. Every GATT callback is reposted to the
 * initialization object's handler, so the queue, the current request and the setup flags change in
 * one sequence rather than on binder threads. Sends become Request objects that pump takes one at
 * a time, writeNextChunk cuts each frame into MTU-sized writes, and each write acknowledgement
 * releases the next chunk. Notifications complete the waiting request or go to onMessage, while
 * fail and finishDisconnect both end in close, which errors all pending work.
 */
package com.teldevio.home.utils.ble.originV2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.util.Log;

import com.teldevio.home.utils.ble.callback.BaseResultCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Consumer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One GATT link to a device: connect, find the data characteristic, turn its notifications on,
 * then send requests one at a time and match each reply notification to the request that waits
 * for it. All state is handled on the main thread; GATT callbacks are posted there.
 */
public class BluetoothLeConnector {

    private static final String TAG = "BluetoothLeConnector";

    /**
     * The standard Client Characteristic Configuration descriptor: the device starts notifying
     * only after the enable value is written to it.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Link states, the same numbers as the client's connect status.
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    // What a request waits for once its bytes are written.
    public static final int REPLY_NONE = 0;
    public static final int REPLY_REQUIRED = 1;
    public static final int REPLY_OPTIONAL = 2;

    /**
     * Each write carries mtu - 3 bytes of payload, so 20 bytes at the default of 23 and 509 bytes
     * if 512 is granted.
     */
    private static final int REQUEST_MTU = 512;
    private static final int DEFAULT_MTU = 23;
    /**
     * Counted from the acknowledgement of a request's last chunk, not from the time it was queued.
     */
    private static final long REPLY_TIMEOUT_MS = 5000;
    private static final long DISCONNECT_TIMEOUT_MS = 2000;

    public interface OnConnectListener {
        /** The GATT link is up; services are not known yet. */
        void onConnect();

        void onDisconnect();

        /** The data characteristic was found and its notifications are on: the link is ready. */
        void onServiceDiscover(BluetoothGatt gatt);

        void onError(String errorMsg);
    }

    /**
     * A reply can arrive before the last chunk is acknowledged; it is then kept in reply and only
     * delivered once written turns true. The offset field counts frame bytes already handed to
     * writes.
     */
    private static class Request {
        final BluetoothGattCharacteristic characteristic;
        final byte[] frame;
        final int replyMode;
        final ObservableEmitter<String> emitter;
        int offset;
        boolean written;
        boolean cancelled;
        String reply;
        Runnable timeout;

        Request(BluetoothGattCharacteristic characteristic, byte[] frame, int replyMode, ObservableEmitter<String> emitter) {
            this.characteristic = characteristic;
            this.frame = frame;
            this.replyMode = replyMode;
            this.emitter = emitter;
        }
    }

    private final BluetoothLeInitialization initialization;
    private final Handler handler;
    private final BluetoothDevice device;
    private final UUID serviceUuid;
    private final UUID characteristicUuid;
    private final Consumer<String> onMessage;
    /**
     * Listeners are only ever added, never removed, and each one hears every later event of this
     * link.
     */
    private final List<OnConnectListener> listeners = new ArrayList<>();
    private final List<BaseResultCallback<byte[]>> notifyCallbacks = new ArrayList<>();
    private final ArrayDeque<Request> requests = new ArrayDeque<>();

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic dataCharacteristic;
    /**
     * Volatile, so getState and isReady see the latest value from any thread; it reaches CONNECTED
     * only after the descriptor write succeeds, not when the radio link comes up.
     */
    private volatile int state = STATE_DISCONNECTED;
    private int mtu = DEFAULT_MTU;
    /**
     * True from the stack's connected report on, whereas state still says CONNECTING until
     * notifications are on.
     */
    private boolean linkUp;
    /**
     * Makes the descriptor write happen once even if the MTU callback is reported again.
     */
    private boolean notifyRequested;
    /**
     * Makes a disconnected callback count as an orderly onDisconnect instead of a connection
     * error.
     */
    private boolean disconnectRequested;
    /**
     * Terminal: once set, connect reports an error, so a new connector is needed to link again.
     */
    private boolean closed;
    private Request current;
    /**
     * Held in a field so close can remove this same Runnable from the handler.
     */
    private final Runnable disconnectTimeout = this::finishDisconnect;

    /**
     * onMessage receives every notification that is no reply to a request.
     */
    public BluetoothLeConnector(BluetoothLeInitialization initialization, BluetoothDevice device,
                                UUID serviceUuid, UUID characteristicUuid, Consumer<String> onMessage) {
        this.initialization = initialization;
        this.handler = initialization.getHandler();
        this.device = device;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.onMessage = onMessage;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Only the posting happens here; the work itself runs on the handler.
            handler.post(() -> handleConnectionState(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> handleServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            handler.post(() -> {
                // A failed MTU request keeps the previous value, and notification setup goes on
                // either way.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mtu = newMtu;
                }
                enableNotification();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> handleDescriptorWrite(status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> handleChunkWritten(status));
        }

        // Called before Android 13.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // The value is copied before posting because the characteristic object can hold a
            // newer value by the time the handler runs; null becomes an empty array.
            byte[] value = characteristic.getValue();
            byte[] copy = value == null ? new byte[0] : value.clone();
            handler.post(() -> handleNotification(copy));
        }

        // Called from Android 13 on.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            byte[] copy = value == null ? new byte[0] : value.clone();
            handler.post(() -> handleNotification(copy));
        }
    };

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * "" when the name is unknown or may not be read.
     */
    public String getName() {
        // The name lookup can throw SecurityException when the Bluetooth connect permission is
        // missing, as on Android 12 and later.
        try {
            String name = device.getName();
            return name == null ? "" : name;
        } catch (SecurityException e) {
            return "";
        }
    }

    public int getState() {
        return state;
    }

    public boolean isReady() {
        return state == STATE_CONNECTED;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Starts the link on the first call; later calls only add the listener. A listener added to
     * a ready link hears onServiceDiscover at once.
     */
    public void connect(OnConnectListener listener) {
        // A closed connector never reconnects; the listener learns this through onError.
        if (closed) {
            if (listener != null) {
                listener.onError("Link closed");
            }
            return;
        }
        if (listener != null) {
            listeners.add(listener);
        }
        // Ready links answer at once, and nothing new is started.
        if (state == STATE_CONNECTED) {
            if (listener != null) {
                listener.onServiceDiscover(gatt);
            }
            return;
        }
        // A non-null gatt means an attempt is already under way, so this listener just waits with
        // the others.
        if (gatt != null) {
            return;
        }
        state = STATE_CONNECTING;
        try {
            // autoConnect false asks for a direct attempt now, and TRANSPORT_LE keeps dual-mode
            // devices from being reached over classic Bluetooth.
            gatt = device.connectGatt(initialization.getContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            fail("No permission to connect: " + e.getMessage());
            return;
        }
        if (gatt == null) {
            fail("connectGatt failed");
        }
    }

    /**
     * Ends the link; the listener, like every other one, hears onDisconnect when it is down.
     */
    public void disconnect(OnConnectListener listener) {
        if (closed) {
            if (listener != null) {
                listener.onDisconnect();
            }
            return;
        }
        if (listener != null) {
            listeners.add(listener);
        }
        // Set before gatt.disconnect so that the disconnected callback goes to finishDisconnect
        // rather than fail.
        disconnectRequested = true;
        // Before the link is up, no disconnected callback can be relied on, so the link is torn
        // down at once.
        if (!linkUp) {
            finishDisconnect();
            return;
        }
        try {
            gatt.disconnect();
        } catch (SecurityException e) {
            finishDisconnect();
            return;
        }
        // Not every stack reports the end of a link, so it is closed anyway after a while.
        handler.postDelayed(disconnectTimeout, DISCONNECT_TIMEOUT_MS);
    }

    /**
     * Releases the link without telling the connect listeners. Waiting requests fail.
     */
    public void close() {
        // A second call does nothing, which lets fail, finishDisconnect and the disconnect
        // fallback all lead here safely.
        if (closed) {
            return;
        }
        closed = true;
        state = STATE_DISCONNECTED;
        linkUp = false;
        handler.removeCallbacks(disconnectTimeout);
        if (gatt != null) {
            try {
                gatt.close();
            } catch (SecurityException e) {
                Log.w(TAG, "close: " + e.getMessage());
            }
        }
        // current is cleared before the emitter is failed, so a later finish for this request sees
        // a mismatch and does nothing.
        Request r = current;
        current = null;
        if (r != null) {
            if (r.timeout != null) {
                handler.removeCallbacks(r.timeout);
            }
            r.emitter.tryOnError(new IllegalStateException("Device disconnected"));
        }
        while (!requests.isEmpty()) {
            requests.poll().emitter.tryOnError(new IllegalStateException("Device disconnected"));
        }
        // A copy is iterated because a callback may register or unregister during the loop.
        for (BaseResultCallback<byte[]> callback : new ArrayList<>(notifyCallbacks)) {
            callback.onFail("Device disconnected");
        }
        notifyCallbacks.clear();
    }

    /**
     * Queues data for the characteristic. With header, the data goes out behind a two-byte
     * big-endian length so that the device can join a message split over several writes. The
     * Observable emits the reply, if one is awaited, then completes; REPLY_REQUIRED fails when
     * none comes in time, REPLY_OPTIONAL completes without one.
     */
    public Observable<String> send(UUID service, UUID characteristic, byte[] data, boolean header, int replyMode) {
        // Observable.create runs this for each subscription, so subscribing twice queues two
        // separate requests; all queue work moves to the main thread.
        return Observable.create(emitter -> initialization.runOnMain(() -> {
            BluetoothGattCharacteristic target = isReady() ? findCharacteristic(service, characteristic) : null;
            if (target == null) {
                emitter.tryOnError(new IllegalStateException(isReady() ? "Characteristic not found: " + characteristic : "Device not connected"));
                return;
            }
            // With header, 300 data bytes become a 302-byte frame that starts with 0x01 0x2C.
            Request request = new Request(target, header ? withHeader(data) : data, replyMode, emitter);
            // Disposing the subscription cancels the request on the main thread, where the queue
            // is handled.
            emitter.setCancellable(() -> initialization.runOnMain(() -> cancel(request)));
            requests.add(request);
            pump();
        }));
    }

    /**
     * Hands every notification value of the data characteristic to the callback as well. False
     * when the link is not ready or the characteristic is not the notifying one.
     */
    public boolean registerNotify(UUID service, UUID characteristic, BaseResultCallback<byte[]> callback) {
        if (!isReady() || !isDataCharacteristic(service, characteristic) || callback == null) {
            return false;
        }
        notifyCallbacks.add(callback);
        return true;
    }

    public boolean unRegisterNotify(UUID service, UUID characteristic) {
        if (!isDataCharacteristic(service, characteristic)) {
            return false;
        }
        // Every registered callback is dropped, not only one.
        notifyCallbacks.clear();
        return true;
    }

    private boolean isDataCharacteristic(UUID service, UUID characteristic) {
        return serviceUuid.equals(service) && characteristicUuid.equals(characteristic);
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID service, UUID characteristic) {
        if (service == null || characteristic == null) {
            return null;
        }
        // Only services found by the discovery of this link can match.
        BluetoothGattService gattService = gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    private static byte[] withHeader(byte[] data) {
        byte[] frame = new byte[data.length + 2];
        // The header holds the low 16 bits of the length, high byte first.
        frame[0] = (byte) (data.length >> 8);
        frame[1] = (byte) data.length;
        System.arraycopy(data, 0, frame, 2, data.length);
        return frame;
    }

    // region link setup

    private void handleConnectionState(BluetoothGatt g, int status, int newState) {
        // Late callbacks from a released gatt are ignored.
        if (closed) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // Guards against a repeated connected report starting discovery a second time.
            if (linkUp) {
                return;
            }
            linkUp = true;
            for (OnConnectListener listener : new ArrayList<>(listeners)) {
                listener.onConnect();
            }
            // onConnect listeners may have closed the connector, so discovery starts only if it is
            // still open.
            if (!closed && !g.discoverServices()) {
                fail("Service discovery failed to start");
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // An expected disconnect or the loss of a ready link is reported as onDisconnect; a
            // failure during setup is reported as an error.
            if (disconnectRequested || state == STATE_CONNECTED) {
                finishDisconnect();
            } else {
                fail("Connection failed, status " + status);
            }
        }
    }

    private void handleServicesDiscovered(BluetoothGatt g, int status) {
        // Runs only once per link and only during setup; a second discovery result is ignored.
        if (closed || state != STATE_CONNECTING || dataCharacteristic != null) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail("Service discovery failed, status " + status);
            return;
        }
        BluetoothGattService service = g.getService(serviceUuid);
        dataCharacteristic = service == null ? null : service.getCharacteristic(characteristicUuid);
        if (dataCharacteristic == null) {
            fail("Data characteristic not found");
            return;
        }
        // A larger MTU lets most messages go in one write; without it 20-byte writes are used.
        if (!g.requestMtu(REQUEST_MTU)) {
            enableNotification();
        }
    }

    @SuppressWarnings("deprecation")
    private void enableNotification() {
        if (closed || state != STATE_CONNECTING || dataCharacteristic == null || notifyRequested) {
            return;
        }
        notifyRequested = true;
        // This only turns on local delivery; the descriptor write below is what tells the device
        // to send.
        if (!gatt.setCharacteristicNotification(dataCharacteristic, true)) {
            fail("Notifications could not be enabled");
            return;
        }
        BluetoothGattDescriptor descriptor = dataCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor == null) {
            fail("Notification descriptor not found");
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            fail("Notification descriptor write failed");
        }
    }

    private void handleDescriptorWrite(int status) {
        if (closed || state != STATE_CONNECTING) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail("Notification descriptor write failed, status " + status);
            return;
        }
        // The link counts as ready only now, once the device has confirmed the notification
        // setting.
        state = STATE_CONNECTED;
        for (OnConnectListener listener : new ArrayList<>(listeners)) {
            listener.onServiceDiscover(gatt);
        }
        pump();
    }

    private void fail(String message) {
        if (closed) {
            return;
        }
        Log.w(TAG, device.getAddress() + ": " + message);
        // close runs before the listeners hear onError, so they already find the connector closed.
        close();
        for (OnConnectListener listener : new ArrayList<>(listeners)) {
            listener.onError(message);
        }
    }

    private void finishDisconnect() {
        if (closed) {
            return;
        }
        close();
        for (OnConnectListener listener : new ArrayList<>(listeners)) {
            listener.onDisconnect();
        }
    }

    // endregion

    // region requests

    private void pump() {
        // One request is in flight at a time; cancelled ones are dropped here without being
        // written.
        while (current == null && !requests.isEmpty() && isReady()) {
            Request request = requests.poll();
            if (!request.cancelled) {
                current = request;
                writeNextChunk();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void writeNextChunk() {
        Request request = current;
        // For example, with mtu 23 a 50-byte frame goes out as 20, 20 and 10 bytes across three
        // writes.
        int size = Math.min(mtu - 3, request.frame.length - request.offset);
        request.characteristic.setValue(Arrays.copyOfRange(request.frame, request.offset, request.offset + size));
        // Writes with response, so each onCharacteristicWrite paces the next chunk.
        request.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        request.offset += size;
        if (!gatt.writeCharacteristic(request.characteristic)) {
            finish(request, null, new IllegalStateException("Write failed"));
        }
    }

    private void handleChunkWritten(int status) {
        Request request = current;
        // Ignores acknowledgements that arrive after the request has ended or its whole frame is
        // written.
        if (closed || request == null || request.written) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finish(request, null, new IllegalStateException("Write failed, status " + status));
            return;
        }
        if (request.offset < request.frame.length) {
            writeNextChunk();
            return;
        }
        request.written = true;
        // Ends at once when no reply is expected, when the reply came in before this last
        // acknowledgement, or when the request was cancelled while its frame was being sent.
        if (request.replyMode == REPLY_NONE || request.reply != null || request.cancelled) {
            finish(request, request.reply, null);
            return;
        }
        // On timeout a required reply fails with TimeoutException, while an optional one completes
        // with no value.
        request.timeout = () -> finish(request, null,
                request.replyMode == REPLY_REQUIRED ? new TimeoutException("No reply from device") : null);
        handler.postDelayed(request.timeout, REPLY_TIMEOUT_MS);
    }

    private void cancel(Request request) {
        request.cancelled = true;
        // A frame that has begun is still written out, so the device sees whole messages;
        // handleChunkWritten then completes the cancelled request.
        if (request == current) {
            // A frame already begun is written out, so the device still sees whole messages.
            if (request.written) {
                finish(request, null, null);
            }
        } else {
            // A request still in the queue is simply removed and never written.
            requests.remove(request);
        }
    }

    private void finish(Request request, String reply, Throwable error) {
        // Only the first of reply, timeout, cancel or write error ends a request; later ones find
        // current changed and stop.
        if (current != request) {
            return;
        }
        current = null;
        if (request.timeout != null) {
            handler.removeCallbacks(request.timeout);
        }
        if (error != null) {
            request.emitter.tryOnError(error);
        } else {
            if (reply != null) {
                request.emitter.onNext(reply);
            }
            request.emitter.onComplete();
        }
        // Starts the next queued request.
        pump();
    }

    /**
     * A notification is the reply of the request in progress, if that one waits for a reply;
     * otherwise, and always for a device report (a JSON object with "action"), it goes to
     * onMessage.
     */
    private void handleNotification(byte[] value) {
        if (closed) {
            return;
        }
        // Registered callbacks get every notification as raw bytes, whether or not it later counts
        // as a reply.
        for (BaseResultCallback<byte[]> callback : new ArrayList<>(notifyCallbacks)) {
            callback.onSuccess(value);
        }
        String message = new String(value, StandardCharsets.UTF_8);
        Request request = current;
        // For example, while a REPLY_REQUIRED request waits, a plain "OK" becomes its reply, but
        // {"action":"x"} still goes to onMessage.
        if (request != null && request.replyMode != REPLY_NONE && request.reply == null && !isReport(message)) {
            request.reply = message;
            // A reply that beats the last write acknowledgement is kept and delivered from
            // handleChunkWritten.
            if (request.written) {
                finish(request, message, null);
            }
            return;
        }
        // Errors thrown by onMessage are logged and swallowed, so the handler keeps serving later
        // notifications.
        try {
            onMessage.accept(message);
        } catch (Exception e) {
            Log.w(TAG, "Message not handled: " + e.getMessage());
        }
    }

    private static boolean isReport(String message) {
        try {
            // Text that is not a JSON object cannot be a report and so may serve as a reply.
            return new JSONObject(message).has("action");
        } catch (JSONException e) {
            return false;
        }
    }

    // endregion
}
