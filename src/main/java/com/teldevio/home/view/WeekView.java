/*
 * Seven-slot selector built from seven checkboxes, each inside its own tappable layout, kept in
 * parallel arrays where index i of one array belongs with index i of the other. Every constructor
 * calls initView, which inflates view_week, fills both arrays and registers this view as each
 * layout's click listener, so onClick toggles the matching box. setWeekView loads a saved
 * selection and can lock the row for display, and getSelections reads the boxes back in the same
 * index order.
 */
package com.teldevio.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.teldevio.home.R;

public class WeekView extends LinearLayout implements View.OnClickListener {

    /**
     * Indexes 0 to 6 match week_checkbox1 to week_checkbox7 and week_layout1 to week_layout7; the
     * fixed length 7 is what setWeekView and getSelections loop over.
     */
    CheckBox[] week_checkbox_array = new CheckBox[7];
    LinearLayout[] week_layout_array = new LinearLayout[7];

    public WeekView(Context context) {
        super(context);
        initView(context);
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_week, this);
        setOrientation(HORIZONTAL);

        week_checkbox_array[0] = (CheckBox)findViewById(R.id.week_checkbox1);
        week_checkbox_array[1] = (CheckBox)findViewById(R.id.week_checkbox2);
        week_checkbox_array[2] = (CheckBox)findViewById(R.id.week_checkbox3);
        week_checkbox_array[3] = (CheckBox)findViewById(R.id.week_checkbox4);
        week_checkbox_array[4] = (CheckBox)findViewById(R.id.week_checkbox5);
        week_checkbox_array[5] = (CheckBox)findViewById(R.id.week_checkbox6);
        week_checkbox_array[6] = (CheckBox)findViewById(R.id.week_checkbox7);

        week_layout_array[0] = (LinearLayout)findViewById(R.id.week_layout1);
        week_layout_array[1] = (LinearLayout)findViewById(R.id.week_layout2);
        week_layout_array[2] = (LinearLayout)findViewById(R.id.week_layout3);
        week_layout_array[3] = (LinearLayout)findViewById(R.id.week_layout4);
        week_layout_array[4] = (LinearLayout)findViewById(R.id.week_layout5);
        week_layout_array[5] = (LinearLayout)findViewById(R.id.week_layout6);
        week_layout_array[6] = (LinearLayout)findViewById(R.id.week_layout7);

        // Taps are handled on the surrounding layout, and onClick maps the tapped layout to its
        // box.
        week_layout_array[0].setOnClickListener(this);
        week_layout_array[1].setOnClickListener(this);
        week_layout_array[2].setOnClickListener(this);
        week_layout_array[3].setOnClickListener(this);
        week_layout_array[4].setOnClickListener(this);
        week_layout_array[5].setOnClickListener(this);
        week_layout_array[6].setOnClickListener(this);
    }

    public void setWeekView(boolean [] selections, boolean isDetail) {
        // Locking runs after initView has registered the listeners, and registering a listener
        // makes a view clickable, so turning clickable off here takes effect. Nothing in this view
        // turns it back on, so a later call with isDetail false leaves the row locked.
        if (isDetail) {
            for (LinearLayout layout : week_layout_array) {
                layout.setClickable(false);
            }
        }
        // A null array or one shorter than 7 leaves the boxes as they are, and entries past index
        // 6 are ignored. For example, {true,false,false,false,false,false,true} checks the first
        // and seventh boxes.
        if(selections != null && selections.length >= 7) {
            for (int i=0; i<7; i++) {
                week_checkbox_array[i].setChecked(selections[i]);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each case flips the box whose index is one less than the layout's number; clicks from
        // any other view fall through to default and change nothing.
        switch (v.getId()) {
            case R.id.week_layout1:
                {
                    week_checkbox_array[0].setChecked(!week_checkbox_array[0].isChecked());
                }
                break;
            case R.id.week_layout2:
                {
                    week_checkbox_array[1].setChecked(!week_checkbox_array[1].isChecked());
                }
                break;
            case R.id.week_layout3:
                {
                    week_checkbox_array[2].setChecked(!week_checkbox_array[2].isChecked());
                }
                break;
            case R.id.week_layout4:
                {
                    week_checkbox_array[3].setChecked(!week_checkbox_array[3].isChecked());
                }
                break;
            case R.id.week_layout5:
                {
                    week_checkbox_array[4].setChecked(!week_checkbox_array[4].isChecked());
                }
                break;
            case R.id.week_layout6:
                {
                    week_checkbox_array[5].setChecked(!week_checkbox_array[5].isChecked());
                }
                break;
            case R.id.week_layout7:
                {
                    week_checkbox_array[6].setChecked(!week_checkbox_array[6].isChecked());
                }
                break;
            default:
                break;
        }
    }

    public boolean[] getSelections() {
        // A fresh array is built on each call, so changing the returned array does not change the
        // boxes.
        boolean[] selections = new boolean[7];
        for (int i=0; i<7; i++) {
            selections[i] = week_checkbox_array[i].isChecked();
        }
        return  selections;
    }
}
