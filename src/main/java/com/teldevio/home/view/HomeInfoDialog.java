/*
 * Shows a dialog that lists devices through HomeInfoListAdapter, with a status or battery title
 * chosen by isStatus. The constructor only stores its arguments; the views are found and filled in
 * onCreate. The single button notifies the listener and then dismisses the dialog.
 */
package com.teldevio.home.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.adapter.HomeInfoListAdapter;
import com.teldevio.home.spriteData.Device;

import java.util.List;

public class HomeInfoDialog extends Dialog implements View.OnClickListener{
    public HomeInfoDialog(Context context, List<Device> devices, Boolean isStatus, PromptDialog.OnCloseListener listener){
        super(context);
        this.mContext = context;
        this.devices = devices;
        this.isStatus = isStatus;
        this.listener = listener;
    }

    private Context mContext;
    private List<Device> devices;
    private Boolean isStatus; //true-status,false-battery

    private TextView infoTitle;
    private ListViewForScrollView infoList;
    private HomeInfoListAdapter infoListAdapter;
    private Button infoButton;

    private PromptDialog.OnCloseListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_home_info);
        // Tapping outside closes the dialog without calling the listener; only the button path
        // notifies it.
        setCanceledOnTouchOutside(true);
        initView();

    }
    private void initView() {
        infoTitle =  findViewById(R.id.info_title);
        infoList = findViewById(R.id.info_list);
        infoButton = findViewById(R.id.info_button);
        if(isStatus){
            infoTitle.setText(mContext.getString(R.string.homeCellStatus));
        }else{
            infoTitle.setText(mContext.getString(R.string.homeCellBattery));
        }

        // isStatus is passed on so the adapter shows the matching kind of data for each device.
        infoListAdapter = new HomeInfoListAdapter(devices,mContext, isStatus);
        infoList.setAdapter(infoListAdapter);

        infoButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.info_button:
                // The listener runs before dismiss, while the dialog is still showing.
                if(listener!=null) {
                    listener.onClick(this);
                }
                dismiss();
        }
    }
}
