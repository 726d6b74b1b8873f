/*
 * A bordered vertical card for one watering restriction, showing its name, the days it applies to
 * and a switch for whether it is on. setData fills the card only for DayRestriction instances,
 * showing either a week strip or an odd/even day text, and binds the switch to the
 * RestrictionStatus object it receives. Toggling the switch writes USER_YES or USER_NO into that
 * shared status. Turning it on also reports the regulation and restriction ids to the
 * OnRestrictionEnableChanged callback given at construction.
 */
package com.teldevio.home.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.DayRestriction;
import com.teldevio.home.spriteData.Regulation;
import com.teldevio.home.spriteData.Restriction;
import com.teldevio.home.spriteData.RestrictionStatus;
import com.teldevio.home.utils.DensityUtil;
import com.teldevio.home.utils.StringUtils;

public class RestrictionItemView extends LinearLayout {

    TextView nameView;
    WeekView weekView;
    TextView parityView;
    Switch enableView;

    /**
     * Supplied once at construction and used by every later setData binding.
     */
    OnRestrictionEnableChanged onRestrictionEnableChanged;
    public RestrictionItemView(Context context, OnRestrictionEnableChanged onRestrictionEnableChanged) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.shape_line_frame);
        // 20 dp of top and bottom padding, converted to pixels for this screen.
        int padding = DensityUtil.dip2px(getContext(), 20);
        setPadding(0, padding, 0, padding);
        this.onRestrictionEnableChanged = onRestrictionEnableChanged;
        View view = LayoutInflater.from(context).inflate(R.layout.view_restriction, this, true);
        nameView = (TextView) view.findViewById(R.id.restriction_name);
        weekView = (WeekView) view.findViewById(R.id.restriction_weekly);
        parityView = (TextView) view.findViewById(R.id.restriction_parity);
        enableView = (Switch) view.findViewById(R.id.restriction_enable);
    }

    /**
     * restriction can be any Restriction, but only a DayRestriction changes the views.
     * restrictionStatus is read directly below, so it must be non-null here.
     */
    public void setData(Restriction restriction, final RestrictionStatus restrictionStatus, final long regulationId){
        nameView.setText(StringUtils.toUpperFirstChar(restriction.name));
        if(restriction instanceof DayRestriction) {
            DayRestriction dayRestriction = (DayRestriction) restriction;
            enableView.setVisibility(View.VISIBLE);
            // The switch starts on for either the system or the user yes status; a null or any
            // other status leaves it off.
            if(restrictionStatus.status != null &&
                    (restrictionStatus.status == Regulation.RegulationStatus.SYS_YES
                            || restrictionStatus.status == Regulation.RegulationStatus.USER_YES)) {
                enableView.setChecked(true);
            }else {
                enableView.setChecked(false);
            }
            // Only LDI_CUSTOMER restrictions let the user flip the switch; all others are shown
            // read-only.
            if(dayRestriction.house_number != DayRestriction.HOUSE_NUMBER.LDI_CUSTOMER) {
                enableView.setEnabled(false);
            }
            // Attached after setChecked, so the starting value set above is not reported through
            // this listener.
            enableView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if(restrictionStatus == null) return;

                    // Only turning it on notifies the callback. Turning it off just records
                    // USER_NO on the status object, which the caller shares.
                    if(isChecked) {
                        restrictionStatus.status = Regulation.RegulationStatus.USER_YES;
                        onRestrictionEnableChanged.onRestrictionEnabled(regulationId, restrictionStatus.restriction_id);
                    } else {
                        restrictionStatus.status = Regulation.RegulationStatus.USER_NO;
                    }

                }
            });
            if(dayRestriction.day_type == DayRestriction.DAY_TYPE.BY_WEEKLY) {
                weekView.setVisibility(VISIBLE);

                //rotate flag, from sunday to saturday
                boolean[] flag = new boolean[]{
                        dayRestriction.weekly[6],
                        dayRestriction.weekly[0],
                        dayRestriction.weekly[1],
                        dayRestriction.weekly[2],
                        dayRestriction.weekly[3],
                        dayRestriction.weekly[4],
                        dayRestriction.weekly[5]
                };
                // Source index 6 moves to the front and the rest shift up by one; for example, a
                // weekly array that is true only at index 6 gives flag[0] true and all others
                // false.
                weekView.setWeekView(flag, true);

                parityView.setVisibility(GONE);
            }
            else if(dayRestriction.day_type == DayRestriction.DAY_TYPE.BY_PARITY) {

                //Visible parity
                weekView.setVisibility(GONE);
                parityView.setVisibility(VISIBLE);

                // Any parity other than EVEN_DAY is shown as odd, and the word fills the
                // placeholder in the noWatering string.
                String parity = dayRestriction.parity_day == DayRestriction.PARITY_DAY.EVEN_DAY?"even":"odd";
                parityView.setText(String.format(getContext().getString(R.string.noWatering), parity));
            }
        }
    }


    /**
     * Called only when the user turns a restriction on, with the regulation id given to setData
     * and the status's restriction_id.
     */
    public interface OnRestrictionEnableChanged {
        void onRestrictionEnabled(long regulationId, long restrictionId);
    }

}
