/*
 * Lists options described by the starting intent (title, a type array, a content array and the
 * current index), returns the position of the tapped row to the caller, and then closes.
 */
package com.teldevio.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teldevio.home.R;
import com.teldevio.home.adapter.ZoneDetailsSelectAdapter;
import com.teldevio.home.app.BaseActivity;

public class ZoneDetailsSelectActivity extends BaseActivity {

    private ListView zone_details_select_list;//表格控制器

    private String[] typeList;//类别
    private String[] containerList;//内容
    private String selectTitle;//标题
    /**
     * This is 0 when the caller sends no index, so the first row is treated as selected.
     */
    private int selIndex;//选项下标

    ZoneDetailsSelectAdapter zoneDetailsSelectAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_details_select);

        bindExit();

        Intent intent = getIntent();// 获取活动页面传来的数据集合
        // Any array extra that is missing stays null and is handed to the adapter as it is.
        if (intent != null) {
            selIndex = intent.getIntExtra(getString(R.string.intent_key_zone_select_index), 0);//从intent中取出设置数据，得到选项下标
            selectTitle = intent.getStringExtra(getString(R.string.intent_key_select_title));
            typeList = intent.getStringArrayExtra(getString(R.string.intent_key_zone_select_type));
            containerList = intent.getStringArrayExtra(getString(R.string.intent_key_zone_select_context));
        }

        zone_details_select_list = findViewById(R.id.zone_details_select_list);//表格控制器

        setTitle(selectTitle);//设置标题

        zoneDetailsSelectAdapter = new ZoneDetailsSelectAdapter(typeList, containerList, selIndex);//判断选项下标 设置选项
        zone_details_select_list.setAdapter(zoneDetailsSelectAdapter);

        zone_details_select_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra(getString(R.string.intent_key_request_data), position);
                // The reply is result code 1 plus the tapped position under the request-data key.
                // Finishing right away delivers it to the activity that started this screen for a
                // result.
                setResult(1, intent);
                finish();
            }
        });
    }
}
