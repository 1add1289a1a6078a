/*
 * Covers the update offer shown after login, downloading the offered package into
 * ipcLog/ipcam_down.apk, and the install being refused when the package is not signed as this app.
 * It also covers the download failing without an SD card and the exit confirmation. The logs test
 * checks the date-named log dump, WriteLog's append and truncate modes, and the crash log written
 * after a native crash. Where the order of queued work matters, the main looper is stepped by hand
 * instead of with phone.settle.
 */
package com.hm.IPCam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import phone.Phone;

public class UpdateTest extends AppTest {
	private File sd() {
		return Environment.getExternalStorageDirectory();
	}

	/** The update dialogs shown so far (title R.string.update_title). */
	private long updateDialogs() {
		// Dialogs are counted by title, so a second offer would raise the count to 2.
		String title = phone.app.getString(R.string.update_title);
		return ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
	}

	/** Logs in to a VMS that offers 9.9.0 and gives the update dialog. */
	private AlertDialog updateOffered() throws Exception {
		startVms();
		phone = Phone.boot();
		logIn();
		phone.waitFor("the update dialog", () -> updateDialogs() == 1);
		// The latest dialog is the offer just counted. Its buttons are Download and Next time.
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		assertEquals("Faster video start. Fewer dropped frames.", shadowOf(offer).getMessage().toString());
		assertEquals(phone.app.getString(R.string.download), offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(phone.app.getString(R.string.next_time), offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		return offer;
	}

	@Test
	public void downloadedUpdateNotSignedAsThisAppIsRefused() throws Exception {
		AlertDialog offer = updateOffered();
		File apk = new File(sd(), "ipcLog/ipcam_down.apk");
		// The VMS serves this file, so the downloaded bytes must match it exactly.
		byte[] served = Files.readAllBytes(new File("stubs/vms/update.apk").toPath());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The tap's listener runs from the main looper: run tasks one by one up to it, so the
		// download's messages (queued after it) stay queued until the file is checked.
		for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("正在下载", shadowOf(progress).getTitle().toString());
		// The download writes from another thread, so wall time is polled for up to 10 s until the
		// file has the served length.
		long end = System.currentTimeMillis() + 10000;
		while (!(apk.exists() && apk.length() == served.length) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
		// Only the main looper runs now (no phone.settle), so a started install stays queued to be seen.
		String refused = "安装失败，安装包校验失败！";
		end = System.currentTimeMillis() + 10000;
		// Only the main looper is idled every 20 ms until the refusal toast appears.
		while (!refused.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		// After the refusal, progress reached 100, both dialogs are closed, the file is deleted,
		// no installer was started and the list stays on top.
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		assertFalse(offer.isShowing());
		assertFalse(apk.exists());
		assertNull(shadowOf(phone.app).peekNextStartedActivity());
		assertTrue(phone.top() instanceof CListActivity);
	}

	@Test
	public void nextTimeClosesAndTheSameVersionShowsNothing() throws Exception {
		AlertDialog offer = updateOffered();
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.settle();
		assertFalse(offer.isShowing());
		assertFalse(new File(sd(), "ipcLog/ipcam_down.apk").exists());
		back(); // top of the list: back to the login screen
		phone.top(CActivityMain.class);
		// Offered 1.0.0, the second login shows no dialog, so the count stays at the first offer's
		// 1.
		vms.setUpdateVersion("1.0.0");
		logIn();
		phone.settle();
		assertEquals(1, updateDialogs());
	}

	@Test
	public void withoutSdCardTheDownloadFails() throws Exception {
		AlertDialog offer = updateOffered();
		// External storage is removed before Download is tapped. The progress dialog closes with
		// the failure toast and no file is left.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		phone.waitFor("the SD card toast", () -> "下载失败，请检查sd卡！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());
		assertFalse(new File(sd(), "ipcLog/ipcam_down.apk").exists());
	}

	@Test
	public void exitButtonAndBackAskFirst() {
		phone = Phone.boot();
		CActivityMain login = phone.top(CActivityMain.class);
		// The exit button and Back both ask the same question. Answering No each time keeps the
		// login screen up and unfinished.
		login.findViewById(R.id.Button_exit).performClick();
		answerNo();
		back();
		answerNo();
		assertTrue(phone.top() == login && !login.isFinishing());
	}

	private void answerNo() {
		phone.settle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals(phone.app.getString(R.string.STR_TIPS), shadowOf(ask).getTitle().toString());
		assertEquals(phone.app.getString(R.string.STR_EXIT_ALERT), shadowOf(ask).getMessage().toString());
		assertEquals(phone.app.getString(R.string.STR_YES), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(phone.app.getString(R.string.STR_NO), ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // never Yes: it ends the JVM
		phone.settle();
		assertFalse(ask.isShowing());
	}

	@Test
	public void logs() throws Exception {
		phone = Phone.boot();
		// HMTool, started by MyApp, copies the app's own logcat lines into its file named by the
		// phone's date (app code's System.currentTimeMillis() reads Robolectric's clock)
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(ShadowSystem.currentTimeMillis()));
		File dump = new File(sd(), "IPCam_log/" + today + ".txt");
		// Logcat's brief format pads the pid to 5 columns, e.g. "D/CActivityMain(  123): ".
		String pid = String.format("(%5d): ", android.os.Process.myPid());
		phone.waitFor("the log dump", () -> read(dump).contains("D/CActivityMain" + pid + "CActivityMain onCreate"));
		// WriteLog appends or truncates as asked; with no folder to open in, it writes nothing
		File dir = phone.app.getFilesDir();
		WriteLog log = new WriteLog();
		// The folder "none" does not exist, so "lost" is written nowhere. false then truncates and
		// true appends, giving "one two".
		log.open(dir.getPath() + "/none", "w.txt", true);
		log.write("lost");
		log.close();
		log.open(dir.getPath(), "w.txt", false);
		log.write("one ");
		log.close();
		log.open(dir.getPath(), "w.txt", true);
		log.write("two");
		log.close();
		assertEquals("one two", read(new File(dir, "w.txt")));
		log.open(dir.getPath(), "w.txt", false);
		log.write("three");
		log.close();
		assertEquals("three", read(new File(dir, "w.txt")));
		// a native crash: the crash log is named under ipcLog, which is made when missing
		File ipcLog = new File(sd(), "ipcLog");
		// ipcLog is removed to check that the crash handler creates it again.
		for (File f : ipcLog.listFiles())
			f.delete();
		assertTrue(ipcLog.delete());
		android.util.Log.e("DEBUG", "signal 11 (SIGSEGV)"); // what the crash left in the log
		CMessageManager.onNativeCrashed();
		assertTrue(ipcLog.isDirectory());
		// The handler logs, under tag "tag", the logcat command it runs: the file is
		// ipc.crashlog-YYYYMMDD-HHMMSS.txt, keeping only DEBUG and AndroidRuntime.
		String pattern = "logcat -d -f " + ipcLog + "/ipc\\.crashlog-\\d{8}-\\d{6}\\.txt -s DEBUG AndroidRuntime";
		assertTrue(ShadowLog.getLogsForTag("tag").stream().anyMatch(l -> l.msg.matches(pattern)));
		phone.waitFor("the crash log", () -> ipcLog.list().length == 1 && read(ipcLog.listFiles()[0]).contains("E/DEBUG" + pid + "signal 11"));
		for (String line : read(ipcLog.listFiles()[0]).split("\n"))
			assertTrue(line, line.matches("[VDIWEA]/(DEBUG|AndroidRuntime)\\( *\\d+\\): .*"));
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()));
		} catch (java.io.IOException e) {
			// A missing or unreadable file reads as "", so the waitFor polls keep going.
			return "";
		}
	}
}
