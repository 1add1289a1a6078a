/*
 * Lets the user pick devices from the list the native layer returns, and hands the choice back to
 * the caller through the push-setting config. onCreate fills deviceList through JniManager and
 * binds it to the list view. Row taps and the two menu items toggle each bean's b_choiced flag and
 * adjust choiceCount to match. Pressing Back joins the chosen serial numbers into the config's sn
 * field, returns RESULT_OK and closes the screen, so the selection lives in the config object
 * rather than in the result intent.
 */
package com.hm.IPCam.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.hm.IPCam.Adapter.DevicesTreeAdapter;
import com.hm.IPCam.Data.DataManager;
import com.hm.IPCam.Manager.JniManager;
import com.hm.IPCam.Manager.Manager;
import com.hm.IPCam.R;

import java.util.ArrayList;

public class DevicesTreeActivity extends BaseActivity {

	private DevicesTreeAdapter adapter;
	private ListView treeListView;
	private ArrayList<DataManager.DeviceBean> deviceList;
	/**
	 * Config fetched from the push-setting manager; this screen writes its choiceCount and sn
	 * fields.
	 */
	private Manager.SettingManager.SettingConfig localNewConfig;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tree_view);

		localNewConfig = ((Manager.SettingManager) Manager
				.getManager(Manager.PUSH_SETTING_MANAGER)).getNewSettingConfig(false);

		treeListView = (ListView) this.findViewById(R.id.id_tree_list);
		deviceList = new ArrayList<DataManager.DeviceBean>();
		// The native call fills deviceList in place, and the adapter is built afterwards, so it
		// sees the filled list without needing a refresh.
		JniManager.getInstance().GetDevicesList(deviceList);
		adapter = new DevicesTreeAdapter(this, deviceList);

		treeListView.setAdapter(adapter);

		treeListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterview,
							View view, int position, long id) {
						DataManager.DeviceBean item = (DataManager.DeviceBean) adapterview
								.getItemAtPosition(position);

						if (item.b_choiced) {
							localNewConfig.choiceCount--;
							item.b_choiced = false;
							// Shows or hides the tapped row's check mark (view id 100) directly
							// instead of rebinding the whole list.
							ImageView iv = (ImageView) view.findViewById(100);
							iv.setVisibility(View.GONE);
						} else {
							localNewConfig.choiceCount++;
							item.b_choiced = true;
							ImageView iv = (ImageView) view.findViewById(100);
							iv.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.choice_device_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b_result = false;
		int count = deviceList.size();

		switch (item.getItemId()) {
		case R.id.item_choice_all: {
			for (int i = 0; i < count; ++i) {
				DataManager.DeviceBean deviceBean = deviceList.get(i);
				deviceBean.b_choiced = true;
			}

			// Sets the count outright rather than adding to it, so choosing all when some rows
			// were already chosen still gives the list size, e.g. 5 devices with 2 chosen gives 5.
			localNewConfig.choiceCount = count;
			adapter.notifyDataSetChanged();
			b_result = true;
		}
			break;
		case R.id.item_inverse: {
			for (int i = 0; i < count; ++i) {
				DataManager.DeviceBean deviceBean = deviceList.get(i);
				if (deviceBean.b_choiced) {
					deviceBean.b_choiced = false;
					// Each flip moves the count by one, e.g. 5 devices with 2 chosen ends with 3
					// chosen, and choiceCount rises by 1 overall.
					localNewConfig.choiceCount--;
				} else {
					deviceBean.b_choiced = true;
					localNewConfig.choiceCount++;
				}
			}

			adapter.notifyDataSetChanged();
			b_result = true;
		}
			break;
		default:
			break;
		}

		return b_result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b_result = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			int count = deviceList.size();
			boolean b_first = true;

			// Cleared first so the string holds only this pass's choices; with nothing chosen it
			// stays empty.
			localNewConfig.sn = "";

			// Join the serial numbers of all chosen devices with commas
			for (int i = 0; i < count; ++i) {
				DataManager.DeviceBean deviceBean = deviceList.get(i);
				if (deviceBean.b_choiced) {
					if (b_first) {
						localNewConfig.sn += deviceBean.sn;
						b_first = false;
					} else {
						// Commas go only between entries: chosen devices with serials A and C give
						// "A,C".
						localNewConfig.sn += ("," + deviceBean.sn);
					}
				}
			}

			// The result intent carries no data; the caller has to read the selection from the
			// config.
			setResult(Activity.RESULT_OK, new Intent());
			finish();
			b_result = true;
		}
			break;
		default: {
			b_result = super.onKeyDown(keyCode, event);
		}
			break;
		}

		return b_result;
	}
}
