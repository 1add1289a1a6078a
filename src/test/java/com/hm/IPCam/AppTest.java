/*
 * Base for the app's Robolectric tests. Subclasses boot a Phone, may start a VmsServer, and drive
 * the screens through these helpers. The VMS takes a free port plus the push port and serves
 * stubs/vms/site.txt; stopVms stops it after each test. The list helpers treat the first child of
 * LinearLayout_For_List as the ListView and read each row's "title" entry. dialogText collects
 * every TextView in the newest dialog.
 */
package com.hm.IPCam;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import phone.Phone;
import vms.VmsServer;

/** The user's side: a phone, a VMS, and the taps and typing on the app's screens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	protected Phone phone;
	protected VmsServer vms;

	@After
	public void stopVms() {
		// Tests that never call startVms leave vms null.
		if (vms != null)
			vms.stop();
	}

	protected void startVms() throws Exception {
		// Port 0 lets the server bind any free port, which vmsAddress reads back.
		vms = new VmsServer(0, VmsServer.PUSH_PORT, Paths.get("stubs/vms/site.txt"));
		vms.start();
	}

	protected String vmsAddress() {
		return "127.0.0.1:" + vms.port();
	}

	/** Fills the login form and taps Login. */
	protected void submitLogin(String address, String user, String password, boolean save) {
		CActivityMain login = phone.top(CActivityMain.class);
		((EditText) login.findViewById(R.id.et_vms)).setText(address);
		((EditText) login.findViewById(R.id.EditText_UserName)).setText(user);
		((EditText) login.findViewById(R.id.EditText_PassWord)).setText(password);
		((android.widget.CheckBox) login.findViewById(R.id.bSave)).setChecked(save);
		login.findViewById(R.id.Button_Login).performClick();
	}

	protected CListActivity logIn() {
		submitLogin(vmsAddress(), "admin", "admin123", true);
		return phone.top(CListActivity.class);
	}

	/** The titles of the device or channel list on the screen. */
	@SuppressWarnings("unchecked")
	protected List<String> titles(Activity screen) {
		// The ListView is added to its holder after the screen opens, so a read made too soon
		// finds no child.
		phone.waitFor("the list", () -> list(screen) != null);
		List<String> titles = new ArrayList<>();
		ListView list = list(screen);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add((String) ((Map<String, Object>) list.getAdapter().getItem(i)).get("title"));
		return titles;
	}

	private static ListView list(Activity screen) {
		ViewGroup holder = screen.findViewById(R.id.LinearLayout_For_List);
		// Gives null while the holder is still empty; titles waits until this changes.
		return holder.getChildCount() == 0 ? null : (ListView) holder.getChildAt(0);
	}

	/** Taps the list row with this title. */
	protected void pick(Activity screen, String title) {
		int position = titles(screen).indexOf(title);
		ListView list = list(screen);
		// The position doubles as the row id passed to the click.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	protected void back() {
		phone.top().onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		// The phone is allowed to settle, so the screen change caused by the key has happened
		// before the test reads phone.top().
		phone.settle();
	}

	/** Every text shown in the newest dialog. */
	protected static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With no dialog yet it gives an empty string, so a contains check in waitFor keeps
		// waiting.
		return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
	}

	private static String texts(View view) {
		// A TextView, which also covers buttons and edit fields, ends the descent; each text is
		// followed by a newline.
		if (view instanceof TextView)
			return ((TextView) view).getText() + "\n";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}
}
