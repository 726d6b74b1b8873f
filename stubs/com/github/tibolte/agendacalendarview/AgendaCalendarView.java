// Stand-in for agendacalendarview's AgendaCalendarView (refused by every registry here): a list of the days from the
// start to the end date, each under a header with its weather, its events grouped by kind under a title row and drawn
// by the registered EventRenderer; it tells the CalendarPickerController of day taps, event taps and scrolling.
package com.github.tibolte.agendacalendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.tibolte.agendacalendarview.CalendarManager.EventTypeTitle;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.models.DayItem;
import com.github.tibolte.agendacalendarview.render.EventRenderer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AgendaCalendarView extends FrameLayout {

    /** A row: a day's header (event null), a title row or an event. */
    private static class Row {
        final Calendar day;
        final CalendarEvent event;
        final boolean title;

        Row(Calendar day, CalendarEvent event, boolean title) {
            this.day = day;
            this.event = event;
            this.title = title;
        }
    }

    // Keys of the event and weather maps.
    private final SimpleDateFormat mKeyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final ListView mListView;
    private final RowAdapter mAdapter = new RowAdapter();
    private final List<Row> mRows = new ArrayList<>();
    private final List<EventRenderer<?>> mRenderers = new ArrayList<>();
    private Map<String, List<CalendarEvent>> mEvents = new HashMap<>();
    private Map<String, String> mWeather = new HashMap<>();
    private Calendar mMinDate = Calendar.getInstance();
    private Calendar mMaxDate = Calendar.getInstance();
    private Calendar mCurrent = Calendar.getInstance();
    private Calendar mTopDay;
    private int mSelection;
    private Locale mLocale = Locale.getDefault();
    private CalendarPickerController mController;

    public AgendaCalendarView(Context context) {
        this(context, null);
    }

    public AgendaCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a list view is added here, while the library's view also shows a week calendar
        // above its agenda list.
        mListView = new ListView(context);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Row row = mRows.get(position);
                if (mController == null || row.title) {
                    return;
                }
                if (row.event == null) {
                    mController.onDaySelected(new DayItem(row.day.getTime()));
                } else {
                    mController.onEventSelected(row.event);
                }
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem < 0 || firstVisibleItem >= mRows.size()) {
                    return;
                }
                Calendar day = mRows.get(firstVisibleItem).day;
                if (mTopDay == null || !sameDay(mTopDay, day)) {
                    mTopDay = day;
                    if (mController != null) {
                        mController.onScrollToDate((Calendar) day.clone());
                    }
                }
            }
        });
    }

    /** Shows the days from minDate to maxDate (and any day that has events) at today. */
    public void init(Map<String, List<CalendarEvent>> events, Calendar minDate, Calendar maxDate, String locale,
                     CalendarPickerController controller) {
        mMinDate = (Calendar) minDate.clone();
        mMaxDate = (Calendar) maxDate.clone();
        if (locale != null && locale.length() > 0) {
            mLocale = Locale.forLanguageTag(locale.replace('_', '-'));
        }
        mController = controller;
        mTopDay = null;
        loadEvents(events);
    }

    /** Weather of each day, by "yyyy-MM-dd": a drawable's name (shown as its icon) or a text. */
    public void getWeather(Map<String, String> weather) {
        mWeather = weather != null ? weather : new HashMap<String, String>();
        refresh();
    }

    public void addEventRenderer(EventRenderer<?> renderer) {
        mRenderers.add(renderer);
        refresh();
    }

    /** The day that loadEvents scrolls to. */
    public void initCurrentCalendar(Calendar calendar) {
        mCurrent = (Calendar) calendar.clone();
    }

    /** Replaces the events (by day "yyyy-MM-dd") and scrolls to the current day. */
    public void loadEvents(Map<String, List<CalendarEvent>> events) {
        mEvents = events != null ? events : new HashMap<String, List<CalendarEvent>>();
        buildRows();
        mSelection = 0;
        while (mSelection < mRows.size() - 1 && mRows.get(mSelection).day.before(startOfDay(mCurrent))) {
            mSelection++;
        }
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(mSelection);
    }

    /** Redraws the rows, keeping the list where it is (or where loadEvents put it, before any layout). */
    private void refresh() {
        if (mListView.getChildCount() > 0) {
            mSelection = mListView.getFirstVisiblePosition();
        }
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(mSelection);
    }

    private void buildRows() {
        mRows.clear();
        Calendar first = startOfDay(mMinDate);
        Calendar last = startOfDay(mMaxDate);
        for (String key : mEvents.keySet()) {
            Calendar day = parseKey(key);
            if (day != null && day.before(first)) {
                first = day;
            }
            if (day != null && day.after(last)) {
                last = day;
            }
        }
        for (Calendar day = first; !day.after(last); day = nextDay(day)) {
            mRows.add(new Row(day, null, false));
            List<CalendarEvent> events = mEvents.get(mKeyFormat.format(day.getTime()));
            if (events == null) {
                continue;
            }
            List<CalendarEvent> sorted = new ArrayList<>(events);
            Collections.sort(sorted, new Comparator<CalendarEvent>() {
                @Override
                public int compare(CalendarEvent a, CalendarEvent b) {
                    int byGroup = groupIndex(a) - groupIndex(b);
                    if (byGroup != 0 || a.getStartTime() == null || b.getStartTime() == null) {
                        return byGroup;
                    }
                    return a.getStartTime().compareTo(b.getStartTime());
                }
            });
            EventTypeTitle group = null;
            for (CalendarEvent event : sorted) {
                EventTypeTitle eventGroup = EventTypeTitle.forEventType(event.getColor());
                if (eventGroup != null && eventGroup != group) {
                    CalendarEvent title = event.copy();
                    title.setColor(eventGroup.toValue());
                    mRows.add(new Row(day, title, true));
                }
                group = eventGroup;
                mRows.add(new Row(day, event, false));
            }
        }
    }

    private static int groupIndex(CalendarEvent event) {
        EventTypeTitle group = EventTypeTitle.forEventType(event.getColor());
        return group != null ? group.ordinal() : EventTypeTitle.values().length;
    }

    private Calendar parseKey(String key) {
        try {
            Calendar day = Calendar.getInstance();
            day.setTime(mKeyFormat.parse(key));
            return day;
        } catch (ParseException e) {
            return null;
        }
    }

    private static Calendar startOfDay(Calendar calendar) {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return day;
    }

    private static Calendar nextDay(Calendar day) {
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        return next;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private EventRenderer<?> rendererFor(CalendarEvent event) {
        for (EventRenderer<?> renderer : mRenderers) {
            if (renderer.getRenderType().isInstance(event)) {
                return renderer;
            }
        }
        return null;
    }

    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mRows.get(position).event == null ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = mRows.get(position);
            return row.event == null ? dayView(row, convertView) : eventView(row, convertView, parent);
        }

        private View dayView(Row row, View convertView) {
            TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            header.setPadding(pad * 2, pad, pad * 2, pad);
            header.setTextColor(Color.DKGRAY);
            header.setBackgroundColor(sameDay(row.day, Calendar.getInstance()) ? 0xFFD6EEFF : 0xFFF2F2F2);
            String text = new SimpleDateFormat("EEEE, d MMMM yyyy", mLocale).format(row.day.getTime());
            String weather = mWeather.get(mKeyFormat.format(row.day.getTime()));
            int icon = 0;
            if (weather != null && weather.length() > 0) {
                icon = getResources().getIdentifier(weather, "drawable", getContext().getPackageName());
                if (icon == 0) {
                    text += "   " + weather;
                }
            }
            header.setText(text);
            header.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
            return header;
        }

        @SuppressWarnings("unchecked")
        private View eventView(Row row, View convertView, ViewGroup parent) {
            EventRenderer<CalendarEvent> renderer = (EventRenderer<CalendarEvent>) rendererFor(row.event);
            if (renderer == null) {
                TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                text.setTag(null);
                text.setText(row.event.getTitle());
                return text;
            }
            View view = convertView;
            if (view == null || view.getTag() != renderer) {
                view = LayoutInflater.from(getContext()).inflate(renderer.getEventLayout(), parent, false);
                view.setTag(renderer);
            }
            renderer.render(view, row.event);
            return view;
        }
    }
}
