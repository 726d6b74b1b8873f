/*
 * Builds the pages of a setup pager: page 0 is a text field for the zone name, and each later page
 * shows a titled single-choice grid of Data items. setData swaps in a title-to-items map and
 * rebuilds the title list from its keys, in the map's own iteration order. The chosen grid cell is
 * remembered by page index, so a page rebuilt after being destroyed restores its checked cell.
 * getCurrentSelect reports that cell, defaulting to 0. The edited name is read back through
 * getSetUpZoneName.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.teldevio.home.R;
import com.teldevio.home.utils.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyPagerAdapter extends PagerAdapter {

    private Context context;
    private Map<String, ArrayList<Data>> map;
    private ArrayList<String> titles;
    /**
     * Maps a page position to the checked grid position; there is no entry for a page the user
     * never tapped.
     */
    private SparseArray<Integer> selectItems = new SparseArray<>();
    private String ZoneName;
    /**
     * Stays null until the user edits the name field. The initial text from ZoneName is set before
     * the watcher is attached, so it does not fill this field.
     */
    private String setUpZoneName;

    public MyPagerAdapter(Context context) {
        this.context = context;
        map = new HashMap<String, ArrayList<Data>>();
        titles = new ArrayList<String>();
    }

    public void setData(Map<String, ArrayList<Data>> map) {
        this.map = map;
        this.titles.clear();
        this.titles.addAll(map.keySet());
        this.notifyDataSetChanged();
    }

    public String getSetUpZoneName() {
        return setUpZoneName;
    }

    public void setZoneName(String zoneName) {
        ZoneName = zoneName;
    }


    @Override
    public int getCount() {
        return titles == null ? 0 : titles.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view;
        if (position == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.write_zone_name, container, false);
            EditText text = view.findViewById(R.id.textNormal);
            text.setText(ZoneName);
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    setUpZoneName = text.getText().toString();

                }
            });
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.view_page_item, container, false);
            TextView title = view.findViewById(R.id.title);
            GridView gridView = view.findViewById(R.id.grid);
            gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            String title0 = this.titles.get(position);
            title.setText(title0);
            DataAdapter adapter = new DataAdapter(context, map.get(title0));
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                    Data data = (Data) parent.getAdapter().getItem(i);
                    if (data != null) {
                        // Reads the checked position from the grid rather than using i, which
                        // relies on the single-choice mode set above. The put replaces any earlier
                        // choice for this page.
                        selectItems.put(position, ((AbsListView) parent).getCheckedItemPosition());
                    }
                }

            });

            Integer currentSelectPosition = selectItems.get(position);
            if (currentSelectPosition != null) {
                gridView.setItemChecked(currentSelectPosition, true);
            } else {
                // With no saved choice, the first cell is shown checked, which matches
                // getCurrentSelect's default of 0, although nothing is stored until a tap.
                gridView.setItemChecked(0, true);
            }
        }
        container.addView(view);
        return view;
    }

    public int getCurrentSelect(int id) {
        // Unboxes the stored Integer, or returns 0 when the page has no recorded choice.
        if (selectItems.get(id) == null) {
            return 0;
        } else return selectItems.get(id);
    }
}
