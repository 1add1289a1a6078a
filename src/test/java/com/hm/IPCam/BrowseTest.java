/*
 * Tests login and browsing of the VMS device tree: the top list, login errors, saved credentials,
 * the cached logo, nested groups, a device without version, multi-channel devices and an offline
 * device. Each test starts the VMS, boots the phone and logs in through AppTest's helpers. It then
 * checks screens, toasts, dialog texts and MyApp's static fields.
 */
package com.hm.IPCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;

import phone.Phone;

public class BrowseTest extends AppTest {
	@Test
	public void loginOpensTheDeviceList() throws Exception {
		startVms();
		phone = Phone.boot();
		CListActivity list = logIn();
		assertEquals(Arrays.asList("Headquarters", "Branch Office", "Front Door", "Back Yard", "Old Camera", "Parking DVS"), titles(list));
		// device_number counts more than the six top rows, which also include groups.
		assertEquals(8, MyApp.device_number);
		assertEquals("SN1001", MyApp.devices[0].mSn);
		assertEquals("CListActivity", MyApp.curActivity);
	}

	@Test
	public void loginErrorsShowInTheProgressDialog() throws Exception {
		startVms();
		phone = Phone.boot();
		submitLogin(vmsAddress(), "admin", "wrong", false);
		String wrong = phone.app.getString(R.string.STR_USERORPASS_ERROR);
		phone.waitFor("the password error", () -> dialogText().contains(wrong));
		int closedPort;
		// Binding port 0 and closing the socket again gives a port that very likely has no
		// listener, which should cause the connect error.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		submitLogin("127.0.0.1:" + closedPort, "admin", "admin123", false);
		String noServer = phone.app.getString(R.string.STR_CONNCET_ERROR);
		phone.waitFor("the connect error", () -> dialogText().contains(noServer));
		// Neither failure leaves the login screen.
		assertTrue(phone.top() instanceof CActivityMain);
	}

	@Test
	public void savedLoginFillsTheNextStart() throws Exception {
		startVms();
		phone = Phone.boot();
		logIn();
		// The login above ran with save set to true, so after the restart the form must come back
		// filled.
		phone.restart();
		CActivityMain login = phone.top(CActivityMain.class);
		assertEquals(vmsAddress(), ((EditText) login.findViewById(R.id.et_vms)).getText().toString());
		assertEquals("admin", ((EditText) login.findViewById(R.id.EditText_UserName)).getText().toString());
		assertEquals("admin123", ((EditText) login.findViewById(R.id.EditText_PassWord)).getText().toString());
		assertTrue(((CheckBox) login.findViewById(R.id.bSave)).isChecked());
	}

	@Test
	public void logoIsCachedByItsMd5() throws Exception {
		startVms();
		phone = Phone.boot();
		CListActivity list = logIn();
		assertEquals(96, logoWidth(list, R.id.list_logo)); // stubs/vms/logo.png
		// the saved copy is what the next list screen shows while the md5 is unchanged
		try (FileOutputStream out = phone.app.openFileOutput("logo.png", 0)) {
			out.write(png(40));
		}
		// Going to a channel list and back makes the list screen show its logo again.
		pick(list, "Parking DVS");
		phone.top(CChnActivity.class);
		back();
		assertEquals(40, logoWidth(phone.top(CListActivity.class), R.id.list_logo));
		// a changed logo on the VMS is fetched again
		vms.setLogo(png(64));
		pick(phone.top(CListActivity.class), "Parking DVS");
		phone.top(CChnActivity.class);
		back();
		assertEquals(64, logoWidth(phone.top(CListActivity.class), R.id.list_logo));
	}

	private int logoWidth(android.app.Activity screen, int id) {
		ImageView logo = screen.findViewById(id);
		phone.waitFor("the logo", () -> logo.getVisibility() == View.VISIBLE);
		// The width tells which of the three images is shown: 96, 40 or 64.
		return ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth();
	}

	private static byte[] png(int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank square of the given size; only its width is ever checked.
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void groupsOpenAndBackGoesUpToTheLogin() throws Exception {
		startVms();
		phone = Phone.boot();
		CListActivity list = logIn();
		pick(list, "Headquarters");
		// Opening a group refills the same list screen, so the wait stays on the same activity.
		phone.waitFor("Headquarters", () -> titles(list).equals(Arrays.asList("Warehouse", "Lobby 4CH", "Reception")));
		pick(list, "Warehouse");
		phone.waitFor("Warehouse", () -> titles(list).equals(Arrays.asList("Loading Dock")));
		back();
		phone.waitFor("back in Headquarters", () -> titles(list).contains("Reception"));
		back();
		phone.waitFor("back at the top", () -> titles(list).contains("Front Door"));
		// A third back leaves the top level for the login, and the fetched tree must be forgotten.
		back();
		phone.top(CActivityMain.class);
		assertFalse(MyApp.getted);
		assertEquals(0, MyApp.device_number);
		assertNull(MyApp.devices);
	}

	@Test
	public void deviceWithoutVersionGivesTheTip() throws Exception {
		startVms();
		phone = Phone.boot();
		CListActivity list = logIn();
		pick(list, "Old Camera");
		phone.settle();
		// The device opens no video; the toast with R.string.tip is the only response.
		assertEquals(phone.app.getString(R.string.tip), ShadowToast.getTextOfLatestToast());
		assertTrue(phone.top() instanceof CListActivity);
	}

	@Test
	public void channelsAndOneChannelDevicesOpenTheVideo() throws Exception {
		startVms();
		phone = Phone.boot();
		CListActivity list = logIn();
		pick(list, "Headquarters");
		phone.waitFor("Headquarters", () -> titles(list).contains("Lobby 4CH"));
		pick(list, "Lobby 4CH");
		CChnActivity channels = phone.top(CChnActivity.class);
		assertEquals(Arrays.asList("Lobby 4CH CH1", "Lobby 4CH CH2", "Lobby 4CH CH3", "Lobby 4CH CH4"), titles(channels));
		pick(channels, "Lobby 4CH CH2");
		phone.top(CPlayActivity.class);
		// A channel's row title, device name plus CH number, becomes deviceName.
		assertEquals("Lobby 4CH CH2", CPlayActivity.deviceName);
		back();
		back();
		pick(phone.top(CListActivity.class), "Reception");
		// Reception is listed directly under a group and opens the video with no channel list; the
		// title is its name.
		assertEquals("Reception", phone.top(CPlayActivity.class).getTitle().toString());
	}

	@Test
	public void offlineDeviceFailsToConnect() throws Exception {
		startVms();
		phone = Phone.boot();
		CListActivity list = logIn();
		pick(list, "Back Yard");
		String error = phone.app.getString(R.string.STR_DEVICE_CONNECT_ERROR);
		// The error appears in a dialog, and the list stays on top.
		phone.waitFor("the connect error", () -> dialogText().contains(error));
		assertTrue(phone.top() instanceof CListActivity);
	}
}
