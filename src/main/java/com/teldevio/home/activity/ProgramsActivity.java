/*
 * Shows the current device group's programs in three lists (repeating, backup and one-time) and
 * lets the user open, add or delete them. initView binds views and adapters once in onCreate.
 * initData runs on every onStart, refills the three shared lists from Program.get() and notifies
 * the adapters, so changes made in ProgramDetailsActivity appear on return. The right-hand text
 * toggles an edit mode for deleting. A delete passes through onClickButton, program.destroy and
 * notifyProgramUpdate over BLE or MQTT, then ends in initData. For BLE groups the screen follows
 * connection events from EventBus.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.adapter.ProgramAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.BleAPI;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.Program;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.ble.BluetoothEvent;
import com.teldevio.home.view.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProgramsActivity extends BaseActivity implements View.OnClickListener,ProgramAdapter.OnsetDelete{

    ListViewForScrollView setting_programs_list;
    ListViewForScrollView setting_programs_oneTime_list;
    ListViewForScrollView setting_programs_backup_list;
    LinearLayout setting_programs_add;
    LinearLayout setting_programs_oneTime_add;
    LinearLayout setting_programs_backup_add;
    LinearLayout repeat_programs;
    LinearLayout one_time_programs;
    LinearLayout backup_programs;
    Context context;
    ProgramAdapter programsAdapter;
    ProgramAdapter oneTimeProgramsAdapter;
    ProgramAdapter backupProgramsAdapter;
    /**
     * These lists are passed by reference to their adapters. initData clears and refills them in
     * place instead of replacing them, so the adapters keep showing current data.
     */
    List<Program> programData = new ArrayList<>();
    List<Program> backupProgramData = new ArrayList<>();
    List<Program> oneTimeProgramData = new ArrayList<>();
    TextView top_right_text;
    TextView program_introduce;
    TextView program_normal_title;
    TextView backup_program_title;
    TextView new_program_text;
    TextView backup_programs_introduce;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programs);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading here instead of in onCreate picks up programs added, edited or deleted in
        // ProgramDetailsActivity when the user comes back. It relies on the adapters having been
        // built in onCreate.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the EventBus registration that initView makes for BLE groups.
        if (isBle)
            EventBus.getDefault().unregister(this);
    }

    /**
     * isBle is fixed once in initView from the current group. isBleConnect is read once there and
     * afterwards changed only by onMoonEvent.
     */
    private boolean isBle = false;
    private boolean isBleConnect = false;
    private void initData() {

        programData.clear();
        backupProgramData.clear();
        oneTimeProgramData.clear();

        CurrentDeviceGroup current = CurrentDeviceGroup.getCurrent();
        // With no current group, all three lists stay empty.
        if (current != null) {
            for (Program program : Program.get()) {
                // Programs with any repeat option go to the backup or normal list by is_backup.
                // Programs with repeat NONE are one-time, except manual ones, which are not listed
                // here.
                if (program.repeat_opt != Program.RepeatOpt.NONE) {
                    // 非一次性程序
                    if (program.is_backup) {
                        backupProgramData.add(program);
                    } else {
                        programData.add(program);
                    }
                } else {

                    if (program.is_manual)
                        continue;
                    // 一次性程序
                    oneTimeProgramData.add(program);
                }
            }
        }
        // The backup add button shows only when no backup program exists and the user is not a
        // PLAYER; a single existing backup program already hides it. The check lives here rather
        // than in permissionSetting because this runs on every onStart and would override a
        // visibility set once.
        if(!(backupProgramData.size()>0)&&(current == null || current.relationship() != Share.ShareRelationship.PLAYER)){
            setting_programs_backup_add.setVisibility(View.VISIBLE);
        }else{
            setting_programs_backup_add.setVisibility(View.GONE);
        }
        // The adapters hold these same list objects, so notifying them is enough to redraw.
        programsAdapter.notifyDataSetChanged();
        backupProgramsAdapter.notifyDataSetChanged();
        oneTimeProgramsAdapter.notifyDataSetChanged();
    }

    private void initView() {


        context = this;
        repeat_programs = (LinearLayout)findViewById(R.id.repeat_programs);
        one_time_programs = (LinearLayout)findViewById(R.id.one_time_programs);
        program_normal_title = (TextView) findViewById(R.id.program_normal_title);
        new_program_text = (TextView) findViewById(R.id.new_program_text);
        program_introduce = (TextView) findViewById(R.id.program_introduce);
        setting_programs_list = (ListViewForScrollView) findViewById(R.id.setting_restrictions_list);
        setting_programs_oneTime_list = (ListViewForScrollView) findViewById(R.id.setting_programs_oneTime_list);
        setting_programs_add = (LinearLayout) findViewById(R.id.setting_programs_add);
        setting_programs_oneTime_add = (LinearLayout) findViewById(R.id.setting_programs_oneTime_add);
        top_right_text = (TextView) findViewById(R.id.top_right_text);
        backup_programs = (LinearLayout)findViewById(R.id.backup_programs);
        backup_program_title = (TextView) findViewById(R.id.backup_program_title);
        setting_programs_backup_add = (LinearLayout) findViewById(R.id.setting_programs_backup_add);
        backup_programs_introduce = (TextView) findViewById(R.id.backup_programs_introduce);
        setting_programs_backup_list = (ListViewForScrollView) findViewById(R.id.setting_programs_backup_list);
        bindExit();


        CurrentDeviceGroup current = CurrentDeviceGroup.getCurrent();
        // BLE mode decides how deletions are pushed to the device and whether connection events
        // are followed.
        isBle = current == null ? false : current.isBle();

        setRightText(getString(R.string.edit),this);

        // Virtual groups present these entries as reminders and have no one-time section.
        if (current != null && current.isVirtual()) {
            setTitle(getString(R.string.settingRemindersCell));
            one_time_programs.setVisibility(View.GONE);
            program_normal_title.setVisibility(View.GONE);
            program_introduce.setText(R.string.reminderSettingFooter);
            new_program_text.setText(R.string.reminderSettingAdd);
        }else {
            setTitle(getString(R.string.settingProgramsCell));
            if (isBle) {
                // Reads the link state once; later changes arrive through onMoonEvent.
                isBleConnect = BleAPI.isConnect();
                EventBus.getDefault().register(this);
                controlRightText(isBleConnect);

                program_introduce.setVisibility(View.GONE);

            }else {

                program_introduce.setVisibility(View.VISIBLE);
                program_introduce.setText(R.string.programSettingFooter);

            }
        }
        programsAdapter = new ProgramAdapter(programData,context,isBle,false,false);
        setting_programs_list.setAdapter(programsAdapter);
        setting_programs_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each list opens ProgramDetailsActivity in edit mode with the tapped Program as
                // the extra; the position matches because each adapter was built over the same
                // list read here.
                Intent intent  = new Intent(context,ProgramDetailsActivity.class);
                intent.putExtra(getString(R.string.intent_key_programs),programData.get(position));
                intent.putExtra(getString(R.string.intent_key_programs_usage),getString(R.string.intent_value_program_edit));
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        backupProgramsAdapter = new ProgramAdapter(backupProgramData,context,isBle,false,true);
        setting_programs_backup_list.setAdapter(backupProgramsAdapter);
        setting_programs_backup_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent  = new Intent(context,ProgramDetailsActivity.class);
                intent.putExtra(getString(R.string.intent_key_programs),backupProgramData.get(position));
                intent.putExtra(getString(R.string.intent_key_programs_usage),getString(R.string.intent_value_program_edit));
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        oneTimeProgramsAdapter = new ProgramAdapter(oneTimeProgramData, context, isBle, true,false);
        setting_programs_oneTime_list.setAdapter(oneTimeProgramsAdapter);
        setting_programs_oneTime_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent  = new Intent(context,ProgramDetailsActivity.class);
                intent.putExtra(getString(R.string.intent_key_programs),oneTimeProgramData.get(position));
                intent.putExtra(getString(R.string.intent_key_programs_usage),getString(R.string.intent_value_program_edit));
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        setting_programs_add.setOnClickListener(this);
        setting_programs_backup_add.setOnClickListener(this);
        setting_programs_oneTime_add.setOnClickListener(this);
        programsAdapter.setOnDelete(this);
        backupProgramsAdapter.setOnDelete(this);
        oneTimeProgramsAdapter.setOnDelete(this);
        top_right_text.setText(getString(R.string.edit));

        //  仅 SPARK 和 PUMP 机型展示备份程序
        if (current != null && (current.device_type == DeviceGroup.GroupSerial.SPARK || current.device_type == DeviceGroup.GroupSerial.PUMP)) {
            backup_programs.setVisibility(View.VISIBLE);
        } else {
            backup_programs.setVisibility(View.GONE);
        }

        permissionSetting();
    }

    private void permissionSetting() {
        CurrentDeviceGroup current = CurrentDeviceGroup.getCurrent();
        if (current == null)
            return;
        // PLAYER users get a read-only screen: no edit toggle, no add buttons for repeating or
        // one-time programs, and no footers. The backup add button is handled in initData.
        if (current.relationship() == Share.ShareRelationship.PLAYER) {
            top_right_text.setVisibility(View.GONE); //编辑
            setting_programs_add.setVisibility(View.GONE);
            setting_programs_oneTime_add.setVisibility(View.GONE);
            program_introduce.setVisibility(View.GONE);
            backup_programs_introduce.setVisibility(View.GONE);
        }
    }
    /**
     * Reports the outcome through callback in both modes. Over BLE the result comes
     * asynchronously, and a failure first shows a dialog. Over MQTT, true is reported right after
     * the notify call returns.
     */
    private void notifyProgramUpdate(Consumer<Boolean> callback){
        if (isBle){
            BleAPI.updatePrograms(success -> {
                if( !success ) {
                    new MaterialDialog.Builder(context)
                            .content(getString(R.string.bleUpdateFailed))
                            .positiveText(R.string.okay)
                            .show();
                }
                callback.accept(success);
            });
        }else {
            MqttAPI.notifyProgramUpdate();
            callback.accept(true);
        }
    }

    private void initEditView() {
        // Edit mode is recorded only as this label reading done; onClick and onMoonEvent compare
        // the text to tell the modes apart. Disabling the lists below stops a row tap from opening
        // a program while editing.
        top_right_text.setText(getString(R.string.done));
        programsAdapter.openSwitch(true);
        backupProgramsAdapter.openSwitch(true);
        oneTimeProgramsAdapter.openSwitch(true);
        setting_programs_list.setEnabled(false);
        setting_programs_backup_list.setEnabled(false);
        setting_programs_oneTime_list.setEnabled(false);

    }

    private void cancelEditView() {
        top_right_text.setText(getString(R.string.edit));
        programsAdapter.openSwitch(false);
        backupProgramsAdapter.openSwitch(false);
        oneTimeProgramsAdapter.openSwitch(false);
        setting_programs_list.setEnabled(true);
        setting_programs_backup_list.setEnabled(true);
        setting_programs_oneTime_list.setEnabled(true);
    }

    private MaterialDialog bleErrorDialog;

    /**
     * Runs on the main thread because it changes views and shows dialogs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(BluetoothEvent event) {
        switch (event.getEventType()) {
            // 断开连接
            case BluetoothEvent.STATE_OFF:
            // Bluetooth turned off and device disconnected are handled alike. Acting only on the
            // change from connected to disconnected keeps repeated events from stacking dialogs.
            // Edit mode is also left, which takes the adapters out of their edit state.
            case BluetoothEvent.DEVICE_DISCONNECTED:
                if (isBle && isBleConnect) {
                    isBleConnect = false;
                    controlRightText(false);
                    if( top_right_text.getText().toString().trim().equals(getString(R.string.done)) ) {
                        cancelEditView();
                    }
                    bleErrorDialog = new MaterialDialog.Builder(context)
                            .content(getString(R.string.reconnectBleDevice))
                            .positiveText(R.string.okay)
                            .show();
                }
                break;
            // 已连接
            case BluetoothEvent.DEVICE_CONNECTED:
                // On reconnect the reconnect prompt is dismissed if it is still showing; edit mode
                // is not restored.
                if (isBle && !isBleConnect) {
                    isBleConnect = true;
                    controlRightText(true);
                    // bleErrorDialog stays null until the first disconnect handled above.
                    if( bleErrorDialog != null && bleErrorDialog.isShowing() ) {
                        bleErrorDialog.dismiss();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent ;
        switch (view.getId()){
            case R.id.setting_programs_add:
                intent = new Intent(context, ProgramDetailsActivity.class);
                intent.putExtra(getString(R.string.intent_key_programs_usage),getString(R.string.intent_value_program_add));
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_programs_backup_add:
                intent = new Intent(context, ProgramDetailsActivity.class);
                intent.putExtra(getString(R.string.intent_key_programs_usage),getString(R.string.intent_value_program_add));
                // Backup and one-time adds differ from the normal add only by a true boolean extra
                // under their own key.
                intent.putExtra(getString(R.string.intent_value_program_backup),true);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_programs_oneTime_add:
                intent = new Intent(context, ProgramDetailsActivity.class);
                intent.putExtra(getString(R.string.intent_key_programs_usage),getString(R.string.intent_value_program_add));
                intent.putExtra(getString(R.string.intent_value_program_programType),true);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.top_right_text:
                // The current mode is read back from the trimmed label text, not from a field.
                if( top_right_text.getText().toString().trim().equals(getString(R.string.edit)) )
                    initEditView();
                else
                    cancelEditView();
                break;
        }
    }

    @Override
    public void onClickButton(final int position, boolean isOneTime, boolean isBackup) {

        // isOneTime is checked before isBackup, so if both were true the one-time list would be
        // used; position indexes the chosen list.
        final Program program = isOneTime ? oneTimeProgramData.get(position) : isBackup ? backupProgramData.get(position) : programData.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(ProgramsActivity.this);
        builder.setMessage(getString(R.string.alertDialogRestrictionsDeleteRestrictionTitle));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion starts only after the user confirms; destroy is told whether the group
                // is BLE.
                program.destroy(isBle, new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        notifyProgramUpdate(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean success) {
                                if (success)
                                ToastUtil.Show(context, getString(R.string.commonSuccess));
                                // The lists reload whether or not the device update succeeded, and
                                // only the toast depends on success. If destroy fails, the
                                // exception is shown and nothing is reloaded.
                                initData();
                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.showException(context, error);
                    }
                });}
        });
        builder.show();

    }
}
