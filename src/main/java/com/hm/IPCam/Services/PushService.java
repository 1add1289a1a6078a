/*
 * The push service: keeps the phone's one TCP connection to the VMS push port (the constant
 * PUSH_PORT) and turns the alarms it brings into stored messages and a notification.
 * PSBroadcastReceiver's alarm starts it every 30 s with extra "VMS" (the host, no port); each start
 * connects when not connected (or when the host changed) and sends a heartbeat with the device token.
 * Framing, both directions: 4-byte big-endian command, 4-byte big-endian body length, then the body
 * in UTF-8 (at most MAX_BODY bytes).
 *   HM_CMD_PUSH_HEART (body: device token)              -> HM_CMD_HEART_REPLY (ignored)
 *   HM_CMD_PUSH_MSG (body: id\nsn\nchannel\ntime\ntext) -> HM_CMD_PUSH_MSG_REPLY (body: id)
 * A short or garbled packet, an unknown command or a body too long closes the connection; the next
 * start connects again. Network work runs on a sender thread and one reader thread a connection.
 */
package com.hm.IPCam.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.hm.IPCam.Activity.NotificationDetailsActivity;
import com.hm.IPCam.Data.DataManager;
import com.hm.IPCam.Database.DBDefine;
import com.hm.IPCam.Database.PushMsgProvider;
import com.hm.IPCam.Define.Define;
import com.hm.IPCam.MyApp;
import com.hm.IPCam.R;
import com.hm.IPCam.Receivers.PlayActivityReceiver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushService extends Service {
	private static final String tag = "PushService";

	public static final int PUSH_PORT = 9123;
	public static final String ACTION_UPDATE_NOTIFI = "com.hm.IPCam.UPDATE_NOTIFI";
	private static final int MAX_BODY = 65536;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int NOTIFICATION_ID = 1;

	private final Object mLock = new Object();
	private Socket mSocket;			// the connection, null when down; guarded by mLock
	private String mHost = "";
	private boolean mDestroyed;
	private ExecutorService mSender;	// connects and sends heartbeats, off the main thread
	private Handler mMain;
	private int mUnread;			// main thread only
	private NotificationManager mNotificationManager;

	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// row 0: every message cleared; row 1: one message read
			if (intent.getIntExtra("row", 0) == 0)
				mUnread = 0;
			else
				mUnread = Math.max(0, mUnread - 1);
			if (mUnread == 0)
				mNotificationManager.cancel(NOTIFICATION_ID);
			else
				showNotification(null);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mMain = new Handler(Looper.getMainLooper());
		mSender = Executors.newSingleThreadExecutor();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		registerReceiver(mUpdateReceiver, new IntentFilter(ACTION_UPDATE_NOTIFI));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String host = intent == null ? null : intent.getStringExtra("VMS");
		final String token = DataManager.getInstance().mToken;
		if (host != null && host.length() > 0) {
			mSender.execute(new Runnable() {
				public void run() {
					heartbeat(host, token);
				}
			});
		}
		// the 30 s alarm starts it again; nothing to redeliver
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mUpdateReceiver);
		Socket s;
		synchronized (mLock) {
			mDestroyed = true;
			s = mSocket;
		}
		if (s != null)
			close(s); // the reader ends on the closed socket
		mSender.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// sender thread: connect when needed, then send the heartbeat
	private void heartbeat(String host, String token) {
		Socket s;
		synchronized (mLock) {
			s = mSocket;
		}
		if (s != null && !host.equals(mHost)) {
			close(s);
			s = null;
		}
		try {
			if (s == null) {
				s = new Socket();
				s.connect(new InetSocketAddress(host, PUSH_PORT), CONNECT_TIMEOUT);
				synchronized (mLock) {
					if (mDestroyed) {
						s.close();
						return;
					}
					mSocket = s;
					mHost = host;
				}
				final Socket reading = s;
				Thread reader = new Thread("push-reader") {
					public void run() {
						read(reading);
					}
				};
				reader.setDaemon(true);
				reader.start();
			}
			send(s, Define.Const.HM_CMD_PUSH_HEART, token);
		} catch (IOException | RuntimeException e) {
			Log.w(tag, "push connection to " + host + ": " + e);
			close(s);
		}
	}

	// reader thread: one connection's packets until it closes or goes wrong
	private void read(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true) {
				int cmd = in.readInt();
				int length = in.readInt();
				if (length < 0 || length > MAX_BODY)
					throw new IOException("body length " + length);
				byte[] body = new byte[length];
				in.readFully(body);
				if (cmd == Define.Const.HM_CMD_HEART_REPLY)
					continue;
				if (cmd != Define.Const.HM_CMD_PUSH_MSG)
					throw new IOException("unknown command 0x" + Integer.toHexString(cmd));
				String[] f = new String(body, "UTF-8").split("\n", 5);
				if (f.length < 5)
					throw new IOException("garbled message");
				Integer.parseInt(f[0]);
				Integer.parseInt(f[2]); // the channel is handed to ConnectDeviceByID later
				send(s, Define.Const.HM_CMD_PUSH_MSG_REPLY, f[0]);
				store(f[1], f[2], f[3], f[4]);
			}
		} catch (IOException | RuntimeException e) {
			Log.w(tag, "push connection closed: " + e);
		} finally {
			close(s);
		}
	}

	private void store(final String sn, final String channel, String time, final String message) {
		ContentValues values = new ContentValues();
		values.put(DBDefine.Field.MESSAGE, message);
		values.put(DBDefine.Field.SN, sn);
		values.put(DBDefine.Field.CHANNEL, channel);
		values.put(DBDefine.Field.TIME, time);
		getContentResolver().insert(PushMsgProvider.PUSH_MESSAGE_RUI, values);
		// every stored message is unread until it is opened or ignored
		Cursor c = getContentResolver().query(PushMsgProvider.PUSH_MESSAGE_RUI, new String[] { DBDefine.Field._ID }, null, null, null);
		final int unread = c == null ? 1 : c.getCount();
		if (c != null)
			c.close();
		mMain.post(new Runnable() {
			public void run() {
				if (mDestroyed)
					return;
				mUnread = unread;
				showNotification(message);
				if ("CPlayActivity".equals(MyApp.curActivity)) {
					Intent show = new Intent(PlayActivityReceiver.ACTION_SHOW_ALARM_DIALOG);
					show.setPackage(getPackageName());
					show.putExtra("PushContent", message);
					show.putExtra("PushSn", sn);
					show.putExtra("PushChannel", channel);
					sendBroadcast(show);
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void showNotification(String message) {
		Intent open = new Intent(this, NotificationDetailsActivity.class);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent content = PendingIntent.getActivity(this, 0, open, 0);
		String text = getString(R.string.STR_PUSH_UNREAD_MESSAGE, mUnread);
		Notification.Builder b = new Notification.Builder(this)
				.setSmallIcon(R.drawable.notifi_icon)
				.setContentTitle(getString(R.string.STR_PUSH_NEW_MESSAGE))
				.setContentText(message == null ? text : text + ": " + message)
				.setContentIntent(content)
				.setWhen(System.currentTimeMillis());
		if (message != null)
			b.setTicker(message);
		mNotificationManager.notify(NOTIFICATION_ID, b.build());
	}

	private static void send(Socket s, int cmd, String body) throws IOException {
		byte[] b = (body == null ? "" : body).getBytes("UTF-8");
		byte[] packet = ByteBuffer.allocate(8 + b.length).putInt(cmd).putInt(b.length).put(b).array();
		synchronized (s) {
			OutputStream out = s.getOutputStream();
			out.write(packet);
			out.flush();
		}
	}

	private void close(Socket s) {
		if (s == null)
			return;
		synchronized (mLock) {
			if (mSocket == s)
				mSocket = null;
		}
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
