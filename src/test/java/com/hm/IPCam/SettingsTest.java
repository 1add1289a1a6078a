/*
 * Drives the push settings screen and checks what a save leaves behind: the VMS registration, one
 * push_setting_table row per user, and the open_ps/close_ps broadcast. Helpers find a preference's
 * row in the list and click it, then settle the phone. Time preferences are set through their
 * TimePicker dialog, and devices are ticked in DevicesTreeActivity, whose count shows in the
 * summary as ticked/8. The database tests check that only the five users saved most recently are
 * kept. The token tests check that a token kept both in the "device_token" preferences and in
 * ipcLog/device-token on external storage survives losing either copy.
 */
package com.hm.IPCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import com.hm.IPCam.Activity.DevicesTreeActivity;
import com.hm.IPCam.Data.DataManager;
import com.hm.IPCam.Database.DBHelper;
import com.hm.IPCam.Manager.Manager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import phone.Phone;

public class SettingsTest extends AppTest {
	/**
	 * These toast texts are compared exactly: SAVED after a save the VMS accepts, FAILED when it
	 * is down.
	 */
	private static final String SAVED = "保存设置成功！", FAILED = "保存设置失败！";

	@Test
	public void aNewUserSeesTheDefaults() throws Exception {
		SettingActivity s = settings();
		assertFalse(box(s, R.string.push_setting_item_key).isChecked());
		assertTrue(box(s, R.string.device_setting_recv_all_item_key).isChecked());
		assertEquals(phone.app.getString(R.string.recv_all_device), summary(s, R.string.device_setting_item_key));
		// With nothing saved, the window is the whole day.
		assertEquals("00:00", summary(s, R.string.time_setting_start_item_key));
		assertEquals("23:59", summary(s, R.string.time_setting_end_item_key));
	}

	@Test
	public void timePickersAndAbout() throws Exception {
		SettingActivity s = settings();
		setTime(s, R.string.time_setting_start_item_key, 8, 30);
		setTime(s, R.string.time_setting_end_item_key, 20, 5);
		assertEquals("08:30", summary(s, R.string.time_setting_start_item_key));
		assertEquals("20:05", summary(s, R.string.time_setting_end_item_key));
		click(s, R.string.about_setting_item_key);
		assertEquals(phone.app.getString(R.string.app_version),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void selectAllAndInverseSetTheCount() throws Exception {
		SettingActivity s = settings();
		// Unchecking receive-all shows the count of ticked devices out of the 8 the VMS lists,
		// starting at 0/8.
		click(s, R.string.device_setting_recv_all_item_key);
		assertEquals("0/8", summary(s, R.string.device_setting_item_key));
		DevicesTreeActivity tree = devices(s);
		assertEquals(8, rows(tree).getAdapter().getCount());
		tap(tree, 0);
		shadowOf(tree).clickMenuItem(R.id.item_inverse);
		// Ticking row 0 and inverting gives rows 1 to 7, shown as 7/8 once back.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), ticked(tree));
		back();
		assertEquals("7/8", summary(s, R.string.device_setting_item_key));
		tree = devices(s);
		shadowOf(tree).clickMenuItem(R.id.item_choice_all);
		assertEquals(8, ticked(tree).size());
		back();
		assertEquals("8/8", summary(s, R.string.device_setting_item_key));
	}

	@Test
	public void saveWithTheVmsUpSendsAndKeepsTheChoice() throws Exception {
		SettingActivity s = settings();
		// This sets pushes on, turns receive-all off, ticks rows 0 and 2 (SN1001 and SN1003) and
		// sets the start time to 08:30.
		click(s, R.string.push_setting_item_key);
		click(s, R.string.device_setting_recv_all_item_key);
		DevicesTreeActivity tree = devices(s);
		tap(tree, 0);
		tap(tree, 2);
		back();
		assertEquals("2/8", summary(s, R.string.device_setting_item_key));
		setTime(s, R.string.time_setting_start_item_key, 8, 30);
		save(s, SAVED);
		Map<String, String> r = vms.registration(DataManager.getInstance().mToken);
		assertEquals("1", r.get("status"));
		// forall is "0" because receive-all is off. The serial numbers are joined by commas in row
		// order.
		assertEquals("0", r.get("forall"));
		assertEquals("SN1001,SN1003", r.get("sn"));
		assertEquals("admin", r.get("username"));
		// The VMS gets the start time with the chosen 08:30.
		assertEquals("2013-02-01T08:30:00", r.get("starttime"));
		// The row reads isopen, isforall, sn and choice. Here choice is 2, the number of ticked
		// devices.
		assertEquals("1 0 SN1001,SN1003 2", row("admin"));
		// The newest push-switch broadcast opens pushes and carries the VMS address.
		Intent sent = pushSwitches().get(pushSwitches().size() - 1);
		assertEquals("com.hm.IPCam.open_ps", sent.getAction());
		assertEquals("127.0.0.1", sent.getStringExtra("VMS"));
		assertNotNull(shadowOf(phone.app.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm());
		// the next visit shows what was saved
		s.findViewById(R.id.id_cancle).performClick();
		s = openSettings();
		assertTrue(box(s, R.string.push_setting_item_key).isChecked());
		assertFalse(box(s, R.string.device_setting_recv_all_item_key).isChecked());
		assertEquals("2/8", summary(s, R.string.device_setting_item_key));
		assertEquals("08:30", summary(s, R.string.time_setting_start_item_key));
		assertEquals(Arrays.asList(0, 2), ticked(devices(s)));
	}

	@Test
	public void saveWithTheVmsDownFailsAndKeepsTheRow() throws Exception {
		SettingActivity s = settings();
		click(s, R.string.push_setting_item_key);
		save(s, SAVED);
		// The first save (push on, all devices) succeeded and wrote "1 1  0", with an empty sn
		// list.
		vms.stop();
		int broadcasts = pushSwitches().size();
		click(s, R.string.push_setting_item_key);
		save(s, FAILED);
		// The failed save of pushes off leaves that row unchanged and sends no broadcast.
		assertEquals("1 1  0", row("admin"));
		assertEquals(broadcasts, pushSwitches().size());
	}

	@Test
	public void onlyTheFiveNewestUsersAreKept() {
		phone = Phone.boot();
		Manager.SettingManager manager = (Manager.SettingManager) Manager.getManager(Manager.PUSH_SETTING_MANAGER);
		// Six users are saved one second apart, so each has a distinct save time. The oldest,
		// user1, is the one dropped.
		for (int i = 1; i <= 6; i++) {
			DataManager.getInstance().mCurrentUsername = "user" + i;
			manager.getCurrentSettingFromDateBase(phone.app);
			manager.getNewSettingConfig(true);
			manager.setNewSettingConfigToDatabase(phone.app);
			phone.advance(Duration.ofSeconds(1));
		}
		assertEquals(Arrays.asList("user6", "user5", "user4", "user3", "user2"), users());
	}

	@Test
	public void theTokenSurvivesLosingOneCopy() throws Exception {
		phone = Phone.boot();
		String token = DataManager.getInstance().mToken;
		assertEquals(token, sdToken());
		// Clearing the preferences copy, restarting restores the token from the file and writes it
		// back to the preferences. Deleting the file then restores it from the preferences.
		tokenPrefs().edit().clear().commit();
		phone.restart();
		assertEquals(token, DataManager.getInstance().mToken);
		assertEquals(token, tokenPrefs().getString("token", null));
		assertTrue(sdFile().delete());
		phone.restart();
		assertEquals(token, DataManager.getInstance().mToken);
		assertEquals(token, sdToken());
	}

	@Test
	public void losingBothCopiesMakesANewToken() throws Exception {
		phone = Phone.boot();
		String old = DataManager.getInstance().mToken;
		tokenPrefs().edit().clear().commit();
		assertTrue(sdFile().delete());
		phone.restart();
		String token = DataManager.getInstance().mToken;
		// With both copies gone, a new 32-character token is made and written to both places.
		assertEquals(32, token.length());
		assertNotEquals(old, token);
		assertEquals(token, tokenPrefs().getString("token", null));
		assertEquals(token, sdToken());
	}

	// ---- the user's steps ----

	private SettingActivity settings() throws Exception {
		startVms();
		phone = Phone.boot();
		logIn();
		// Waits until the login has registered the token, so the screen opens with the VMS in
		// sync.
		phone.waitFor("the login's token", () -> vms.registration(DataManager.getInstance().mToken) != null);
		return openSettings();
	}

	private SettingActivity openSettings() {
		shadowOf(phone.top(CListActivity.class)).clickMenuItem(R.id.menu_settings);
		return phone.top(SettingActivity.class);
	}

	private void click(SettingActivity s, int key) {
		Preference p = s.findPreference(s.getString(key));
		ListView list = s.getListView();
		// Finds the preference's row by identity and clicks it, passing the position as the id
		// too.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == p)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		phone.settle();
	}

	private static CheckBoxPreference box(SettingActivity s, int key) {
		return (CheckBoxPreference) s.findPreference(s.getString(key));
	}

	private static String summary(SettingActivity s, int key) {
		return String.valueOf(s.findPreference(s.getString(key)).getSummary());
	}

	private void setTime(SettingActivity s, int key, int hour, int minute) {
		click(s, key);
		// The time preference's dialog holds the TimePicker. OK commits the time, which then shows
		// as the summary in HH:mm form.
		AlertDialog dialog = (AlertDialog) ((TimePreference) s.findPreference(s.getString(key))).getDialog();
		TimePicker picker = dialog.findViewById(R.id.id_time_setting);
		picker.setHour(hour);
		picker.setMinute(minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.settle();
	}

	private void save(SettingActivity s, String toast) {
		s.findViewById(R.id.id_save_setting).performClick();
		phone.waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private DevicesTreeActivity devices(SettingActivity s) {
		click(s, R.string.device_setting_item_key);
		return phone.top(DevicesTreeActivity.class);
	}

	private static ListView rows(DevicesTreeActivity tree) {
		return tree.findViewById(R.id.id_tree_list);
	}

	private void tap(DevicesTreeActivity tree, int position) {
		ListView list = rows(tree);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static List<Integer> ticked(DevicesTreeActivity tree) {
		ListView list = rows(tree);
		List<Integer> ticked = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getView(i, null, list).findViewById(100).getVisibility() == View.VISIBLE)
				ticked.add(i);
		return ticked;
	}

	/** The broadcasts that switch pushes on or off (open_ps, close_ps). */
	private List<Intent> pushSwitches() {
		// Copies the list because removeIf changes it in place. Only actions ending in "_ps" are
		// kept.
		List<Intent> sent = new ArrayList<>(shadowOf(phone.app).getBroadcastIntents());
		sent.removeIf(i -> !i.getAction().endsWith("_ps"));
		return sent;
	}

	// ---- what the app keeps ----

	private String row(String user) {
		DBHelper db = DBHelper.getInstance(phone.app);
		db.open(true);
		// Reads the user's row from the push setting table. The database is closed in finally even
		// when the user has no row (null).
		try (Cursor c = db.queryByName("push_setting_table", user)) {
			if (!c.moveToFirst())
				return null;
			return c.getInt(c.getColumnIndexOrThrow("isopen")) + " " + c.getInt(c.getColumnIndexOrThrow("isforall")) + " "
					+ c.getString(c.getColumnIndexOrThrow("sn")) + " " + c.getInt(c.getColumnIndexOrThrow("choice"));
		} finally {
			db.close();
		}
	}

	private List<String> users() {
		DBHelper db = DBHelper.getInstance(phone.app);
		db.open(true);
		List<String> users = new ArrayList<>();
		// The database sorts by save time, newest first, as the method name says.
		try (Cursor c = db.queryAllBySaveTimeDESC("push_setting_table")) {
			while (c.moveToNext())
				users.add(c.getString(c.getColumnIndexOrThrow("username")));
		} finally {
			db.close();
		}
		return users;
	}

	private SharedPreferences tokenPrefs() {
		return phone.app.getSharedPreferences("device_token", 0);
	}

	private static File sdFile() {
		return new File(Environment.getExternalStorageDirectory(), "ipcLog/device-token");
	}

	private static String sdToken() throws Exception {
		// trim drops any whitespace around the token stored in the file.
		return new String(Files.readAllBytes(sdFile().toPath())).trim();
	}
}
