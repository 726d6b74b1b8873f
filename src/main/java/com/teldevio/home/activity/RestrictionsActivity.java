/*
 * Lists the restrictions (Constraint objects) of the current device group and lets the user open,
 * add or delete them. onStart reloads the list through initDate each time the screen becomes
 * visible, so changes made in RestrictionDetailsActivity show up on return. The Edit/Done label
 * switches the adapter into delete mode and detaches row clicks at the same time. A delete, once
 * confirmed, destroys the constraint on the server, sends an MQTT update notice and reloads the
 * list.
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.adapter.RestrictionAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.spriteData.Constraint;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.view.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

public class RestrictionsActivity extends BaseActivity 
implements View.OnClickListener, AdapterView.OnItemClickListener, RestrictionAdapter.OnsetDelete {

    /**
     * The same list object is handed to the adapter in initView. initDate clears and refills it in
     * place and then notifies the adapter, so the list is never replaced by a new one.
     */
    List<Constraint> constraintData=new ArrayList<>();
    ListViewForScrollView setting_programs_list;
    RestrictionAdapter constrainsAdapter;
    TextView top_right_text;
    LinearLayout setting_restrictions_add;
    TextView restriction_introduce;

    /**
     * Sent with every row click as the usage extra; nothing in this class changes it.
     */
    boolean isEditRestriction=true;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restrictions);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        initDate();
    }

    private void initDate() {
        constraintData.clear();
        // Without a current device group the list stays empty, and the adapter is still notified
        // so the old rows disappear.
        if (CurrentDeviceGroup.getCurrent() != null) {
            constraintData.addAll(Constraint.get());
        }

        constrainsAdapter.notifyDataSetChanged();
    }

    private void initView() {
        this.context=this;
        bindExit();
        setTitle(getString(R.string.settingRestrictionsCell));

        top_right_text=(TextView) findViewById(R.id.top_right_text);
        top_right_text.setText(getString(R.string.edit));
        top_right_text.setOnClickListener(this);

        restriction_introduce=(TextView) findViewById(R.id.restriction_introduce);
        restriction_introduce.setText(getString(R.string.constraintSettingFooter));

        setting_programs_list =(ListViewForScrollView) findViewById(R.id.setting_restrictions_list);
        constrainsAdapter=new RestrictionAdapter(constraintData, context);
        setting_programs_list.setAdapter(constrainsAdapter);
        setting_programs_list.setOnItemClickListener(this);

        setting_restrictions_add=(LinearLayout) findViewById(R.id.setting_restrictions_add);
        setting_restrictions_add.setOnClickListener(this);

        // Registers this activity to receive delete-button taps through onClickButton.
        constrainsAdapter.setOnDelete(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.top_right_text:
                // The mode is taken from the label's current text. In edit mode the row listener
                // is removed so taps only reach the adapter's delete buttons, and leaving edit
                // mode restores the listener.
                if (top_right_text.getText().toString().trim().equals(getString(R.string.edit))) {
                    top_right_text.setText(getString(R.string.done));
                    constrainsAdapter.openSwitch(true);
                    setting_programs_list.setOnItemClickListener(null);
                } else {
                    setting_programs_list.setOnItemClickListener(this);
                    top_right_text.setText(getString(R.string.edit));
                    constrainsAdapter.openSwitch(false);
                }
                break;
            case R.id.setting_restrictions_add:
                // Opens the details screen with no restriction data, which is the add path, in
                // contrast to onItemClick.
                Intent restrictionIntent = new Intent(context, RestrictionDetailsActivity.class);
                startActivity(restrictionIntent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent restrictionIntent = new Intent(context, RestrictionDetailsActivity.class);
        // The row's constraint and the usage flag are passed under intent keys read from string
        // resources, so the details screen must use the same resources to read them.
        restrictionIntent.putExtra(getString(R.string.intent_key_restriction_data), constraintData.get(i));
        restrictionIntent.putExtra(getString(R.string.intent_key_restriction_usage), isEditRestriction);
        startActivity(restrictionIntent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    public void onClickButton(int position) {
        // Captured as final before the dialog opens so the confirm callback deletes the constraint
        // that was tapped, even if the list changes in the meantime.
        final Constraint constraint = constraintData.get(position);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.alertDialogRestrictionsDeleteRestrictionTitle);
        dialog.setNegativeButton(getString(R.string.cancel), null);
        dialog.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                constraint.destroy(new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        ToastUtil.Show(RestrictionsActivity.this.context, getString(R.string.commonSuccess));
                        // After a successful delete, other clients are notified over MQTT and the
                        // list is reloaded from Constraint.get(). A failed delete only shows the
                        // error and leaves the list unchanged.
                        MqttAPI.notifyConstraintUpdate();
                        initDate();
                    }
                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ToastUtil.showException(RestrictionsActivity.this.context, error);
                            }
                        }
                );
            }
        }).show();
    }
}
