/*
 * Binds a list of Hub records to list rows, reusing each row's child views through a ViewHolder
 * stored as the row's tag. The row whose position equals the stored selection gets the selected
 * background, and every other row gets the unselected one. Each row's details icon reports the
 * hub's id to a listener registered through enterDetailsView, and taps are ignored while no
 * listener is set.
 */
package com.teldevio.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.Hub;
import com.teldevio.home.utils.DateStringUtil;

import java.util.ArrayList;
import java.util.List;

public class HubAdapter extends BaseAdapter {
	Context mContext;

	List<Hub> mList;

	/**
	 * Position of the highlighted row, where -1 matches no row so all rows start unselected.
	 * setSelection does not redraw, so the list has to be refreshed before a new value shows.
	 */
	private int clickTemp = -1;
	private EnterDetailsView Onclick =null;

	public HubAdapter(Context context, List<Hub> list) {
		mContext = context;
		mList = list;
		// A null list is replaced by an empty one, so getCount and the bound checks below always
		// have a list to read.
		if (mList == null) {
			mList = new ArrayList<>();
		}
	}

	public void setSelection(int position) {
		clickTemp = position;
	}

	public int getSelection() {
		return clickTemp;
	}

	@Override
	public int getCount() {
		return mList.size();  // 返回数组的长度
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end yield null instead of throwing.
		if (position >= mList.size()) return null;
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the same bound check and reports -1 for a row past the end; otherwise the hub's own
		// id becomes the row id.
		if (position >= mList.size()) return -1;
		return mList.get(position).id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 用来导入布局
        ViewHolder holder;
		View view;
		if (convertView == null) {
			holder = new ViewHolder();
			view = View.inflate(mContext, R.layout.item_hub, null);
			holder.bgView = (RelativeLayout) view.findViewById(R.id.hub_bg);
			holder.hubStatusView = (ImageView) view.findViewById(R.id.hub_status);
			holder.nameView = (TextView) view.findViewById(R.id.hub_name);
			holder.lastActiveView = (TextView) view.findViewById(R.id.hub_last_active);
			holder.hubDetailsView = (ImageView) view.findViewById(R.id.hub_details);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		// 获取当前要显示的数据
		final Hub hub = mList.get(position);
		//设置选中背景颜色
		if(clickTemp == position){
			holder.bgView.setBackgroundResource(R.drawable.hub_select);
		}else{
			holder.bgView.setBackgroundResource(R.drawable.hub_unselect);
		}
		// 把数据显示到对应的textview中
		holder.nameView.setText(hub.name);
		// Converts the hub's last-active UTC value and formats it to the minute before placing it
		// into the localized update-time string.
		String lastUpDate = DateStringUtil.getDateString("yyyy-MM-dd HH:mm", DateStringUtil.getUtcTime(hub.last_active.utc));
		holder.lastActiveView.setText(String.format(mContext.getString(R.string.deviceUpdateTime), lastUpDate));
		if(hub.status.toString() == "ONLINE"){
			holder.hubStatusView.setImageResource(R.drawable.hub_online);
		}else{
			holder.hubStatusView.setImageResource(R.drawable.hub_offline);
		}
		// A fresh listener is attached on every bind, so a recycled row reports the hub it now
		// shows rather than the one it first displayed.
		holder.hubDetailsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Onclick != null){
					Onclick.onClickButton(hub.id);
				}
			}
		});
		return view;
	}

	private class ViewHolder {
		RelativeLayout bgView;
		ImageView hubStatusView;
		TextView nameView;
		TextView lastActiveView;
		ImageView hubDetailsView;
	}

	public void enterDetailsView(EnterDetailsView onclick){
		this.Onclick = onclick;
	}

	public interface EnterDetailsView{
		void onClickButton(long id);
	}
}
