/*
 * Stand-in for the device SDK, the native library "ipcamera" (System.loadLibrary("ipcamera") and
 * every native method of com.hm.IPCam). Not the real SDK: Robolectric shadows (listed in
 * robolectric.properties) answer the natives that Java calls. It reaches the VMS stand-in
 * (stubs/vms) over HTTP at the address typed on the login screen, keeps the session (user, current
 * group, list items, connected device and channel, frame thread) and calls back through
 * CMessageManager the way the SDK does. Cameras are simulated: frames and audio are computed.
 */
package sdk;

import com.hm.IPCam.CActiveMessage;
import com.hm.IPCam.CActivityMain;
import com.hm.IPCam.CAudioPlay;
import com.hm.IPCam.CAudioRecord;
import com.hm.IPCam.CChnActivity;
import com.hm.IPCam.CListActivity;
import com.hm.IPCam.CMessageManager;
import com.hm.IPCam.CPlayActivity;
import com.hm.IPCam.CUpdateInfo;
import com.hm.IPCam.Data.DataManager;
import com.hm.IPCam.Data.TreeBean;
import com.hm.IPCam.Manager.JniManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Sdk {
	private static final int FRAME_WIDTH = 352, FRAME_HEIGHT = 288;
	private static final int[] CHANNEL_COLOURS = { 0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA, 0x00ACC1, 0xFB8C00, 0x6D4C41 };

	static final class Group { int id, parent; String name; }
	static final class Device { int id, group, channels; String sn, name, version; boolean online, audio, talk, dvs; }
	enum Level { LOGIN, LIST, CHANNEL, PLAY }

	private static String host, version = "";
	private static int port;
	private static List<Group> groups = new ArrayList<>();
	private static List<Device> devices = new ArrayList<>();
	private static final List<Object> shown = new ArrayList<>();
	private static String[] offeredUpdate, pendingUpdate;
	private static Level level = Level.LOGIN;
	private static int group, channel;
	private static Device device;
	private static boolean fromChannels;
	private static volatile boolean busy, playing, listening, talking;
	private static volatile int frameCount;
	private static volatile long talkedSamples;
	private static Thread frames;
	private static double tonePhase;

	private Sdk() {}

	private static CMessageManager mm() { return CMessageManager.GetInstance(); }

	/** A new process: forgets the session. */
	public static synchronized void reset() {
		stopPlay();
		host = null; version = ""; port = 0; busy = false;
		groups = new ArrayList<>(); devices = new ArrayList<>(); shown.clear();
		offeredUpdate = pendingUpdate = null;
		level = Level.LOGIN; group = 0; device = null;
		talkedSamples = 0;
	}

	public static int frameCount() { return frameCount; }
	public static boolean playing() { return playing; }
	public static long talkedSamples() { return talkedSamples; }

	// ---- login ----

	static void login(String user, String pass, String vms, int vmsPort) {
		busy = true;
		mm().setProcessMessage(101, true);
		String site;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + vms + ":" + vmsPort + "/sdk/site?user="
					+ URLEncoder.encode(user, "UTF-8") + "&pass=" + URLEncoder.encode(pass, "UTF-8")).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			if (c.getResponseCode() == 403) {
				mm().setProcessText(102, 0);
				mm().setProcessText(163, 0);
				return;
			}
			try (InputStream in = c.getInputStream()) {
				site = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException | RuntimeException e) {
			mm().setProcessText(103, 0);
			return;
		}
		int[] steps = { 102, 104, 105, 107, 108, 110, 111 };
		for (int step : steps)
			mm().setProcessText(step, 0);
		synchronized (Sdk.class) {
			if (!busy)
				return; // cancelled meanwhile
			busy = false;
			readSite(site);
			host = vms;
			port = vmsPort;
			level = Level.LIST;
			group = 0;
			pendingUpdate = offeredUpdate != null && newer(offeredUpdate[1], version) ? offeredUpdate : null;
		}
		int[] pids = new int[devices.size()];
		for (int i = 0; i < pids.length; i++)
			pids[i] = devices.get(i).group;
		mm().setNum(groups.size(), devices.size(), pids);
		mm().setProcessEnd();
		mm().setViewToList();
	}

	private static void readSite(String site) {
		groups = new ArrayList<>();
		devices = new ArrayList<>();
		offeredUpdate = null;
		for (String line : site.split("\n")) {
			String[] f = line.trim().split("\\|", -1);
			if (f[0].equals("group")) {
				Group g = new Group();
				g.id = Integer.parseInt(f[1]);
				g.parent = Integer.parseInt(f[2]);
				g.name = f[3];
				groups.add(g);
			} else if (f[0].equals("device")) {
				Device d = new Device();
				d.id = Integer.parseInt(f[1]);
				d.group = Integer.parseInt(f[2]);
				d.sn = f[3];
				d.name = f[4];
				d.channels = Integer.parseInt(f[5]);
				d.online = f[6].equals("1");
				d.version = f[7].equals("-") ? null : f[7];
				d.audio = f[8].equals("1");
				d.talk = f[9].equals("1");
				d.dvs = f[10].equals("1");
				devices.add(d);
			} else if (f[0].equals("update")) {
				offeredUpdate = f;
			}
		}
	}

	static boolean newer(String offered, String current) {
		String[] a = offered.split("\\."), b = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}

	private static Object updateInfo(String[] u) throws ReflectiveOperationException {
		Constructor<CUpdateInfo> make = CUpdateInfo.class.getDeclaredConstructor();
		make.setAccessible(true);
		CUpdateInfo info = make.newInstance();
		String file = u[2].substring(u[2].lastIndexOf('/') + 1);
		String[][] fields = { { "m_Ver", u[1] }, { "m_FileAddr", u[2] }, { "m_ReleaseNotes", u[3] },
				{ "m_FileName", file }, { "m_Name", "IPCam" } };
		for (String[] f : fields) {
			Field field = CUpdateInfo.class.getDeclaredField(f[0]);
			field.setAccessible(true);
			field.set(info, f[1]);
		}
		return info;
	}

	// ---- screens ----

	static synchronized void dlgInitOK(CActiveMessage screen) {
		if (screen instanceof CPlayActivity) {
			startPlay();
		} else if (screen instanceof CChnActivity) {
			mm().clearList();
			shown.clear();
			for (int ch = 1; ch <= device.channels; ch++) {
				shown.add(ch);
				mm().addListItem(2, device.name + " CH" + ch, device.version, ch, device.online ? 0 : 1200);
			}
			mm().showList();
		} else if (screen instanceof CListActivity) {
			showList();
			if (pendingUpdate != null) {
				try {
					mm().setUpdateMessage((CUpdateInfo) updateInfo(pendingUpdate));
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				pendingUpdate = null;
			}
		}
	}

	private static void showList() {
		mm().clearList();
		shown.clear();
		for (Group g : groups)
			if (g.parent == group) {
				shown.add(g);
				mm().addListItem(0, g.name, null, 0, 0);
			}
		for (Device d : devices)
			if (d.group == group) {
				shown.add(d);
				mm().addListItem(d.dvs ? 1 : 2, d.name, d.version, d.channels, d.online ? 0 : 1200);
			}
		mm().showList();
	}

	static void gotoGroup(int position, int ch) {
		Object item;
		synchronized (Sdk.class) {
			item = shown.get(position);
			if (level == Level.CHANNEL) {
				connect(device, ch, true);
				return;
			}
			if (item instanceof Group) {
				group = ((Group) item).id;
				showList();
				return;
			}
		}
		Device d = (Device) item;
		if (d.channels > 1) {
			synchronized (Sdk.class) {
				device = d;
				level = Level.CHANNEL;
			}
			mm().setViewToChannal();
		} else {
			connect(d, 1, false);
		}
	}

	static void connectById(int id, int ch) {
		for (Device d : devices)
			if (d.id == id) {
				CPlayActivity.deviceName = d.name;
				stopPlay();
				connect(d, ch, false);
			}
	}

	private static void connect(Device d, int ch, boolean viaChannels) {
		busy = true;
		mm().setProcessMessage(119, true);
		if (!d.online) {
			mm().setProcessText(121, 0);
			return;
		}
		int[] steps = { 120, 128, 129 };
		for (int step : steps)
			mm().setProcessText(step, 0);
		synchronized (Sdk.class) {
			busy = false;
			device = d;
			channel = ch;
			fromChannels = viaChannels;
			level = Level.PLAY;
		}
		mm().setProcessEnd();
		mm().setViewToPlay();
	}

	static void onCancel() {
		Level now;
		synchronized (Sdk.class) {
			if (busy) {
				busy = false;
				return;
			}
			now = level;
		}
		switch (now) {
		case PLAY:
			stopPlay();
			level = fromChannels ? Level.CHANNEL : Level.LIST;
			if (fromChannels)
				mm().setViewToChannal();
			else
				mm().setViewToList();
			break;
		case CHANNEL:
			level = Level.LIST;
			mm().setViewToList();
			break;
		case LIST:
			if (group != 0) {
				for (Group g : groups)
					if (g.id == group) {
						group = g.parent;
						break;
					}
				synchronized (Sdk.class) {
					showList();
				}
			} else {
				level = Level.LOGIN;
				mm().setViewToLogin();
			}
			break;
		default:
			break;
		}
	}

	// ---- video and audio of the connected camera ----

	private static void startPlay() {
		stopPlay();
		frameCount = 0;
		playing = true;
		mm().DistributeMessage(22, channel);
		frames = new Thread("sdk-frames") {
			public void run() {
				while (playing) {
					frameCount++;
					mm().showBitmap();
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		frames.setDaemon(true);
		frames.start();
	}

	private static void stopPlay() {
		playing = false;
		listening = false;
		talking = false;
		Thread t = frames;
		frames = null;
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The camera's picture: the channel's colour with a white bar that moves with the frame count. */
	static char[] frame() {
		int rgb = CHANNEL_COLOURS[(channel - 1 + (device == null ? 0 : device.id)) % CHANNEL_COLOURS.length];
		char colour = rgb565(rgb), white = rgb565(0xFFFFFF);
		char[] px = new char[FRAME_WIDTH * FRAME_HEIGHT];
		int barX = (frameCount * 16) % FRAME_WIDTH;
		for (int y = 0; y < FRAME_HEIGHT; y++)
			for (int x = 0; x < FRAME_WIDTH; x++)
				px[y * FRAME_WIDTH + x] = x >= barX && x < barX + 24 ? white : colour;
		return px;
	}

	private static char rgb565(int rgb) {
		return (char) (((rgb >> 19) & 0x1F) << 11 | ((rgb >> 10) & 0x3F) << 5 | ((rgb >> 3) & 0x1F));
	}

	private static void pace() {
		try {
			Thread.sleep(20); // 160 samples at 8 kHz
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- push token service ----

	static int saveDeviceToken(String request) {
		if (host == null)
			return -1;
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), 5000);
			s.setSoTimeout(10000);
			s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().flush();
			String status = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
			return status != null && status.split(" ")[1].equals("200") ? 0 : 1;
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	// ---- the shadows: one per class with natives that Java calls ----

	@Implements(CActiveMessage.class)
	public static class ShadowCActiveMessage extends ShadowActivity {
		@RealObject private CActiveMessage screen;

		@Implementation protected void OnJNIDlgInitOK() { dlgInitOK(screen); }
		@Implementation protected void OnCancel() { onCancel(); }
		@Implementation protected void GotoGroup(int position, int ch) { gotoGroup(position, ch); }
		@Implementation protected void ConnectDeviceByID(int id, int ch) { connectById(id, ch); }
	}

	@Implements(CActivityMain.class)
	public static class ShadowCActivityMain extends ShadowCActiveMessage {
		@Implementation protected void SetVersion(String ver) { version = ver; }
		@Implementation protected void login(String user, String pass, String vms, int vmsPort) { Sdk.login(user, pass, vms, vmsPort); }
	}

	@Implements(CListActivity.class)
	public static class ShadowCListActivity extends ShadowCActiveMessage {
		@Implementation
		protected void GetGroupAndDevice(TreeBean[] groupBeans, TreeBean[] deviceBeans) {
			for (int i = 0; groupBeans != null && i < groupBeans.length && i < groups.size(); i++) {
				Group g = groups.get(i);
				groupBeans[i].mId = g.id;
				groupBeans[i].mParentId = g.parent;
				groupBeans[i].mName = g.name;
				groupBeans[i].isGroup = true;
				groupBeans[i].hasParent = g.parent != 0;
			}
			for (int i = 0; deviceBeans != null && i < deviceBeans.length && i < devices.size(); i++) {
				Device d = devices.get(i);
				deviceBeans[i].mId = d.id;
				deviceBeans[i].mParentId = d.group;
				deviceBeans[i].mSn = d.sn;
				deviceBeans[i].mName = d.name;
				deviceBeans[i].hasParent = d.group != 0;
			}
		}
	}

	@Implements(CPlayActivity.class)
	public static class ShadowCPlayActivity extends ShadowCActiveMessage {
		@Implementation
		protected void OpenAudio() {
			if (device.audio) {
				listening = true;
				mm().DistributeMessage(17, channel);
			}
		}

		@Implementation protected void CloseAudio() { listening = false; }

		@Implementation
		protected void OpenTalk() {
			talking = device.talk;
			mm().DistributeMessage(device.talk ? 16 : 26, channel);
		}

		@Implementation protected void CloseTalk() { talking = false; }

		@Implementation
		protected void SetArmor(int state) {
			if (state == 6 || state == 7)
				mm().ShowToastDialog(state);
		}

		@Implementation
		protected void SwitchVideoStream(int action) {
			if (action == 16 || action == 17)
				mm().DistributeMessage(action == 16 ? 18 : 19, channel);
		}
	}

	@Implements(CMessageManager.class)
	public static class ShadowCMessageManager {
		@Implementation protected char[] GetBmp() { return frame(); }
	}

	@Implements(CAudioPlay.class)
	public static class ShadowCAudioPlay {
		@Implementation
		protected boolean GetAudioData(short[] out, int size) {
			pace();
			if (!listening)
				return false;
			for (int i = 0; i < size; i++) {
				out[i] = (short) (6000 * Math.sin(tonePhase));
				tonePhase += 2 * Math.PI * 440 / 8000;
			}
			return true;
		}
	}

	@Implements(CAudioRecord.class)
	public static class ShadowCAudioRecord {
		@Implementation
		protected void AudioEncodeAndSend(short[] in, int size) {
			if (talking)
				talkedSamples += size;
			pace();
		}
	}

	@Implements(JniManager.class)
	public static class ShadowJniManager {
		@Implementation protected int GetDevicesCount() { return devices.size(); }

		@Implementation
		@SuppressWarnings("unchecked")
		protected void GetDevicesList(Object list) {
			for (Device d : devices) {
				DataManager.DeviceBean bean = DataManager.getInstance().new DeviceBean();
				bean.name = d.name;
				bean.sn = d.sn;
				((List<DataManager.DeviceBean>) list).add(bean);
			}
		}

		@Implementation protected int SaveDeviceToken(String request) { return saveDeviceToken(request); }
	}
}
