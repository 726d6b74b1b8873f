/*
 * Computes a per-head rate from a flow rate, a zone area and a head count, redisplaying it on
 * every edit or unit toggle. The zone area arrives in the launching intent and the unit system
 * comes from User.get(). onCreate must run initData before initView, because initView branches on
 * that unit. initView must run before initLis, because the listeners attach to the views it finds.
 * The last successful result is kept in tempPr and handed back with result code 7 when the screen
 * is left by the back arrow or the back key.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.UnitManager;

/*
 * 区域pr值计算
 * */
public class ZonePRCalculateActivity extends BaseActivity implements View.OnClickListener {

    EditText volume_flow_rate;//灌溉用水的流量
    LinearLayout area_unit_linear; //面积单位切换
    EditText zone_area; //灌溉面积
    EditText number_heads; //灌水头个数
    TextView flow_rate_text;//计算出来的pr值
    LinearLayout flow_rate_linear; //pr值线性布局
    /**
     * The title labels for flow and area carry the current unit in brackets, and view is the back
     * arrow shown in the top bar.
     */
    TextView volume_text;
    TextView area_text;
    TextView number_heads_text;
    ImageView view;
    /**
     * Each constant carries its on-screen label; the three volume toggles show these labels, and
     * onClick maps the tapped toggle's text back to a constant through getEnumByName.
     */
    private enum VolumeUnit {

        lh("l/h"), lmin("l/min"), ls("l/s"), gph("gph"), gpm("gpm"), gps("gps");

        String name;

        VolumeUnit(String str) {
            name = str;
        }

        public String getName() {
            return name;
        }

        /**
         * Linear search by label rather than by constant name; an unknown label falls back to lh
         * whatever the unit system.
         */
        public static VolumeUnit getEnumByName(String name) {

            for (VolumeUnit v : VolumeUnit.values()) {
                if (v.name.equals(name)) {
                    return v;
                }
            }

            return VolumeUnit.lh;
        }
    }

    /**
     * Only a placeholder, since initView always overwrites it according to the user's unit system.
     */
    VolumeUnit currentVolumeUnit = VolumeUnit.lmin;

    TextView volume_unit_hour;
    TextView volume_unit_minute;
    TextView volume_unit_second;

    /**
     * In SI mode the area toggle row is hidden, so sqm can only be set by initView and never by a
     * click; sqft and acre are the choices in US mode.
     */
    private enum AreaUnit {

        sqm("m²"), sqft("ft²"), acre("acre");

        String name;

        AreaUnit(String str) {
            name = str;
        }

        public String getName() {
            return name;
        }

        public static AreaUnit getEnumByName(String name) {

            for (AreaUnit a : AreaUnit.values()) {
                if (a.name.equals(name)) {
                    return a;
                }
            }

            // An unmatched label falls back to sqm.
            return AreaUnit.sqm;
        }
    }

    AreaUnit currentAreaUnit = AreaUnit.sqm;

    TextView area_unit_ft;
    TextView area_unit_acre;

    /**
     * Zone area taken from the launching intent, 0 when the extra is absent, and shown in the area
     * field as text such as "0.0".
     */
    float area = 0;
    /**
     * Stays -1 until calculatePr produces a value, so a caller that gets -1 back knows nothing was
     * computed; later empty or unparsable input keeps the last value.
     */
    float tempPr = -1;
    /**
     * Replaced by the stored user setting in initData.
     */
    User.Unit unit = User.Unit.SI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_pr_calculate);

        setTitle(getString(R.string.zoneCustomizedPrCalculateTitle));

        area = getIntent().getFloatExtra(getString(R.string.intent_key_zone_area), 0);
        initData();
        initView();
        initLis();
    }

    private void initView() {

        view=(ImageView)findViewById(R.id.top_back);
        view.setVisibility(View.VISIBLE);
        volume_text=(TextView)findViewById(R.id.volume_text);
        volume_flow_rate = (EditText) findViewById(R.id.volume);

        volume_unit_hour = (TextView) findViewById(R.id.volume_unit_hour);
        volume_unit_minute = (TextView) findViewById(R.id.volume_unit_minute);
        volume_unit_second = (TextView) findViewById(R.id.volume_unit_second);
        area_text=(TextView)findViewById(R.id.area_text);
        area_unit_linear = (LinearLayout) findViewById(R.id.area_unit);

        area_unit_ft = (TextView) findViewById(R.id.area_unit_ft);
        area_unit_acre = (TextView) findViewById(R.id.area_unit_acre);

        zone_area = (EditText) findViewById(R.id.area);
        number_heads_text=(TextView) findViewById(R.id.number_heads_text);
        number_heads = (EditText) findViewById(R.id.number_heads);
        flow_rate_linear = (LinearLayout) findViewById(R.id.flow_rate);
        flow_rate_text = (TextView) findViewById(R.id.flow_rate_text);

        // US mode relabels the shared hour/minute/second toggles with gallon units and shows the
        // area toggles; SI mode keeps litre labels and hides them.
        if (unit == User.Unit.US) {
            currentVolumeUnit = VolumeUnit.gpm;
            currentAreaUnit = AreaUnit.sqft;

            volume_unit_hour.setText(VolumeUnit.gph.getName());
            volume_unit_minute.setText(VolumeUnit.gpm.getName());
            volume_unit_second.setText(VolumeUnit.gps.getName());

            area_unit_linear.setVisibility(View.VISIBLE);
            area_unit_ft.setText(AreaUnit.sqft.getName());
            area_unit_acre.setText(AreaUnit.acre.getName());
        } else {
            currentVolumeUnit = VolumeUnit.lmin;
            currentAreaUnit = AreaUnit.sqm;

            volume_unit_hour.setText(VolumeUnit.lh.getName());
            volume_unit_minute.setText(VolumeUnit.lmin.getName());
            volume_unit_second.setText(VolumeUnit.ls.getName());

            area_unit_linear.setVisibility(View.GONE);
        }

        // Set before initLis attaches the watchers, and the field has no focus, so this does not
        // trigger a calculation by itself.
        zone_area.setText(Float.toString(area));
        volume_text.setText(getString(R.string.zoneCustomizedPrCalculateVolumeTitle)+" ("+currentVolumeUnit.getName()+")");
        area_text.setText(getString(R.string.zoneCustomizedPrCalculateAreaTitle)+" ("+currentAreaUnit.getName()+")");
        number_heads_text.setText(getString(R.string.zoneCustomizedPrCalculateNumberTitle));
        // Both calls end in calculatePr; with the flow and head fields still empty the result row
        // is hidden.
        setVolumeUnitView();
        setAreaUnitView();
    }

    private void initData() {
        User user = User.get();
        unit = user.unit;
    }

    /**
     * Unit toggles and the back arrow share onClick; the three text fields recalculate through
     * their own watchers.
     */
    private void initLis() {
        volume_unit_hour.setOnClickListener(this);
        volume_unit_minute.setOnClickListener(this);
        volume_unit_second.setOnClickListener(this);

        area_unit_ft.setOnClickListener(this);
        area_unit_acre.setOnClickListener(this);
        view.setOnClickListener(this);
        volume_flow_rate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                //输入流量需要判断是对焦才计算
                if (volume_flow_rate.hasFocus()) {
                    calculatePr();
                }

            }
        });

        zone_area.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //输入面积需要判断是对焦才计算
                if (zone_area.hasFocus()) {
                    calculatePr();
                }
            }
        });

        number_heads.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //输入水头数需要判断是对焦才计算
                if (number_heads.hasFocus()) {
                    calculatePr();
                }

            }
        });

    }

    /**
     * Selection follows the time slot only, so ls and gps both select the second toggle, since SI
     * and US reuse the same three views.
     */
    private void setVolumeUnitView() {
        switch (currentVolumeUnit) {
            case ls:
                volume_unit_hour.setSelected(false);
                volume_unit_minute.setSelected(false);
                volume_unit_second.setSelected(true);
                break;
            case lmin:
                volume_unit_hour.setSelected(false);
                volume_unit_minute.setSelected(true);
                volume_unit_second.setSelected(false);
                break;
            case lh:
                volume_unit_hour.setSelected(true);
                volume_unit_minute.setSelected(false);
                volume_unit_second.setSelected(false);
                break;
            case gps:
                volume_unit_hour.setSelected(false);
                volume_unit_minute.setSelected(false);
                volume_unit_second.setSelected(true);
                break;
            case gpm:
                volume_unit_hour.setSelected(false);
                volume_unit_minute.setSelected(true);
                volume_unit_second.setSelected(false);
                break;
            case gph:
                volume_unit_hour.setSelected(true);
                volume_unit_minute.setSelected(false);
                volume_unit_second.setSelected(false);
                break;
            default:
                break;
        }
        // The title is rebuilt here as well, because onClick changes the unit after initView has
        // set it.
        volume_text.setText(getString(R.string.zoneCustomizedPrCalculateVolumeTitle)+" ("+currentVolumeUnit.getName()+")");
        //计算 pr 值
        calculatePr();
    }

    /**
     * sqm falls into default and leaves both toggles unselected, which matches SI mode where they
     * are hidden.
     */
    private void setAreaUnitView() {
        switch (currentAreaUnit) {
            case sqft:
                area_unit_ft.setSelected(true);
                area_unit_acre.setSelected(false);
                break;
            case acre:
                area_unit_ft.setSelected(false);
                area_unit_acre.setSelected(true);
                break;
            default:
                break;
        }
        area_text.setText(getString(R.string.zoneCustomizedPrCalculateAreaTitle)+" ("+currentAreaUnit.getName()+")");
        //计算 pr 值
        calculatePr();
    }

    /**
     * Reads all three fields and hides the result row if any is empty or fails to parse. In those
     * cases tempPr is left as it was. A zero area or head count is not rejected; float division
     * then gives Infinity or NaN, which is formatted and shown.
     */
    private void calculatePr() {
        String volumeStr = volume_flow_rate.getText().toString();
        String areaStr = zone_area.getText().toString();
        String areaNumber = number_heads.getText().toString();

        if (volumeStr.equals("") || areaStr.equals("") || areaNumber.equals("")) {
            flow_rate_text.setText("");
            flow_rate_linear.setVisibility(View.GONE);
        } else {
            float volumeValue;
            float areaValue;
            float areaNumberValue;
            try {
                volumeValue = Float.parseFloat(volumeStr);
                areaValue = Float.parseFloat(areaStr);
                areaNumberValue = Float.parseFloat(areaNumber);
            } catch (NumberFormatException e) {
                flow_rate_text.setText("");
                flow_rate_linear.setVisibility(View.GONE);
                return;
            }

            // The SI cases divide flow by area and heads and scale to per hour. For example, 12
            // l/min over 4 with 3 heads gives 12/4/3 = 1, times 60 = 60. These cases ignore
            // currentAreaUnit because SI always stays sqm.
            float Pr = 0;

            switch (currentVolumeUnit) {
                case ls:
                    Pr = (volumeValue / areaValue / areaNumberValue) * 60 * 60;
                    break;
                case lmin:
                    Pr = (volumeValue / areaValue / areaNumberValue) * 60;
                    break;
                case lh:
                    Pr = volumeValue / areaValue / areaNumberValue;
                    break;
                case gps:
                    //换算面积单位会m2
                    switch (currentAreaUnit) {
                        case sqft:  //ft2转换成平方米
                            areaValue = (float) (areaValue * 0.09290304);
                            break;
                        case acre:  //转换成平方米
                            areaValue = (float) (areaValue * 4046.85642);
                            break;
                        default:
                            break;
                    }
                    volumeValue = (float) (volumeValue * 3.785412);  //gps 转换为 l/s
                    // Per-second flow is scaled by 3600 to per hour, then by 0.03937.
                    Pr = (float) ((volumeValue / areaValue / areaNumberValue) * 60 * 60 * 0.03937);
                    break;
                case gpm:
                    //换算面积单位会m2
                    switch (currentAreaUnit) {
                        case sqft: //ft2转换成平方米
                            areaValue = (float) (areaValue * 0.09290304);
                            break;
                        case acre: //转换成平方米
                            areaValue = (float) (areaValue * 4046.85642);
                            break;
                        default:
                            break;
                    }

                    volumeValue = (float) (volumeValue * 3.785412);  //gpm 转换为 l/min
                    // Example: 10 gpm over 100 ft² with 2 heads. The area becomes 9.290304 and the
                    // volume 37.85412. 37.85412 / 9.290304 / 2 ≈ 2.0373, times 60 ≈ 122.24, times
                    // 0.03937 ≈ 4.81.
                    Pr = (float) ((volumeValue / areaValue / areaNumberValue) * 60 * 0.03937);

                    break;
                case gph:
                    //l换算面积单位会m2
                    switch (currentAreaUnit) {
                        case sqft: //ft2转换成平方米
                            areaValue = (float) (areaValue * 0.09290304);
                            break;
                        case acre: //转换成平方米
                            areaValue = (float) (areaValue * 4046.85642);
                            break;
                        default:
                            break;
                    }
                    volumeValue = (float) (volumeValue * 3.785412);  //gph 转换为 l/h
                    // Per-hour flow needs no time scaling, only the 0.03937 factor.
                    Pr = (float) ((volumeValue / areaValue / areaNumberValue) * 0.03937);

                    break;
                default:
                    break;
            }

            // Only a successful calculation reaches here, so tempPr always holds the last
            // displayed value.
            tempPr = Pr;
            // String.format without an explicit locale follows the device default. The unit suffix
            // comes from UnitManager for the current unit system.
            flow_rate_text.setText(String.format("%.2f", Pr) + "(" + UnitManager.getFlowRate(unit) + ")");
            flow_rate_linear.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the slot that is already selected returns early without recalculating. Otherwise
        // the new unit is looked up from the toggle's visible label, so in US mode the hour toggle
        // resolves to gph rather than lh.
        switch (v.getId()) {
            case R.id.volume_unit_hour: {
                if (currentVolumeUnit == VolumeUnit.lh || currentVolumeUnit == VolumeUnit.gph) {
                    return;
                } else {
                    currentVolumeUnit = VolumeUnit.getEnumByName(volume_unit_hour.getText().toString());
                    setVolumeUnitView();
                }
            }
            break;
            case R.id.volume_unit_minute: {
                if (currentVolumeUnit == VolumeUnit.lmin || currentVolumeUnit == VolumeUnit.gpm) {
                    return;
                } else {
                    currentVolumeUnit = VolumeUnit.getEnumByName(volume_unit_minute.getText().toString());
                    setVolumeUnitView();
                }
            }
            break;
            case R.id.volume_unit_second: {
                if (currentVolumeUnit == VolumeUnit.ls || currentVolumeUnit == VolumeUnit.gps) {
                    return;
                } else {
                    currentVolumeUnit = VolumeUnit.getEnumByName(volume_unit_second.getText().toString());
                    setVolumeUnitView();
                }
            }
            break;
            case R.id.area_unit_ft: {
                if (currentAreaUnit == AreaUnit.sqft) {
                    return;
                } else {
                    currentAreaUnit = AreaUnit.getEnumByName(area_unit_ft.getText().toString());
                    setAreaUnitView();
                }
            }
            break;
            case R.id.area_unit_acre: {
                if (currentAreaUnit == AreaUnit.acre) {
                    return;
                } else {
                    currentAreaUnit = AreaUnit.getEnumByName(area_unit_acre.getText().toString());
                    setAreaUnitView();
                }
            }
            break;
            // The back arrow ends the screen the same way as the back key, returning the result.
            case R.id.top_back:
                returnCalculateResult();
                break;
            default:
                break;
        }
    }

    /**
     * Puts tempPr under the request-data key with result code 7 and finishes. The transition
     * override is called after finish so the exit uses these animations.
     */
    private void returnCalculateResult() {
        Intent intent = new Intent();
        intent.putExtra(getString(R.string.intent_key_request_data), tempPr);
        setResult(7, intent);
        finish();
        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
    }

    /**
     * super is not called, because returnCalculateResult already sets the result and finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        returnCalculateResult();
    }
}
