/*
 * Fills one agenda row from a DrawableCalendarEvent, treating the event's color value as a type
 * code. render first checks seven header types, which show only a localized title and stop. Every
 * other event hides the title and fills the description area with a time, an icon, a duration or
 * volume text and the event title as location. Color codes above 8 get a gray time-range style,
 * lower ones a single time with a duration line. The device group's virtual flag changes some
 * header texts and hides some lines.
 */
package com.teldevio.home.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.tibolte.agendacalendarview.AgendaCalendarView;
import com.github.tibolte.agendacalendarview.CalendarManager;
import com.github.tibolte.agendacalendarview.render.EventRenderer;
import com.teldevio.home.R;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.UnitManager;

/**
 * 自定义Renderer类, 控制每个view上面具体显示的内容.
 */
public class DrawableEventRenderer extends EventRenderer<DrawableCalendarEvent> {


    private String TGA = "------DrawableEvent---------";

    /**
     * Color codes above this value are drawn as time ranges in gray; codes up to it show a single
     * start time plus a duration line.
     */
    private final int defaultFirstEvent = 8;
    /**
     * 23:59:59 in seconds (24 * 3600 - 1); a duration equal to this is shown as all day or as 24
     * hours.
     */
    private final int defaultOneDaySeconds = 86399;

    AgendaCalendarView mAgendaCalendarView;


    @Override
    public void render(final View view, final DrawableCalendarEvent drawableEvent) {
        TextView title = (TextView) view.findViewById(R.id.event_title);
        TextView subtitle = (TextView) view.findViewById(R.id.view_agenda_event_time2);
        TextView time3 = (TextView) view.findViewById(R.id.view_agenda_event_time3);
        ImageView image_address = (ImageView)view.findViewById(R.id.image_address);
        TextView location = (TextView) view.findViewById(R.id.view_agenda_event_location);
        LinearLayout durations = (LinearLayout) view.findViewById(R.id.layout_durations);
        LinearLayout locContainer = (LinearLayout) view.findViewById(R.id.view_agenda_event_description_container);
        RelativeLayout locationContainer = (RelativeLayout) view.findViewById(R.id.view_agenda_event_location_container);

        // Each call sets these two visibilities first, so a header row ends with the title alone
        // and every other row flips them below.
        title.setVisibility(View.VISIBLE);
        locContainer.setVisibility(View.GONE);

        // Read once per render and used both for header wording and for hiding lines at the end.
        Boolean isVirtual = CurrentDeviceGroup.getCurrent().isVirtual();


        // Header rows: a matching color code sets the title text and returns before any other view
        // is touched.
        if (drawableEvent.getColor() == CalendarManager.EventTypeTitle.SMART.toValue()) {
            if (isVirtual) {
                title.setText(view.getContext().getString(R.string.textScheduleRecommendationTitle));
            } else {
                title.setText(view.getContext().getString(R.string.textScheduleSmartTitle));
            }
            return;
        }
        if (drawableEvent.getColor() == CalendarManager.EventTypeTitle.PROGRAM.toValue()) {
            if (isVirtual) {
                title.setText(view.getContext().getString(R.string.reminderSettingTitle));
            } else {
                title.setText(view.getContext().getString(R.string.textScheduleProgramTitle));
            }
            return;
        }
        if (drawableEvent.getColor() == CalendarManager.EventTypeTitle.MANUAL.toValue()) {
            title.setText(view.getContext().getString(R.string.textScheduleManualTitle));
            return;
        }

        if (drawableEvent.getColor() == CalendarManager.EventTypeTitle.REGULATION.toValue()) {
            title.setText(view.getContext().getString(R.string.textEventRegulationTitle));
            return;
        }
        if (drawableEvent.getColor() == CalendarManager.EventTypeTitle.WEATHER.toValue()) {
            title.setText(view.getContext().getString(R.string.textEventWeatherTitle));
            return;
        }
        if (drawableEvent.getColor() == CalendarManager.EventTypeTitle.RESTRICTION.toValue()) {
            title.setText(view.getContext().getString(R.string.textEventRestrictionTitle));
            return;
        }
        if (drawableEvent.getColor() == CalendarManager.EventTypeTitle.MOISTURE.toValue()) {
            title.setText(view.getContext().getString(R.string.textEventMoistureTitle));
            return;
        }

        title.setVisibility(View.GONE);
        locContainer.setVisibility(View.VISIBLE);

        // Identical zero-width, weight 1 params split the row evenly between the duration block
        // and the location block.
        if (drawableEvent.getColor() > defaultFirstEvent) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams
                                            .MATCH_PARENT, 1.0f);
            param.width = 0;
            durations.setLayoutParams(param);
            locationContainer.setLayoutParams(param);
            time3.setVisibility(View.GONE);
            
            // Only a duration of exactly 86399 shows the all-day label; anything else shows start
            // and end, e.g. 08:00 - 09:30.
            if (drawableEvent.getmDuration() > 0 && drawableEvent.getmDuration() == defaultOneDaySeconds) { 
                subtitle.setText(view.getContext().getString(R.string.constraintAllDayOption));
            } else {
                subtitle.setText(drawableEvent.getconfigTime() + " - " + drawableEvent.getmEndTime());
            }
            locationContainer.setBackgroundResource(R.drawable.schedule_gray_shape);
        } else {
            // Single-time rows show just the start string and keep the duration line visible.
            time3.setVisibility(View.VISIBLE);
            subtitle.setText(drawableEvent.getconfigTime());
            locationContainer.setBackgroundResource(R.drawable.schedule_item_shape);
        }

        locContainer.setVisibility(View.VISIBLE);

        image_address.setImageDrawable(view.getContext().getResources().getDrawable(drawableEvent.getmDrawableSchdule()));
        locContainer.setBackgroundResource(R.drawable.item_home_center_shape1);

        // A positive volume replaces the duration text; otherwise the duration in seconds is
        // turned into one unit.
        if (drawableEvent.getmVolume() <= 0) {
            // Traces: -1 gives empty text, 86399 gives 24 hours, 150 gives 2 minutes by integer
            // division, 90 gives 1 minute, 1 gives 1 second, and 0 or 45 give plural seconds.
            if (drawableEvent.getmDuration() == -1 ) {
                time3.setText("");
            } else if (drawableEvent.getmDuration() == defaultOneDaySeconds) {
                time3.setText(24 + " " + view.getContext().getString(R.string.hoursShort));
            } else if (drawableEvent.getmDuration() / 60 > 1) {
                time3.setText((drawableEvent.getmDuration() / 60) + " " + view.getContext().getString(R.string.minutesShort));
            } else if (drawableEvent.getmDuration() / 60 == 1) {
                time3.setText((drawableEvent.getmDuration() / 60) + " " + view.getContext().getString(R.string.minuteShort));
            } else if (drawableEvent.getmDuration() == 1) {
                time3.setText(drawableEvent.getmDuration() + " " + view.getContext().getString(R.string.secondShort));
            } else {
                time3.setText(drawableEvent.getmDuration() + " " + view.getContext().getString(R.string.secondsShort));
            }
        } else {
            // The unit label comes from the current user's unit setting, e.g. 20 followed by that
            // label.
            time3.setText(drawableEvent.getmVolume() + " " + UnitManager.getVolumeForSchedule(User.get().unit));
        }
        location.setText(drawableEvent.getTitle());
        // A null title leaves the location container's visibility unchanged; an empty title still
        // shows it when the group has exactly one zone.
        if (null != drawableEvent.getTitle()) {
            if (drawableEvent.getTitle().length() > 0 || CurrentDeviceGroup.getCurrent().zone_num == 1) {
                locationContainer.setVisibility(View.VISIBLE);
                location.setText(drawableEvent.getTitle());
            } else {
                locationContainer.setVisibility(View.GONE);
            }
        }

        location.setTextColor(ContextCompat.getColor(view.getContext(), R.color.theme_text_icons));

        // 隐藏remote模式不支持的修改项
        if (isVirtual) {
            // Virtual mode hides the duration line on every row but the start time only on
            // single-time rows, so range rows keep their time span.
            if (drawableEvent.getColor() <= defaultFirstEvent) subtitle.setVisibility(View.GONE);
            time3.setVisibility(View.GONE);
        }
    }

    @Override
    public Class<DrawableCalendarEvent> getRenderType() {
        // Lets the library match this renderer to DrawableCalendarEvent items.
        return DrawableCalendarEvent.class;
    }

    @Override
    public int getEventLayout() {
        // Layout whose ids render looks up; it must contain all eight views found there.
        return R.layout.view_agenda_drawable_event;
    }
}
