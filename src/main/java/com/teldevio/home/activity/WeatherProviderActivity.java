/*
 * Lets the user pick a weather source for the current device group and saves it to the server.
 * onCreate builds the list from three parallel resource arrays of names, descriptions and icons,
 * then checks the row for the provider passed in the intent. Tapping a row sets pwsName at once. A
 * Weather Underground row opens a station-ID dialog that checks the ID with the server, and a
 * WeatherFlow row either offers the linking page or shows the linked station. When a dialog is
 * cancelled or a station check fails, the checked row and pwsName go back to primaryPos. Submit
 * writes pwsName and stationIdStr into the shared current group's setting, then calls update and
 * finishes on success.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.adapter.WeatherListAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Setting;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.model.WeatherProviderModel;

import java.util.ArrayList;
import java.util.List;

public class WeatherProviderActivity extends BaseActivity {

    ListView listView;
    /**
     * nameArray, despArray and imageArray are matched by index. The loop in onCreate runs over
     * imageArray.length, so both string arrays need at least five entries, in the same order as
     * the drawables.
     */
    String[] nameArray;
    String[] despArray;
    int[] imageArray = {R.drawable.teldevio_weather, R.drawable.accu_weather, R.drawable.open_weather,
            R.drawable.wunderground, R.drawable.weatherflow_logo};
    /**
     * Rows actually shown in the list. Once a row is skipped, every later row moves up one place,
     * so list positions index this list and not the resource arrays.
     */
    List<WeatherProviderModel> dataList = new ArrayList<>();

    /**
     * List position to fall back to when a dialog is cancelled or a station ID is rejected. It
     * starts at 1 and is replaced by the intent provider's position when findPos finds it.
     */
    private int primaryPos = 1;
    /**
     * Set true once the server accepts a Weather Underground station ID.
     */
    private boolean modifiedPwsId = false;

    private EditText stationIdText;

    private CurrentDeviceGroup currentDeviceGroup;

    /**
     * Name of the chosen row. Submit turns it into a WeatherSrc through getEnumByName.
     */
    private String pwsName = "";
    /**
     * Station ID. It is seeded from the group's saved pws and overwritten by the station dialog.
     * Submit writes it back whatever source is chosen.
     */
    private String stationIdStr = "";

    private TextView stationIdForWeatherFlow;
    private TextView deviceIdForWeatherFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_provider);

        bindView();
        setTitle(getString(R.string.deviceSettingWeatherCell));

        currentDeviceGroup = CurrentDeviceGroup.getCurrent();

        // Seeding it here makes the station dialog open with the saved ID, and lets Submit keep
        // that ID when the dialog is never used.
        stationIdStr = currentDeviceGroup.setting.address.pws;

        ImageView top_back = (ImageView) findViewById(R.id.top_back);
        top_back.setVisibility(View.VISIBLE);
        top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each index i takes its icon, name and description from the three arrays, so the rows
        // keep the order of the resource arrays.
        for (int i = 0; i < imageArray.length; i++) {

            // WeatherFlow is only offered for groups with a single device
            if (Setting.WeatherSrc.getEnumByName(nameArray[i]) ==
                    Setting.WeatherSrc.WEATHERFLOW_PWS &&
                    CurrentDeviceGroup.getCurrent().device_num > 1) {
                continue;
            }

            WeatherProviderModel weatherProviderModel = new WeatherProviderModel(imageArray[i],
                    nameArray[i], despArray[i]);
            dataList.add(weatherProviderModel);
        }

        WeatherListAdapter weatherAdapter = new WeatherListAdapter(WeatherProviderActivity.this,
                dataList);
        listView.setAdapter(weatherAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {

                // The choice takes effect immediately. The dialogs opened below are what undo it
                // when the user backs out.
                pwsName = dataList.get(i).getName();
                v.setSelected(true);
                if(Setting.WeatherSrc.getEnumByName(pwsName) == Setting.WeatherSrc.WUNDERGROUND_PWS) {
                    showStationDialog();

                }else if(Setting.WeatherSrc.getEnumByName(pwsName) == Setting.WeatherSrc.WEATHERFLOW_PWS){
                    // Without a linked WeatherFlow station, the user is offered the linking page,
                    // opened with request code 1. When a station is linked, a dialog showing it is
                    // shown instead.
                    if(!CurrentDeviceGroup.hasBindWeatherFlow()) {
                        new AlertDialog.Builder(WeatherProviderActivity.this)
                                .setMessage(R.string.deviceSettingWeatherWflowHasTempest)
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(getString(R.string.okay), new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                Intent intent = new Intent();
                                intent.setClass(WeatherProviderActivity.this,
                                        WeatherFlowWebpageActivity.class);
                                startActivityForResult(intent, 1);

                                overridePendingTransition(R.anim.in_from_right, R.anim
                                        .out_to_left);

                            }
                        }).show();

                    }else{
                        showWeatherFlowInfoDialog();
                    }

                }

            }
        });

        // findPos searches dataList, not nameArray. So for a group with more than one device, a
        // WeatherFlow name in the intent returns -1, and primaryPos stays 1 with nothing checked.
        String weatherProvider = getIntent().getStringExtra(getString(R.string
                .key_weather_provider));
        Log.i("onCreateWeather: ", String.valueOf(weatherProvider));

        if (!TextUtils.isEmpty(weatherProvider)) {
            int pos = findPos(weatherProvider);
            if (pos != -1) {
                primaryPos = pos;
                pwsName = weatherProvider;
                listView.setItemChecked(pos, true);
            }
        }

        final TextView topRightText = (TextView) findViewById(R.id.top_right_text);
        topRightText.setText(getString(R.string.submit));

        // Members with the PLAYER relationship can browse the choices, but the submit button is
        // hidden from them, so they cannot save.
        if (currentDeviceGroup.relationship() == Share.ShareRelationship.PLAYER) {
            topRightText.setVisibility(View.GONE);
        } else {
            topRightText.setVisibility(View.VISIBLE);
        }

        topRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // These fields are written straight into the shared current group's setting before
                // the server call. The group is taken again: the WeatherFlow link page reloads it.
                currentDeviceGroup = CurrentDeviceGroup.getCurrent();
                currentDeviceGroup.setting.weather_src = Setting.WeatherSrc.getEnumByName(pwsName);

                currentDeviceGroup.setting.address.pws = stationIdStr;

                // A WeatherFlow source is saved only when a station is linked. Otherwise an error
                // is shown and no request is sent.
                if(currentDeviceGroup.setting.weather_src == Setting.WeatherSrc.WEATHERFLOW_PWS){

                    if(!CurrentDeviceGroup.hasBindWeatherFlow()){

                        new AlertDialog.Builder(WeatherProviderActivity.this)
                                .setMessage(R.string.deviceSettingWeatherWflowStationIdAndDeviceIdInvalidError)
                                .setPositiveButton(getString(R.string.okay), null).show();

                        return;
                    }

                }else{
                    // For any other source, the WeatherFlow IDs are reset to 0, so the saved
                    // setting keeps no link to a WeatherFlow station.
                    currentDeviceGroup.setting.address.wf_device_id = 0;
                    currentDeviceGroup.setting.address.wf_station_id = 0;
                }

                // A touch outside cannot dismiss the progress dialog. Both update callbacks
                // dismiss it.
                final MaterialDialog progressDialog = new MaterialDialog.Builder
                        (WeatherProviderActivity.this)
                        .content(R.string.progressDialogSaving)
                        .progress(true, 0)
                        .canceledOnTouchOutside(false)
                        .show();

                // On success the activity shows a toast and finishes. On error it stays open with
                // the choice intact, so the user can submit again.
                currentDeviceGroup.update(new Response.Listener<Void>() {

                    @Override
                    public void onResponse(Void aVoid) {

                        ToastUtil.Show(WeatherProviderActivity.this, getString(R.string
                                .commonSuccess));

                        progressDialog.dismiss();
                        finish();

                        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        progressDialog.dismiss();
                        ToastUtil.showException(WeatherProviderActivity.this, error);

                    }
                });
            }
        });
    }

    /**
     * Must run before the loop in onCreate, which reads nameArray and despArray.
     */
    private void bindView() {

        listView = (ListView) findViewById(R.id.weather_provider_list);

        nameArray = getResources().getStringArray(R.array.weather_name);

        despArray = getResources().getStringArray(R.array.weatherDesp);
    }

    /**
     * Linear search by exact, case-sensitive name over the displayed rows. It returns the list
     * position, or -1 when no row matches.
     */
    private int findPos(String name) {

        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getName().equals(name))
                return i;
        }
        return -1;
    }

    /**
     * Builds the station-ID dialog. The field is pre-filled with stationIdStr and the cursor is
     * placed at the end of the text.
     */
    private void showStationDialog() {

        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .customView(R.layout.dialog_weather_pws, true)
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        listView.setItemChecked(primaryPos, true);
                        pwsName = dataList.get(primaryPos).getName();
                    }
                })
                .build();

        stationIdText = (EditText) dialog.getCustomView().findViewById(R.id.station_id_edit);
        stationIdText.setText(stationIdStr);
        stationIdText.setSelection(stationIdText.getText().length());

        // Only the Weather Underground dialog gets the clickable station-lookup line.
        if (Setting.WeatherSrc.getEnumByName(pwsName) == Setting.WeatherSrc.WUNDERGROUND_PWS) {
            TextView findStationId = (TextView) dialog.getCustomView().findViewById(R.id
                    .find_station_id);
            SpannableString title = new SpannableString(getString(R.string
                    .deviceSettingWeatherPWSFindStationTitle));
            // The clickable range runs from index 1 to length-1, so the first and last characters
            // are left out. For a ten-character title, characters 1 to 8 open the link. The span
            // draws gray with no underline.
            title.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.GRAY);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {

                    gotoWeatherUndergroundUrl();
                }
            }, 1, title.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
            findStationId.setMovementMethod(LinkMovementMethod.getInstance());
            findStationId.setText(title);
        }

        final Button done = (Button)dialog.getCustomView().findViewById(R.id.done_button);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                stationIdStr = stationIdText.getText().toString();
                // Line breaks are removed and the ends trimmed. For example, " KX12\n" becomes
                // "KX12", and input made only of whitespace becomes empty.
                stationIdStr = stationIdStr.replaceAll("\r|\n", "").trim();

                // An empty ID closes the dialog, shows an error and rolls the choice back to
                // primaryPos.
                if (stationIdStr.equals("")) {
                    dialog.dismiss();
                    new MaterialDialog.Builder(WeatherProviderActivity.this)
                            .content(R.string.deviceSettingWeatherPWSStationIdEmptyError)
                            .positiveText(R.string.okay)
                            .show();

                    listView.setItemChecked(primaryPos, true);
                    pwsName = dataList.get(primaryPos).getName();

                } else {
                    if (Setting.WeatherSrc.getEnumByName(pwsName) == Setting.WeatherSrc
                            .WUNDERGROUND_PWS) {

                        final MaterialDialog progressDialog = new MaterialDialog.Builder
                                (WeatherProviderActivity.this)
                                .content(R.string.homeLoading)
                                .canceledOnTouchOutside(false)
                                .progress(true, 0).show();

                        // The station dialog stays open under a progress dialog until the server
                        // answers. Success closes both dialogs and keeps the choice. Failure
                        // closes them, shows an error and rolls back to primaryPos.
                        Setting.checkPWSWeatherInfo(stationIdStr, new Response.Listener<Void>() {

                            @Override
                            public void onResponse(Void response) {

                                dialog.dismiss();
                                SpriteUtils.hideDialog(progressDialog);
                                modifiedPwsId = true;
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {

                                dialog.dismiss();
                                SpriteUtils.hideDialog(progressDialog);
                                new MaterialDialog.Builder(WeatherProviderActivity.this)
                                        .content(R.string.deviceSettingWeatherPWSStationIdInvalidError)
                                        .positiveText(R.string.okay)
                                        .show();

                                listView.setItemChecked(primaryPos, true);
                                pwsName = dataList.get(primaryPos).getName();
                            }
                        });
                    } else {
                        dialog.dismiss();
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Shows the linked WeatherFlow station and device names, read from the current group. Done
     * keeps the WeatherFlow choice, and cancel rolls it back to primaryPos.
     */
    private void showWeatherFlowInfoDialog(){

        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .customView(R.layout.dialog_weather_flow, true)
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        listView.setItemChecked(primaryPos, true);
                        pwsName = dataList.get(primaryPos).getName();
                    }
                })
                .build();

        stationIdForWeatherFlow = (TextView) dialog.getCustomView().findViewById(R.id.wf_station_id);
        stationIdForWeatherFlow.setText("Station ID:" + CurrentDeviceGroup
                .getCurrent().setting.address.wf_station_name);

        deviceIdForWeatherFlow = (TextView) dialog.getCustomView().findViewById(R.id.wf_device_id);

        deviceIdForWeatherFlow.setText("Device ID:" + CurrentDeviceGroup
                .getCurrent().setting.address.wf_device_name);

        Button done = (Button)dialog.getCustomView().findViewById(R.id.done_button);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Builds an ACTION_VIEW intent from the group's pws_station_url, so any app that handles the
     * URI can show the station lookup page.
     */
    private void gotoWeatherUndergroundUrl() {

        String url = currentDeviceGroup.setting.address.pws_station_url();

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
