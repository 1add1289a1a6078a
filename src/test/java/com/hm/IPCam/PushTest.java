/*
 * Runs the alarm-push feature end to end against the VMS and phone inherited from AppTest. Logging
 * in with pushes on registers the device token with the VMS, schedules a repeating alarm and keeps
 * a PushService connection open. Each raised alarm is stored through PushMsgProvider, summed up in
 * a single notification, and opened from NotificationDetailsActivity into CPlayActivity. Helpers
 * move the phone's clock 30 seconds so the alarm fires and the service reconnects, then poll with
 * phone.waitFor. One test plays the VMS itself on a raw ServerSocket to send malformed frames.
 */
package com.hm.IPCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.hm.IPCam.Activity.NotificationDetailsActivity;
import com.hm.IPCam.Data.DataManager;
import com.hm.IPCam.Database.PushMsgProvider;
import com.hm.IPCam.Manager.Manager;
import com.hm.IPCam.Receivers.PSBroadcastReceiver;
import com.hm.IPCam.Services.PushService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phone.Phone;

public class PushTest extends AppTest {
	@Test
	public void alarmsAreStoredAndNotified() throws Exception {
		logInWithPushes();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
		// The repeat interval is in milliseconds: 30000 is the 30 seconds that connected() and
		// acceptHeartbeat() advance the clock by.
		assertEquals(30000, alarm.interval);
		assertNotNull(phone.service(PushService.class));
		raise("SN1001", "Motion", 1);
		// Waits for the VMS to record the app's answer to the alarm before the stored rows are
		// read.
		phone.waitFor("the reply", () -> vms.replied(1));
		// Rows read message|sn|channel, and raise always sends channel 1.
		assertEquals(Arrays.asList("Motion|SN1001|1"), stored());
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals(R.drawable.notifi_icon, n.getSmallIcon().getResId());
		assertEquals("New alarm message", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		// The one notification counts the unread alarms and names the newest. The second raise at
		// 58 updates it to 2 instead of adding another.
		assertEquals("1 unread alarm messages: Motion", notification());
		raise("SN2002", "Door open", 2);
		assertEquals("2 unread alarm messages: Door open", notification());
	}

	@Test
	public void theNotificationListsAlarmsNewestFirstAndIgnoreAllClearsThem() throws Exception {
		logInWithPushes();
		raise("SN1001", "first", 1);
		raise("SN1001", "second", 2);
		NotificationDetailsActivity details = openNotification();
		// The adapter lists the newest row first, like stored().
		assertEquals(Arrays.asList("second", "first"), shown(details));
		details.findViewById(R.id.btn_ignore_all).performClick();
		yes();
		assertEquals(0, shadowOf(notifications()).size());
		assertTrue(stored().isEmpty());
		// The list empties later than the tray and the table, so this is polled.
		phone.waitFor("an empty list", () -> shown(details).isEmpty());
	}

	@Test
	public void openingAnAlarmShowsItsVideo() throws Exception {
		logInWithPushes();
		raise("SN1001", "Motion", 1);
		raise("SN2002", "Door open", 2);
		// Row 0 is the newest alarm, SN2002's Door open. Opening it deletes its row and lowers the
		// unread count from 2 to 1, leaving only Motion.
		open(openNotification(), 0);
		assertEquals("Reception", phone.top(CPlayActivity.class).getTitle().toString());
		assertEquals(Arrays.asList("Motion|SN1001|1"), stored());
		assertEquals("1 unread alarm messages", notification());
		assertFalse(MyApp.isAutoLogin);
	}

	@Test
	public void theTappedAlarmIsOpenedThoughANewOneArrives() throws Exception {
		logInWithPushes();
		raise("SN1001", "Motion", 1);
		raise("SN2002", "Door open", 2);
		NotificationDetailsActivity details = openNotification();
		ListView list = details.getListView();
		// The tap on row 0 (Door open) asks for confirmation. A third alarm then lands on top
		// while the dialog is showing.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
		raise("SN1001", "Window", 3); // while the dialog asks
		phone.waitFor("the new row", () -> list.getAdapter().getCount() == 3);
		yes();
		assertEquals("Reception", phone.top(CPlayActivity.class).getTitle().toString());
		// Yes still acts on the tapped Door open, not on the new row 0: Window and Motion remain.
		assertEquals(Arrays.asList("Window|SN1001|1", "Motion|SN1001|1"), stored());
	}

	@Test
	public void openingAnAlarmFromTheLoginScreenLogsInFirst() throws Exception {
		logInWithPushes();
		phone.restart(); // logged out, the login saved
		phone.top(CActivityMain.class);
		// Even on the login screen, the alarm brings the push connection back once 30 seconds
		// pass.
		connected();
		raise("SN2002", "Door open", 1);
		open(openNotification(), 0);
		assertEquals("Reception", phone.top(CPlayActivity.class).getTitle().toString());
		// The alarm is opened only after a login runs from the saved credentials. The tray is left
		// empty afterwards.
		assertTrue(MyApp.getted);
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void anAlarmWhileWatchingOffersItsVideo() throws Exception {
		// Starts playing Front Door, so the alarm arrives while the player is in front.
		pick(logInWithPushes(), "Front Door");
		phone.top(CPlayActivity.class);
		raise("SN2002", "Door open", 1);
		// While watching, the alarm is offered in a dialog rather than through the details screen.
		phone.waitFor("the alarm dialog", () -> dialogText().contains("Door open"));
		yes();
		phone.waitFor("Reception", () -> phone.top(CPlayActivity.class).getTitle().toString().equals("Reception"));
	}

	@Test
	public void pushesOffStopTheServiceAndTheAlarm() throws Exception {
		logInWithPushes();
		back(); // the top list goes back to the login screen
		submitLogin(vmsAddress(), "guest", "guest1", true); // guest has pushes off
		phone.top(CListActivity.class);
		// Logging in as a user with pushes off stops the service and cancels the repeating alarm.
		phone.waitFor("the service stopped", () -> phone.service(PushService.class) == null);
		assertTrue(alarms().isEmpty());
		// The token is registered again under guest with status 0, the connection drops, and an
		// alarm reaches nobody (0).
		phone.waitFor("guest's token", () -> "guest".equals(vms.registration(token()).get("username")));
		assertEquals("0", vms.registration(token()).get("status"));
		phone.waitFor("no connection", () -> !vms.connected(token()));
		assertEquals(0, vms.raiseAlarm("SN1001", 1, "Motion"));
	}

	@Test
	public void theAlarmReconnectsAfterTheProcessIsKilled() throws Exception {
		logInWithPushes();
		// After the process dies, the VMS sees the connection close. Advancing the clock fires the
		// still-scheduled alarm, which reconnects.
		phone.kill();
		phone.waitFor("no connection", () -> !vms.connected(token()));
		connected();
	}

	@Test
	public void bootOpensPushesOnlyForASavedUserWithThemOn() throws Exception {
		startVms();
		phone = Phone.boot();
		// Each boot() broadcasts BOOT_COMPLETED. With no saved user, nothing is scheduled.
		boot();
		assertTrue(alarms().isEmpty()); // no saved user
		logIn(); // admin, pushes off
		phone.waitFor("the token saved", () -> vms.registration(token()) != null);
		boot();
		assertTrue(alarms().isEmpty());
		// pushes(true) only changes the local setting, so the registration keeps status 0. After
		// boot the app connects, yet alarms go undelivered.
		pushes(true);
		boot();
		assertEquals(1, alarms().size());
		connected();
		assertEquals("0", vms.registration(token()).get("status"));
		assertEquals(0, vms.raiseAlarm("SN1001", 1, "Motion")); // registered with status 0
		vms.stop();
		// A restarted VMS without this token's registration still accepts the connection and still
		// delivers nothing.
		startVms(); // a VMS that has no registration
		connected();
		assertEquals(0, vms.raiseAlarm("SN1001", 1, "Motion"));
	}

	@Test
	public void badPacketsCloseTheConnectionNotTheService() throws Exception {
		phone = Phone.boot();
		// The test listens on the push port on loopback as the VMS, and the broadcast at 174
		// points the service at it.
		try (ServerSocket peer = new ServerSocket(PushService.PUSH_PORT, 50, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(10000);
			phone.app.sendBroadcast(new Intent(PSBroadcastReceiver.ACTION_OPEN_PUSHSERVICE).putExtra("VMS", "127.0.0.1"));
			// Frames are a 4-byte big-endian command, a 4-byte length, then the body. The five bad
			// ones are: an unknown command; 5 bytes cut inside the length; a header announcing
			// 65537 bytes that never come; a 0x3A body of two lines; and a 0x3A body whose first
			// line is not a number.
			byte[][] bad = { packet(0x1234, ""), { 0, 0, 0, 0x3A, 0 }, ByteBuffer.allocate(8).putInt(0x3A).putInt(65537).array(),
					packet(0x3A, "7\nSN1001"), packet(0x3A, "x\nSN1001\n1\n2024-01-01 00:00:00\nMotion") };
			for (byte[] b : bad) {
				try (Socket s = acceptHeartbeat(peer)) {
					s.getOutputStream().write(b);
					// Only the 5-byte frame is shorter than a header. For the 8-byte one, the
					// socket stays open, so read() reaches -1 only if the service itself ends the
					// connection.
					if (b.length < 8)
						s.shutdownOutput(); // a short packet ends here; the others are left open
					DataInputStream in = new DataInputStream(s.getInputStream());
					while (in.read() != -1)
						; // closed by the service (a read timeout fails the test)
				}
			}
			// After five dropped connections the service is still running and reconnects for the
			// good frame.
			assertNotNull(phone.service(PushService.class));
			try (Socket s = acceptHeartbeat(peer)) {
				s.getOutputStream().write(packet(0x3A, "7\nSN1001\n1\n2024-01-01 00:00:00\nMotion"));
				DataInputStream in = new DataInputStream(s.getInputStream());
				int cmd = in.readInt();
				while (cmd == 0x2A) { // heartbeats of later starts
					in.readFully(new byte[in.readInt()]);
					cmd = in.readInt();
				}
				// The answer to command 0x3A is 0x803A, and its body is the first line of the
				// alarm, here "7".
				assertEquals(0x803A, cmd);
				byte[] id = new byte[in.readInt()];
				in.readFully(id);
				assertEquals("7", new String(id, StandardCharsets.UTF_8));
				phone.waitFor("the stored alarm", () -> stored().equals(Arrays.asList("Motion|SN1001|1")));
			}
		}
	}

	/** The next push connection, after its heartbeat carrying the device token. */
	private Socket acceptHeartbeat(ServerSocket peer) throws Exception {
		// Firing the 30-second alarm makes the service open a new connection. Its first frame is
		// command 0x2A carrying the token.
		phone.advance(Duration.ofSeconds(30));
		Socket s = peer.accept();
		s.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(s.getInputStream());
		assertEquals(0x2A, in.readInt());
		byte[] token = new byte[in.readInt()];
		in.readFully(token);
		assertEquals(token(), new String(token, StandardCharsets.UTF_8));
		return s;
	}

	/**
	 * Builds one frame with ByteBuffer's default big-endian order. For example, packet(0x3A, "7")
	 * gives 00 00 00 3A 00 00 00 01 37, 9 bytes.
	 */
	private static byte[] packet(int cmd, String body) {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(8 + b.length).putInt(cmd).putInt(b.length).put(b).array();
	}

	/** Boots, logs in as admin with pushes on (saved) and waits for the push connection. */
	private CListActivity logInWithPushes() throws Exception {
		startVms();
		phone = Phone.boot();
		// The setting is written before logIn so the login reads pushes as on.
		pushes(true);
		CListActivity list = logIn();
		phone.waitFor("the token saved", () -> vms.registration(token()) != null);
		// With pushes on, the login registers the token with status "1".
		assertEquals("1", vms.registration(token()).get("status"));
		connected();
		return list;
	}

	/** admin's push setting, stored as the settings screen stores it. */
	private void pushes(boolean on) {
		Manager.SettingManager settings = (Manager.SettingManager) Manager.getManager(Manager.PUSH_SETTING_MANAGER);
		// Changes the config that getNewSettingConfig(true) returns and writes it to the database.
		// Nothing is sent to the VMS.
		Manager.SettingManager.SettingConfig config = settings.getNewSettingConfig(true);
		config.userName = "admin";
		config.isOpen = on;
		settings.setNewSettingConfigToDatabase(phone.app);
	}

	private void connected() {
		// Thirty seconds, the alarm's interval, so a scheduled alarm fires and the service
		// connects.
		phone.advance(Duration.ofSeconds(30));
		phone.waitFor("the push connection", () -> vms.connected(token()));
	}

	private void boot() {
		phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		phone.settle();
	}

	private void raise(String sn, String text, int unread) {
		assertEquals(1, vms.raiseAlarm(sn, 1, text));
		// Polls by prefix: for unread 2 it waits for text starting "2 unread".
		phone.waitFor(unread + " unread", () -> notification().startsWith(unread + " unread"));
	}

	private NotificationDetailsActivity openNotification() throws Exception {
		// Sends the newest notification's content intent, as a tap in the tray would.
		shadowOf(notifications()).getAllNotifications().get(0).contentIntent.send();
		return phone.top(NotificationDetailsActivity.class);
	}

	/** Taps the alarm at this position and answers Yes. */
	private void open(NotificationDetailsActivity details, int position) {
		ListView list = details.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		yes();
	}

	private void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the button before the caller checks results.
		phone.settle();
	}

	private String notification() {
		List<Notification> all = shadowOf(notifications()).getAllNotifications();
		// Gives "" when there is no notification, so the startsWith poll in raise keeps waiting
		// instead of failing.
		return all.isEmpty() ? "" : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private NotificationManager notifications() {
		return (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private static String token() {
		return DataManager.getInstance().mToken;
	}

	/** The stored alarms, newest first: message|sn|channel. */
	private List<String> stored() {
		List<String> rows = new ArrayList<>();
		// Sorting by _id descending gives newest first.
		try (Cursor c = phone.app.getContentResolver().query(PushMsgProvider.PUSH_MESSAGE_RUI, null, null, null, "_id DESC")) {
			while (c.moveToNext())
				rows.add(c.getString(c.getColumnIndex("message")) + "|" + c.getString(c.getColumnIndex("sn")) + "|" + c.getString(c.getColumnIndex("channel")));
		}
		return rows;
	}

	/** The messages on the alarm list screen. */
	private static List<String> shown(NotificationDetailsActivity details) {
		List<String> messages = new ArrayList<>();
		for (int i = 0; i < details.getListAdapter().getCount(); i++) {
			// Each adapter item is the cursor moved to row i.
			Cursor c = (Cursor) details.getListAdapter().getItem(i);
			messages.add(c.getString(c.getColumnIndex("message")));
		}
		return messages;
	}
}
