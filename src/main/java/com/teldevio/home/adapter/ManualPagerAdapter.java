/*
 * Pages a fixed list of prepared views in a ViewPager. Each page is the list entry at its
 * position: it is added to the container when instantiated and removed when destroyed. The view
 * itself is returned as the page key, so isViewFromObject matches pages by identity.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ManualPagerAdapter extends PagerAdapter {

    private Context mContext;
    private List<View> mViewList;

    public ManualPagerAdapter(Context context, List<View> views) {
        mContext = context;
        mViewList = views;
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.i("INFO", "instantiate item:"+position);
        container.addView(mViewList.get(position));
        return mViewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.i("INFO", "destroy item:"+position);
        container.removeView(mViewList.get(position));
    }
}
