/*
 * Drives a connected valve controller over Bluetooth LE through one shared static adapter, and
 * reports what the controller says to the REST side through WebAPI and BleDeviceInfo. Every
 * exchange passes through sendBluetoothMessage, which writes either a bare topic or a
 * {"topic","param"} JSON to the data characteristic and hands a GetStringResult to a Consumer on
 * the main thread. The get methods parse the reply JSON, the notify methods push phone state
 * (time, enabled programs, rain delay), and the update methods chain these calls. In a chain, each
 * step starts only inside the previous step's callback. init must run before anything else, since
 * most methods use the static client without checking it.
 */
package com.teldevio.home.serverAPI;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.app.Application;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.fragment.BleDialogFragment;
import com.teldevio.home.spriteData.BleDeviceInfo;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.Info;
import com.teldevio.home.spriteData.Program;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.DateTimeUtil;
import com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter;
import com.teldevio.home.utils.ble.BluetoothConst;
import com.teldevio.home.utils.ble.originV2.BluetoothLeConnector;
import com.teldevio.home.utils.ble.originV2.BluetoothLeInitialization;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class BleAPI {

    private final static String TAG = "BLE";

    /**
     * Shared by every static method; it is null until init runs and again after release, and only
     * init and getAdapter check it for null.
     */
    private static BluetoothClientBLEV2Adapter bleClient;

    /**
     * Builds the adapter only on the first call; later calls reuse it and just return the result
     * of initializeAndCheckBluetooth again.
     */
    public static boolean init(Context context){
        if(bleClient == null){
            BluetoothLeInitialization bluetoothLeInitialization = BluetoothLeInitialization.getInstance(context);
            bleClient = new BluetoothClientBLEV2Adapter(bluetoothLeInitialization);
        }
        return bleClient.initializeAndCheckBluetooth();
    }

    /**
     * Throws IllegalStateException rather than returning null, so callers never get an unusable
     * adapter back.
     */
    public static BluetoothClientBLEV2Adapter getAdapter(){
        BluetoothClientBLEV2Adapter client = null;
        if(bleClient == null){
            String message = "BluetoothManager not initialized. Call init(context) first.";
            throw new IllegalStateException(message);
        }
        else{
            client = bleClient;
        }
        return client;
    }

    /**
     * Only drops the reference, without disconnecting or cleaning up; the next init builds a fresh
     * adapter.
     */
    public static void release(){
        bleClient = null;
    }

    /**
     * When checkBluetooth fails this asks the user through a dialog instead of connecting;
     * otherwise it starts a reconnect to mac unless one is already connected or a search is
     * running.
     */
    public static void reConnect(String mac){
        if(!bleClient.checkBluetooth()){
            Activity topActivity = Application.getCurrentActivity();
            // The dialog is shown only on a live foreground activity that is not an
            // InstallBaseActivity, so nothing is attached to a screen that is closing or gone.
            if(topActivity != null
                    && !(topActivity instanceof InstallBaseActivity)
                    && !topActivity.isFinishing()
                    && !topActivity.isDestroyed()){
                FragmentManager fragmentManager = null;
                // Only an AppCompatActivity supplies the support FragmentManager the dialog needs;
                // any other activity gets no dialog.
                if(topActivity instanceof AppCompatActivity){
                    fragmentManager = ((AppCompatActivity) topActivity).getSupportFragmentManager();
                }

                if(fragmentManager != null){
                    BleDialogFragment bleDialogFragment = new BleDialogFragment();
                    bleDialogFragment.show(fragmentManager, "check_ble_dialog");
                }
            }
        }
        else{

            // Skipping here keeps a second connect attempt from starting on top of an active
            // connection or scan.
            if(bleClient.isConnect() || bleClient.isSearching()){
                return;
            }

            // Passes 10 * 1000 = 10000 as the first argument, with false as the last.
            bleClient.reConnect(10 * 1000, mac, false);
        }
    }

    /**
     * Stops any scan, waits out a pending connect, and then disconnects if connected. Every path
     * that does not re-post itself ends in postFinish, so the caller's onDisconnect is the single
     * completion signal.
     */
    public static void disconnect(BluetoothLeConnector.OnConnectListener onDisconnect){
        if (bleClient.isSearching()) {
            bleClient.stopSearch();
        }

        // Still connecting: retry once the connection attempt has settled.
        if(bleClient.getConnectStatus() == BluetoothLeConnector.STATE_CONNECTING){
            // There is no retry limit: this polls every 300 ms for as long as the status stays at
            // connecting.
            Handler handler = new Handler(Looper.getMainLooper());
            // The retry always runs on the main looper, whatever thread the first call came from.
            handler.postDelayed(()->  disconnect(onDisconnect), 300);
            return;
        }

        if(bleClient.isConnect()){
            // All four outcomes of the adapter's disconnect are mapped to the caller's
            // onDisconnect, so the caller learns that the attempt ended but not how.
            bleClient.disconnect(new BluetoothLeConnector.OnConnectListener() {
                @Override
                public void onConnect() {
                    postFinish(onDisconnect);
                }

                @Override
                public void onDisconnect() {
                    postFinish(onDisconnect);
                }

                @Override
                public void onServiceDiscover(BluetoothGatt gatt) {
                    postFinish(onDisconnect);
                }

                @Override
                public void onError(String errorMsg) {
                    postFinish(onDisconnect);
                }
            });
        }
        else{
            postFinish(onDisconnect);
        }
    }

    /**
     * Delivers only onDisconnect, 200 ms later on the main thread, and tolerates a null listener.
     */
    private static void postFinish(BluetoothLeConnector.OnConnectListener onDisconnect){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(()-> {
            if(onDisconnect != null){
                onDisconnect.onDisconnect();
            }
        }, 200);
    }

    public static boolean isConnect(){
        return bleClient.isConnect();
    }

    public static boolean isSearching(){
        return bleClient.isSearching();
    }

    public static void setConnectStatus(boolean status){
        bleClient.setConnectStatus(status);
    }

    public static void cleanAllConnector(){
        bleClient.cleanAll();
    }

    public static Boolean checkBluetooth(){
        return bleClient.checkBluetooth();
    }

    /**
     * 往rest api上报设备初次连接阀台后的各种状态信息。
     * @param originDeivce
     */
    public static void updateBleDeviceAfterFirstConnect(Device originDeivce){
        // The info object and key list are captured by the nested callbacks below and filled step
        // by step; updateKeys names each field set on bleDeviceInfo, and status is always
        // included.
        BleDeviceInfo bleDeviceInfo = new BleDeviceInfo();
        List<String> updateKeys = new ArrayList<>();
        bleDeviceInfo.device_id = originDeivce.id;
        bleDeviceInfo.status = originDeivce.status;
        updateKeys.add("status");

        // The order is time, then programs, then battery, last watering and log, and finally the
        // upload. Each step runs even if the previous one failed: ok_time is ignored, and
        // ok_program only decides whether last_sync is sent.
        notifyCurrentTime(ok_time -> notifyProgramUpdate(ok_program -> {
            if(ok_program){
                // Subtracting the local offset makes the Date's local rendering equal UTC
                // wall-clock time; at UTC+8 the offset is 28,800,000 ms, so at 20:00 local the
                // stored Date formats locally as 12:00.
                long nowMS = System.currentTimeMillis();
                int offset = TimeZone.getDefault().getOffset(nowMS);
                Date nowDate = new Date(nowMS - offset);
                bleDeviceInfo.last_sync = nowDate;
                updateKeys.add("last_sync");
            }
            getBatteryInfo(battery_result -> {
               if(battery_result.success){
                   // Battery fields are added only when they differ from the stored device, using
                   // exact float comparison.
                   if(originDeivce.battery_voltage != battery_result.battery_voltage){
                       bleDeviceInfo.battery_voltage = battery_result.battery_voltage;
                       updateKeys.add("battery_voltage");
                   }

                   if(originDeivce.battery_level != battery_result.battery_level){
                       bleDeviceInfo.battery_level = battery_result.battery_level;
                       updateKeys.add("battery_level");
                   }
               }
               getLastWateringInfo(last_watering_result -> {
                   // The reply must be non-empty and match yyyy-MM-dd'T'HH:mm:ss; if it is
                   // unparsable or null, last_watering is left out of the upload.
                   if(last_watering_result.success && !last_watering_result.info.isEmpty()){
                       Date last_watering = DateStringUtil.getDateByString("yyyy-MM-dd'T'HH:mm:ss", last_watering_result.info);
                       if(last_watering != null){
                           // Compared with last_run.utc through DateTimeUtil.isSameTimeToSecond;
                           // only a differing time is uploaded.
                           if(!DateTimeUtil.isSameTimeToSecond(last_watering, originDeivce.last_run.utc)){
                               // The offset is taken at the watering moment rather than now, so a
                               // daylight-saving shift that applies at that moment is used.
                               int offset = TimeZone.getDefault().getOffset(last_watering.getTime());
                               Date tzNowDate = new Date(last_watering.getTime() - offset);
                               bleDeviceInfo.last_watering = tzNowDate;
                               updateKeys.add("last_watering");
                           }
                       }
                   }

                   getLogInfo(log_result -> {
                       // The log is added whenever the read succeeded, even if it is empty or
                       // unchanged.
                       if(log_result.success){
                           bleDeviceInfo.log = log_result.info;
                           updateKeys.add("log");
                       }
                       // Both listeners are empty, so the outcome of the upload is not reported
                       // back to any caller.
                       WebAPI.updateBleDeviceInfo(bleDeviceInfo, updateKeys, new Response.Listener<Void>() {
                           @Override
                           public void onResponse(Void unused) {

                           }
                       }, new Response.ErrorListener() {
                           @Override
                           public void onErrorResponse(VolleyError error) {

                           }
                       });
                   });
               });
            });

        }));

    }

    /**
     * 往rest api上报设备断开阀台又重连后的各种状态信息。
     * @param originDeivce
     */
    public static void updateBleDeviceAfterReconnect(Device originDeivce){
        // Unlike the first-connect report, this one sends no status, pushes no programs and sets
        // no last_sync.
        BleDeviceInfo bleDeviceInfo = new BleDeviceInfo();
        List<String> updateKeys = new ArrayList<>();
        bleDeviceInfo.device_id = originDeivce.id;

        // timeok is ignored; the battery read runs whether or not the time push succeeded.
        notifyCurrentTime(timeok -> getBatteryInfo(result -> {
            if(result.success){
                if(originDeivce.battery_voltage != result.battery_voltage){
                    bleDeviceInfo.battery_voltage = result.battery_voltage;
                    updateKeys.add("battery_voltage");
                }

                if(originDeivce.battery_level != result.battery_level){
                    bleDeviceInfo.battery_level = result.battery_level;
                    updateKeys.add("battery_level");
                }
            }
            getLastWateringInfo(last_watering_result -> {
                if(last_watering_result.success && !last_watering_result.info.isEmpty()){
                    Date last_watering = DateStringUtil.getDateByString("yyyy-MM-dd'T'HH:mm:ss", last_watering_result.info);
                    if(last_watering != null){
                        // Here the stored time comes from last_run.combine(), where the
                        // first-connect report uses last_run.utc.
                        if(!DateTimeUtil.isSameTimeToSecond(last_watering, originDeivce.last_run.combine())){
                            int offset = TimeZone.getDefault().getOffset(last_watering.getTime());
                            Date tzNowDate = new Date(last_watering.getTime() - offset);
                            bleDeviceInfo.last_watering = tzNowDate;
                            updateKeys.add("last_watering");
                        }
                    }
                }

                getLogInfo(log_result -> {
                    if(log_result.success){
                        bleDeviceInfo.log = log_result.info;
                        updateKeys.add("log");
                    }
                    WebAPI.updateBleDeviceInfo(bleDeviceInfo, updateKeys, new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void unused) {

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
                });
            });

        }));
    }

    /******************************************************************************
     **
     **        获取阀台信息的pubilc方法。
     **
     ******************************************************************************/

    public static class GetStringResult{
        /**
         * success starts false, so failure paths only need to fill info; info starts as an empty
         * string rather than null.
         */
        public boolean success = false;
        public String info = "";
    }

    /**
     * Sends "log_info" with no parameter and isNeedRead true, so the reply arrives through onNext.
     * It reads the "log" field, which optString turns into "" when absent; malformed JSON turns
     * the result into a failure.
     */
    public static void getLogInfo(Consumer<GetStringResult> completion){
        sendBluetoothMessage("log_info", "", true, result -> {
            GetStringResult logResult = new GetStringResult();
            logResult.success = result.success;
            if(logResult.success){
                try{
                    JSONObject bobj = new JSONObject(result.info);
                    logResult.info = bobj.optString("log");
                    completion.accept(logResult);
                }
                catch (Exception e){
                    e.printStackTrace();
                    logResult.success = false;
                    completion.accept(logResult);
                }
            }
            else{
                completion.accept(logResult);
            }
        });
    }

    /**
     * Both values stay 0 when the read fails or a key is missing from the reply.
     */
    public static class GetBatteryResult{
        public boolean success = false;
        public float battery_voltage = 0;   // 电池电压。
        public float battery_level = 0;        // 电压百分比。
    }

    public static void getBatteryInfo(Consumer<GetBatteryResult> completion){
        sendBluetoothMessage("battery_info", "", true, result -> {
            GetBatteryResult bresult = new GetBatteryResult();
            bresult.success = result.success;
            if(bresult.success){
                try{
                    JSONObject bobj = new JSONObject(result.info);
                    // optDouble falls back to 0 for a missing or non-numeric key, and the double
                    // is narrowed to float.
                    bresult.battery_level = (float)bobj.optDouble("battery_level", 0);
                    bresult.battery_voltage = (float)bobj.optDouble("battery_voltage", 0);
                    completion.accept(bresult);
                }
                catch (Exception e){
                    e.printStackTrace();
                    bresult.success = false;
                    completion.accept(bresult);
                }
            }
            else{
                completion.accept(bresult);
            }
        });
    }

    /**
     * Same flow as getLogInfo, for the "last_watering" topic and field.
     */
    public static void getLastWateringInfo(Consumer<GetStringResult> completion){
        sendBluetoothMessage("last_watering", "", true, result -> {
            GetStringResult strResult = new GetStringResult();
            strResult.success = result.success;
            if(strResult.success){
                try{
                    JSONObject bobj = new JSONObject(result.info);
                    strResult.info = bobj.optString("last_watering");
                    completion.accept(strResult);
                }
                catch (Exception e){
                    e.printStackTrace();
                    strResult.success = false;
                    completion.accept(strResult);
                }
            }
            else{
                completion.accept(strResult);
            }
        });
    }

    /******************************************************************************
     **
     **        更新阀台信息的pubilc方法。
     **
     ******************************************************************************/

    public static void updateLastWateringInfo(Consumer<Boolean> completion){
        // Completes with false when the read fails, the reply is empty, there is no current group
        // or master device, the time matches the stored one, the parse fails, or the save fails.
        // Only a newer time that is saved gives true, so false can also mean it was already up to
        // date.
        getLastWateringInfo(result -> {
            if(!result.success || (result.info == null || result.info.isEmpty())){
                completion.accept(false);
                return;
            }
            CurrentDeviceGroup group = CurrentDeviceGroup.getCurrent();
            if(group == null){
                completion.accept(false);
                return;
            }
            Device master_device = group.getMasterDevice();
            if(master_device == null){
                completion.accept(false);
                return;
            }
            try{
                Date last_watering = DateStringUtil.getDateByString("yyyy-MM-dd'T'HH:mm:ss", result.info);
                if(last_watering != null){
                    if(!DateTimeUtil.isSameTimeToSecond(last_watering, master_device.last_run.utc)){
                        BleDeviceInfo bleDeviceInfo = new BleDeviceInfo();
                        bleDeviceInfo.device_id = master_device.id;
                        int offset = TimeZone.getDefault().getOffset(last_watering.getTime());
                        Date utcTime = new Date(last_watering.getTime() - offset);
                        bleDeviceInfo.last_watering = utcTime;
                        bleDeviceInfo.saveLastWatering(new Response.Listener<Void>() {
                            @Override
                            public void onResponse(Void unused) {
                                completion.accept(true);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                completion.accept(false);
                            }
                        });
                    }
                    else{
                        completion.accept(false);
                    }
                }
                else{
                    completion.accept(false);
                }
            }
            catch (Exception e){
                e.printStackTrace();
                completion.accept(false);
            }
        });
    }

    /**
     * The result reflects only the program push: if it succeeds the completion gets true, even
     * when there is no master device or saving last_sync fails.
     */
    public static void updatePrograms(Consumer<Boolean> completion){
        notifyProgramUpdate(ok -> {
            if(!ok){
                completion.accept(ok);
                return;
            }

            Device master_device = null;
            if(CurrentDeviceGroup.getCurrent() != null){
                master_device = CurrentDeviceGroup.getCurrent().getMasterDevice();
            }

            if(master_device == null){
                completion.accept(true);
                return;
            }

            long nowMS = System.currentTimeMillis();
            int offset = TimeZone.getDefault().getOffset(nowMS);
            // Same local-to-UTC-wall-clock shift as in updateBleDeviceAfterFirstConnect; for
            // example, at UTC+8 20:00 local becomes a Date rendering as 12:00.
            Date nowDate = new Date(nowMS);
            Date tzNowDate = new Date(nowDate.getTime() - offset);
            BleDeviceInfo bleDeviceInfo = new BleDeviceInfo();
            bleDeviceInfo.device_id = master_device.id;
            bleDeviceInfo.last_sync = tzNowDate;
            bleDeviceInfo.saveLastSync(new Response.Listener<Void>() {
                @Override
                public void onResponse(Void unused) {
                    completion.accept(true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    completion.accept(true);
                }
            });
        });
    }



    /******************************************************************************
     **
     **        通知阀台更新信息的pubilc方法。
     **
     ******************************************************************************/

    public static void notifyProgramUpdate(Consumer<Boolean> completion){

        try{
            // Only enabled programs are sent, each serialized through excludedFilter with this key
            // list. With none enabled the payload is "[]", which is non-empty and is still sent as
            // an array param.
            List<Program> programs = Program.get();
            ArrayList<String> filterKeys = new ArrayList<>(Arrays.asList(
                    "id",
                    "start_on",
                    "end_on",
                    "start_time",
                    "durations",
                    "repeat_opt",
                    "interval_days",
                    "monthly",
                    "weekly",
                    "is_manual"
            ));

            JSONArray jsonarr = new JSONArray();

            for (Program prog : programs) {

                if(prog.enabled){

                    String jsonWithoutTimestamp = prog.excludedFilter(filterKeys);
                    JSONObject jsonobj = new JSONObject(jsonWithoutTimestamp);

                    // Writes each program's filtered JSON to standard output.
                    System.out.println("Filtered JSON: " + jsonWithoutTimestamp);

                    jsonarr.put(jsonobj);
                }
            }

            // With isNeedRead false, success is signalled by the write completing rather than by a
            // reply.
            sendBluetoothMessage("program_infos", jsonarr.toString(), false, result -> {
                completion.accept(result.success);
            });
        }
        catch (Exception e){
            e.printStackTrace();
            completion.accept(false);
        }
    }

    public static void notifyCurrentTime(Consumer<Boolean> completion){

        try{
            // Although the variable is named utcDateString, the format uses the default zone, so
            // it holds local wall-clock time. At UTC+8, when it is 12:00 UTC the time part is
            // 20:00:00 and time_offset is 28800.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            TimeZone tz = TimeZone.getDefault();
            sdf.setTimeZone(tz);

            String utcDateString = sdf.format(new Date());
            int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            // getOffset counts any daylight-saving shift at this moment; dividing by 1000 turns
            // milliseconds into seconds.
            int time_offset = offset / 1000;

            JSONObject jsonobj = new JSONObject();
            jsonobj.put("current_time", utcDateString);
            jsonobj.put("time_offset", time_offset);

            sendBluetoothMessage("time_info", jsonobj.toString(), false, result -> {
                completion.accept(result.success);
            });

        }
        catch (Exception e){
            e.printStackTrace();
            completion.accept(false);
        }
    }

    public static void notifyDelayInfo(Consumer<Boolean> completion){

        try{
            // Sends the rain-delay start and end as yyyy-MM-dd. A null date makes format throw,
            // which the catch turns into false.
            Info infoSelf = Info.get();
            SimpleDateFormat inSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            JSONObject jsonobj = new JSONObject();
            jsonobj.put("start_on", inSdf.format(infoSelf.rain_delay_start_on));
            jsonobj.put("end_on", inSdf.format(infoSelf.rain_delay_end_on));

            sendBluetoothMessage("delay_info", jsonobj.toString(), false, result -> {
                completion.accept(result.success);
            });
        }
        catch (Exception e){
            e.printStackTrace();
            completion.accept(false);
        }
    }

    public static void notifyCancelDelay(Consumer<Boolean> completion){
        // An empty info means only the bare topic string is written.
        sendBluetoothMessage("cancle_delay", "", false, result -> {
            completion.accept(result.success);
        });
    }

    /**
     * After a successful stop, the completion gets the result of updateLastWateringInfo. A stop
     * that worked can therefore still report false when the last-watering time is unchanged or its
     * save fails.
     */
    public static void notifyStopWatering(Consumer<Boolean> completion){

        sendBluetoothMessage("stop_watering", "", false, result -> {
            if(!result.success){
                completion.accept(false);
                return;
            }
            updateLastWateringInfo(completion);
        });
    }

    /******************************************************************************
     **
     **        最底层公共方法。
     **
     ******************************************************************************/
    
    public static void sendBluetoothMessage(String topic, String info, boolean isNeedRead, Consumer<GetStringResult> completion){
        // An empty info sends the topic alone. Otherwise the message becomes
        // {"topic":topic,"param":...}, with param parsed as an array when info starts with "[" and
        // as an object otherwise. For example, topic time_info with {"time_offset":28800} gives
        // {"topic":"time_info","param":{"time_offset":28800}}.
        try {
            String msg = "";
            // A null info throws here, and the outer catch reports that as a failed result.
            if(info.isEmpty()){
                msg = topic;
            }
            else{
                JSONObject jsonobj = new JSONObject();
                jsonobj.put("topic", topic);

                if(info.trim().startsWith("[")){
                    JSONArray jsonarr = new JSONArray(info);
                    jsonobj.put("param", jsonarr);
                }
                else{
                    JSONObject infojson = new JSONObject(info);
                    jsonobj.put("param", infojson);
                }
                msg = jsonobj.toString();
            }

            // Without the data characteristic, nothing is written and the caller gets a failure
            // whose info is "uuid is invalid".
            BluetoothConst.BGCharacteristicContext context = bleClient
                    .getCharacteristic(BluetoothConst.BGCharacteristicMode.DATA_CHARACTERISTIC);
            if(context == null){
                GetStringResult strResult = new GetStringResult();
                strResult.info = "uuid is invalid";
                completion.accept(strResult);
                return;
            }

            // Writes to the adapter's static connectMac rather than a caller-given address.
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            bleClient.writeWithHeader(
                            BluetoothClientBLEV2Adapter.connectMac,
                            context.serviceUUID,
                            context.characteristicUUID,
                            msg.getBytes(),
                            isNeedRead)
                    .timeout(5, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            Log.d(TAG, "Start sending topic: " + topic);
                        }

                        @Override
                        public void onNext(String s) {
                            Log.d(TAG, "Response: " + s);
                            GetStringResult strResult = new GetStringResult();
                            strResult.info = s;
                            strResult.success = true;
                            completion.accept(strResult);
                        }

                        @Override
                        public void onError(Throwable e) {

                            GetStringResult strResult = new GetStringResult();
                            strResult.info = "Write failed: " + e.getMessage();
                            completion.accept(strResult);
                        }

                        @Override
                        public void onComplete() {
                            Log.d(TAG, "Write complete");
                            // When a read was requested, completion is left to onNext, so a stream
                            // that completes without emitting never calls completion. When no read
                            // was requested, this empty success is the only signal.
                            if(!isNeedRead){
                                GetStringResult strResult = new GetStringResult();
                                strResult.info = "";
                                strResult.success = true;
                                completion.accept(strResult);
                            }
                        }
                    });
        } catch (Exception e) {
            // Failures before subscribing, such as invalid JSON in info, a null info or a missing
            // client, become a failed result rather than propagating.
            GetStringResult strResult = new GetStringResult();
            strResult.info = "Error：" + e.getMessage();
            completion.accept(strResult);
        }
    }
}
