/*
 * Shows a device list in which each row holds a device icon, the device name and a check mark that
 * appears only for chosen devices. The constructor reads the saved comma-separated serial list
 * from the push setting config and sets b_choiced on each matching DeviceBean, counting the
 * matches. getView builds each row once in code, keeps its child views in a ViewHolder stored as
 * the row's tag, and on reuse only rebinds the name and check mark visibility.
 */
package com.hm.IPCam.Adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hm.IPCam.Data.DataManager;
import com.hm.IPCam.Manager.Manager;
import com.hm.IPCam.R;

import java.util.ArrayList;

public class DevicesTreeAdapter extends BaseAdapter{
	
	
	private Context context;
	private ArrayList<DataManager.DeviceBean> deviceList;
	private LinearLayout.LayoutParams lp;
	private String[] sns;
	private int correctChoiceCount = 0;
	
	public DevicesTreeAdapter(Context context, ArrayList<DataManager.DeviceBean> deviceList){
		this.context = context;
		this.deviceList = deviceList;
		// Splitting on "," turns the saved list into single serials, e.g. "A1,B2" gives
		// {"A1","B2"}; a device whose sn is "B2" is then marked and counted once, and each match
		// adds one to correctChoiceCount.
		sns = ((Manager.SettingManager) Manager.getManager(Manager.PUSH_SETTING_MANAGER)).getNewSettingConfig(false).sn.split(",");
		int size = this.deviceList.size();
		int count = sns.length;
		// mark every device whose serial number is in the saved selection
		if(sns.length > 0){
			for(int i = 0; i < size; i++){
				DataManager.DeviceBean deviceBean =  this.deviceList.get(i); 
				for(int j = 0; j < count; j++){
					if(deviceBean.sn.equals(sns[j])){
						deviceBean.b_choiced = true;
						correctChoiceCount++;
					}
				}
			}
		}
	
		((Manager.SettingManager) Manager.getManager(Manager.PUSH_SETTING_MANAGER)).getNewSettingConfig(false).choiceCount = correctChoiceCount;
		// Every name TextView shares these params; weight 1.0 lets the name take the spare width,
		// which pushes the check icon to the row's right end.
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
	}
	
	@Override
	public int getCount() {
		return deviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View sub;
		DataManager.DeviceBean deviceBean = deviceList.get(position);
		ViewHolder holder;
		// A new row is built only when there is no recycled view; a recycled row already carries
		// its ViewHolder as its tag.
		if(convertView == null){
			
			LinearLayout layout = new LinearLayout(context);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setPadding(0, 5, 10, 5);
			
			sub = layout;
			
			holder = new ViewHolder();
			addHolder(sub, holder);
			sub.setTag(holder);
			
		}else{
			sub = convertView;
			holder =(ViewHolder) sub.getTag();
		}
		holder.name.setText(deviceBean.name);
		if(deviceBean.b_choiced){
			holder.checkIcon.setVisibility(View.VISIBLE);
		}else{
			holder.checkIcon.setVisibility(View.GONE);
		}
		return sub;
	}
	
	/**
	 * Adds the views in row order: icon, then name, then check icon.
	 */
	private void addHolder(View view, ViewHolder holder){
		((ViewGroup)view).addView(holder.icon);
		((ViewGroup)view).addView(holder.name);
		((ViewGroup)view).addView(holder.checkIcon);
	}
	
	class ViewHolder{
		public ImageView icon;
		public TextView name;
		public ImageView checkIcon;
		public ViewHolder(){
			icon = new ImageView(context);
			name = new TextView(context);
			checkIcon = new ImageView(context);
			name.setLayoutParams(lp);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			icon.setBackgroundResource(R.drawable.device);
			checkIcon.setBackgroundResource(R.drawable.choice);
			// lp must already be set by the constructor, because this constructor reads it for the
			// name view.
			checkIcon.setId(100);
		}
	}

}
