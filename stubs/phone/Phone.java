/*
 * Stand-in for the phone: the host's part only, on Robolectric. It mounts external storage,
 * creates the Application and the manifest's launcher activity, then does what Android would do:
 * creates the activity another one started (destroys one that finished, hands results back),
 * creates a started service and gives it the start command (destroys a stopped one), fires
 * AlarmManager alarms as time passes, and writes a PNG of the screen to target/screens/. The app's
 * log goes to target/logcat.txt, where the logcat stand-in beside this file reads it, and the app's
 * process id is the JVM's.
 * No clicks or typing: those are the user's. Start: README (class Start beside this one).
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.hm.IPCam.CActivityMain;
import com.hm.IPCam.CMessageManager;
import com.hm.IPCam.CPlayActivity;
import com.hm.IPCam.Data.AppData;
import com.hm.IPCam.Data.DataManager;
import com.hm.IPCam.Database.DBHelper;
import com.hm.IPCam.HMTool;
import com.hm.IPCam.Manager.Manager;
import com.hm.IPCam.MyApp;
import com.hm.IPCam.Receivers.PSBroadcastReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import sdk.Sdk;

public final class Phone {
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final Map<Activity, Object[]> startedForResult = new HashMap<>(); // activity -> {caller, intent}
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	public final Application app;
	private static final String LOG = "target/logcat.txt";
	private static PrintStream log; // this sandbox's; the first in the JVM starts the file anew

	static {
		// As on Android, URLConnection.getContent() gives the body's stream whatever its type.
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier sandbox of this JVM
		}
	}

	private Phone() {
		try {
			if (log == null) {
				log = new PrintStream(new FileOutputStream(LOG, System.getProperty(LOG) != null), true);
				System.setProperty(LOG, "open");
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ShadowLog.stream = log;
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAlarmManager.setAutoSchedule(true); // alarms fire as the main looper's clock passes them
		freshProcess();
		app = RuntimeEnvironment.getApplication();
	}

	/** Switches the phone on and taps the app's launcher icon. */
	public static Phone boot() {
		Phone phone = new Phone();
		phone.launch();
		return phone;
	}

	/** The app's process is killed and the app is started again from its launcher icon. */
	public void restart() {
		kill();
		launch();
	}

	/** The app's process is killed; the next broadcast or tap starts a new one. */
	public void kill() {
		for (ActivityController<? extends Activity> c : screens)
			c.destroy();
		screens.clear();
		for (ServiceController<? extends Service> s : services.values())
			s.destroy();
		services.clear();
		freshProcess();
		app.onCreate();
	}

	private void launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setComponent(new ComponentName(app, info.activityInfo.name));
		open(launcher);
		settle();
	}

	/** Statics start anew as in a new process. */
	private static void freshProcess() {
		Sdk.reset();
		set(MyApp.class, "curActivity", "");
		set(MyApp.class, "isAutoLogin", false);
		set(MyApp.class, "isNeedUpdatePushSet", false);
		set(MyApp.class, "appData", new AppData());
		set(MyApp.class, "mPushBundle", null);
		set(MyApp.class, "m_devices_pid", null);
		MyApp.clear();
		set(CActivityMain.class, "bInit", 0);
		set(CPlayActivity.class, "deviceName", "");
		set(CPlayActivity.class, "hander", null);
		set(DataManager.class, "self", null);
		set(Manager.class, "mSettingManager", null);
		set(DBHelper.class, "self", null);
		set(CMessageManager.class, "m_instance", null);
		set(HMTool.class, "mInstance", null);
		set(PSBroadcastReceiver.class, "mVMS", "");
	}

	private static void set(Class<?> c, String name, Object value) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void open(Intent intent) {
		Class<? extends Activity> cls = classOf(intent).asSubclass(Activity.class);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = screens.size() - 1; i >= 0; i--) {
				if (screens.get(i).get().getClass() == cls && !screens.get(i).get().isFinishing()) {
					for (int j = screens.size() - 1; j > i; j--)
						screens.get(j).get().finish();
					settle();
					screens.get(i).newIntent(intent);
					return;
				}
			}
		}
		Activity caller = screens.isEmpty() ? null : top();
		ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
		if (forResult != null && forResult.intent.filterEquals(intent))
			shadowOf(caller).getNextStartedActivityForResult();
		else
			forResult = null;
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c);
		if (forResult != null)
			startedForResult.put(c.get(), new Object[] { caller, forResult.intent });
	}

	private Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Does what Android does for what the app has asked, until nothing is left to do. */
	public void settle() {
		for (boolean busy = true; busy;) {
			busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				open(next);
				busy = true;
			}
			for (int i = screens.size() - 1; i >= 0; i--) {
				Activity a = screens.get(i).get();
				if (a.isFinishing()) {
					screens.remove(i).pause().stop().destroy();
					Object[] result = startedForResult.remove(a);
					if (result != null && !((Activity) result[0]).isFinishing())
						shadowOf((Activity) result[0]).receiveResult((Intent) result[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
					busy = true;
				}
			}
			Intent start = shadowOf(app).getNextStartedService();
			if (start != null) {
				Class<?> cls = classOf(start);
				ServiceController<? extends Service> s = services.get(cls);
				if (s == null) {
					s = Robolectric.buildService(cls.asSubclass(Service.class), start).create();
					services.put(cls, s);
				}
				s.withIntent(start).startCommand(0, 1);
				busy = true;
			}
			Intent stop = shadowOf(app).getNextStoppedService();
			if (stop != null) {
				ServiceController<? extends Service> s = services.remove(classOf(stop));
				if (s != null)
					s.destroy();
				busy = true;
			}
		}
	}

	/** Time passes on the phone: due alarms fire. */
	public void advance(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
		settle();
	}

	/** Lets the app run until the condition holds (10 s at most). */
	public void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			settle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public Activity top() {
		return screens.get(screens.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		waitFor(cls.getSimpleName() + " on top", () -> !screens.isEmpty() && cls.isInstance(top()));
		return (T) top();
	}

	public Service service(Class<? extends Service> cls) {
		ServiceController<? extends Service> s = services.get(cls);
		return s == null ? null : s.get();
	}

	/** Writes the screen (and a dialog showing over it) to target/screens/NAME.png. */
	public Bitmap screenshot(String name) throws IOException {
		settle();
		View root = top().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == top()) {
			View d = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((shot.getWidth() - d.getWidth()) / 2f, (shot.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return shot;
	}
}
