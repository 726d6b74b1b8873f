/*
 * Edits a numeric area value passed in by the launching intent and returns it as a result. The
 * field accepts digits only, and its length cap depends on the user's unit system. Leaving through
 * the top back button or the back key runs the same validation, which either returns the trimmed
 * text with result code 1 and closes, or shows a toast and stays open.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.ToastUtil;

public class AdvancedActivity extends BaseActivity {

    String area = "";
    EditText zone_advanced_area;
    User.Unit userUnit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);

        ImageView returnEnter = (ImageView)findViewById(R.id.top_back);
        returnEnter.setVisibility(View.VISIBLE);
        returnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });

        setTitle(getString(R.string.textAreaTitle));
        Intent intent = getIntent();
        if (intent != null) {
            area = intent.getStringExtra(getString(R.string.intent_key_preferences_area));
        }

        zone_advanced_area = (EditText)findViewById(R.id.zone_advanced_area);
        Log.i("area: ", area);
        zone_advanced_area.setText(area);
        // Only digit keys are accepted, so typed text has no sign or decimal point.
        zone_advanced_area.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
        userUnit = User.get().unit;

        // US units allow up to six digits; any other unit allows up to four.
        if(userUnit == User.Unit.US){
            zone_advanced_area.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        }
        else {zone_advanced_area.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});}

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key means the activity closes only when back() accepts the value.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // back() runs on key down, and the event is not passed to super.
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void back(){
        // Empty input is rejected with a toast, and the screen stays open.
        if(zone_advanced_area.getText().toString().isEmpty()){
            ToastUtil.Show(this, getString(R.string.toastUtilAdvanceActivityAreaIsEmptyWarning));
        }
        else {
            Float area = Float.parseFloat(zone_advanced_area.getText().toString());
            if(userUnit == User.Unit.US){
                // US bounds: above 0 and at most 107628.34. For example, 0 is rejected and 1500 is
                // accepted.
                if(area<=0||area>107628.34){
                    ToastUtil.Show(this, getString(R.string.toastUtilAdvanceActivityAreaNotInvalid));
                }
                else {
                    Intent intent = new Intent();
                    intent.putExtra(getString(R.string.intent_key_request_data), zone_advanced_area.getText().toString().trim());
                    // The caller receives result code 1 and the trimmed string. The exit animation
                    // is set right after finish.
                    setResult(1, intent);
                    finish();
                    overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
                }
            }
            else {
                // Other units: above 0 and at most 10000. For example, "0000" parses to 0 and is
                // rejected.
                if(area<=0||area>10000){
                    ToastUtil.Show(this, getString(R.string.toastUtilAdvanceActivityAreaNotInvalid));
                }
                else {
                    Intent intent = new Intent();
                    intent.putExtra(getString(R.string.intent_key_request_data), zone_advanced_area.getText().toString().trim());
                    setResult(1, intent);
                    finish();
                    overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
                }
            }
        }
    }
}
