/*
 * Lets the user choose a measurement unit system and saves it to the server. initData fills each
 * Unit's detail text from string resources, takes the current user's unit as the pending choice
 * and lists every unit name for a wheel picker. Tapping the unit row opens the wheel, preselected
 * on the shown name, and confirming replaces the pending unit and its description. Submit saves
 * through User.update only when the pending unit differs from the user's; otherwise it just
 * closes.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.view.WheelView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UnitActivity extends BaseActivity implements View.OnClickListener{

    RelativeLayout unit_setting;
    TextView unit_text;
    TextView unit_desc;
    private User currentUser;
    /**
     * The pending choice. It starts as the user's unit, the picker changes it, and submit compares
     * it with currentUser.unit.
     */
    private User.Unit unit;
    private Context context;
    /**
     * Names are added in Unit.values() order, so a wheel index matches a list index.
     */
    private List<String> unitList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit);
        context = this;
        bindCancel();
        setRightText(getString(R.string.submit), this);
        setTitle(getString(R.string.accountSettingChangeUnitNav));
        initView();
        initData();
        initListener();
    }

    private void initView() {
        unit_setting = findViewById(R.id.unit_setting);
        unit_text = findViewById(R.id.unit_text);
        unit_desc = findViewById(R.id.unit_desc);
    }

    private void initData() {
        // Sets details on the shared enum constants. This must happen before getDetail is called
        // here or in the picker callback.
        User.Unit.US.setDetail(this.getString(R.string.accountSettingUnitUsDetail));
        User.Unit.SI.setDetail(this.getString(R.string.accountSettingUnitSiDetail));
        User.Unit.CA.setDetail(this.getString(R.string.accountSettingUnitCaDetail));
        currentUser = User.get();
        unit = currentUser.unit;
        unit_text.setText(unit.getName());
        unit_desc.setText(this.unit.getDetail());
        for (User.Unit item : User.Unit.values()) {
            unitList.add(item.getName());
        }
    }

    private void initListener() {
        unit_setting.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.top_right_text) {
            // When nothing changed, the screen closes without a network call.
            if (unit.equals(currentUser.unit)) {
                finish();
            } else {
                final MaterialDialog saveProgress = new MaterialDialog.Builder(context)
                        .content(R.string.progressDialogSaving)
                        .progress(true, 0)
                        .canceledOnTouchOutside(false)
                        .show();
                // On success the dialog is hidden, a success toast shows, an EventBus MessageEvent
                // keyed by the network-status string is posted and the screen closes. On failure
                // the screen stays open so the user can retry.
                User.update(this.unit, null, new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        SpriteUtils.hideDialog(saveProgress);
                        ToastUtil.Show(context, getString(R.string.commonSuccess));
                        EventBus.getDefault()
                                .post(new MessageEvent(getString(R.string.intent_key_network_status)));
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        SpriteUtils.hideDialog(saveProgress);
                        ToastUtil.showException(context, e);
                    }
                });
            }
        } else if (id == R.id.unit_setting) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.wheel_view, null, false);
            final WheelView wv = view.findViewById(R.id.wheel_view_wv);
            wv.setOffset(2);
            wv.setItems(unitList);
            String oldUnit = unit_text.getText().toString();
            // Selects the wheel row whose name matches the shown text. If no name matches, the
            // wheel keeps its default selection.
            if (oldUnit != null && !oldUnit.isEmpty()) {
                for (int i = 0; i < unitList.size(); i++) {
                    if (unitList.get(i).equals(oldUnit)) {
                        wv.setSeletion(i);
                    }
                }
            }
            new AlertDialog.Builder(context).setView(view)
                    .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Maps the picked name back to an enum with getByName.
                            // currentUser.unit is left unchanged here, so submit sees the
                            // difference.
                            unit_text.setText(wv.getSeletedItem());
                            unit = User.Unit.getByName(unit_text.getText().toString());
                            unit_desc.setText(unit.getDetail());
                        }
                    }).setNegativeButton(R.string.commonCancelUpper, null).show();
        }
    }
}
