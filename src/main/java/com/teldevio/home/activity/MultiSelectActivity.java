/*
 * Shows a list of option strings with a check image per row and lets the user toggle each one,
 * keeping the choice in a boolean array received from the caller. onCreate reads the labels, the
 * array and the title from the launching intent, then initUI binds them to the adapter. Row clicks
 * flip both the check image and the matching array slot. Leaving through the back image or the
 * back key sends that same array back as the result.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.teldevio.home.R;
import com.teldevio.home.adapter.MultiSelectAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.view.ListViewForScrollView;

public class MultiSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    ImageView backImage;
    private MultiSelectAdapter adapter;
    private String[] listData;
    ListViewForScrollView setting_list;
    /**
     * Selection flags, one per entry of listData by index; onItemClick changes them in place and
     * requestData returns them.
     */
    private boolean[] list;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select);

        listData = getIntent().getStringArrayExtra(getString(R.string.intent_key_list_data));
        list = (boolean[]) getIntent().getSerializableExtra(getString(R.string.intent_key_select_list));
        title = getIntent().getStringExtra(getString(R.string.intent_key_select_title));
        initUI();
    }

    private void initUI() {
        setTitle(title);
        backImage = findViewById(R.id.top_back);
        backImage.setVisibility(View.VISIBLE);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestData();
            }
        });
        setting_list = findViewById(R.id.setting_list);
        adapter = new MultiSelectAdapter(listData, list);
        setting_list.setAdapter(adapter);
        setting_list.setOnItemClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            requestData();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both exits route here, so the result is set before the activity closes: the flags go under
     * the request-data key with result code 1, then the activity finishes with a slide animation.
     */
    public void requestData() {
        Intent requestData = new Intent();
        requestData.putExtra(getString(R.string.intent_key_request_data), list);
        setResult(1, requestData);
        this.finish();
        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The current state is read from the row's check image, not from list[i]; for example, a
        // visible image means checked, so it is hidden and list[i] becomes false.
        MultiSelectAdapter.ViewHolder holder = (MultiSelectAdapter.ViewHolder) view.getTag();
        if (holder.item_image.getVisibility() == View.VISIBLE) {
            holder.item_image.setVisibility(View.GONE);
            list[i] = false;
        } else {
            holder.item_image.setVisibility(View.VISIBLE);
            list[i] = true;
        }
    }
}
