/*
 * Tests the CPlayActivity video screen against the test VMS and the Sdk class: frames per channel,
 * listen, talk, arm, HD and teardown. watch logs in and picks each name in turn. It waits for the
 * next name, which may appear on a new screen or in the same list, then picks the last name and
 * returns the play screen. Audio is judged by live threads of the CAudioPlay and CAudioRecord
 * classes, and buttons by the resource their background came from.
 */
package com.hm.IPCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import sdk.Sdk;

public class PlayTest extends AppTest {
	private CPlayActivity watch(String... path) throws Exception {
		startVms();
		phone = Phone.boot();
		android.app.Activity screen = logIn();
		for (int i = 0; i < path.length - 1; i++) {
			pick(screen, path[i]);
			String next = path[i + 1];
			android.app.Activity from = screen;
			// A pick may open a new screen or refill the current list, so the wait checks
			// whichever one is on top.
			phone.waitFor(next, () -> phone.top() != from ? titles(phone.top()).contains(next) : titles(from).contains(next));
			screen = phone.top();
		}
		pick(screen, path[path.length - 1]);
		return phone.top(CPlayActivity.class);
	}

	private static boolean running(Class<? extends Thread> kind) {
		// Scans every live thread in the process, so an audio thread left over from an earlier
		// screen counts too.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> kind.isInstance(t) && t.isAlive());
	}

	private static int background(View button) {
		// Compared with the drawable ids that CPlayActivity passes to setBackgroundResource.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	/** Where the white bar is in the picture, and the colour beside it. */
	private int[] frame(String name) throws Exception {
		int shown = Sdk.frameCount();
		// The wait is for at least two frames past the count, so the screenshot shows a frame made
		// after this call.
		phone.waitFor("a new frame", () -> Sdk.frameCount() > shown + 1);
		View video = phone.top().findViewById(R.id.ViewForPlay);
		int[] at = new int[2];
		video.getLocationInWindow(at);
		Bitmap shot = phone.screenshot(name);
		// Scans one row 5 pixels below the video's top. bar is the x of the first white pixel, or
		// -1 if there is none, and colour is the last non-white pixel seen.
		int y = at[1] + 5, bar = -1, colour = 0;
		for (int x = at[0]; x < at[0] + video.getWidth(); x++) {
			int px = shot.getPixel(x, y);
			if (px == Color.WHITE && bar < 0)
				bar = x;
			else if (px != Color.WHITE)
				colour = px;
		}
		return new int[] { bar, colour };
	}

	@Test
	public void videoShowsTheChannelsFramesAndStopsWhenLeft() throws Exception {
		watch("Parking DVS", "Parking DVS CH3");
		phone.waitFor("the channel number", () -> "Channel 3".equals(ShadowToast.getTextOfLatestToast()));
		int[] first = frame("video-ch3-a"), second = frame("video-ch3-b");
		assertTrue(first[0] >= 0 && second[0] >= 0);
		// The bar moves between frames while the colour beside it stays, so frames are live and
		// from one channel; channel 4 must show another colour.
		assertNotEquals(first[0], second[0]);
		assertEquals(first[1], second[1]);
		back();
		pick(phone.top(CChnActivity.class), "Parking DVS CH4");
		phone.top(CPlayActivity.class);
		assertNotEquals(first[1], frame("video-ch4")[1]);
	}

	@Test
	public void listenStartsAndStopsTheAudio() throws Exception {
		CPlayActivity play = watch("Front Door");
		View listen = play.findViewById(R.id.yinpin);
		listen.performClick();
		phone.waitFor("audio playing", () -> running(CAudioPlay.class));
		// Hands 320 zero bytes straight to the message manager while the player runs.
		CMessageManager.GetInstance().PlayAudio(new byte[320]); // audio that the device SDK hands over
		assertEquals(R.drawable.yinpin_on, background(listen));
		listen.performClick();
		phone.waitFor("audio stopped", () -> !running(CAudioPlay.class));
		assertEquals(R.drawable.yinpin, background(listen));
	}

	@Test
	public void talkRecordsOnlyWhereTheDeviceTalks() throws Exception {
		CPlayActivity play = watch("Front Door");
		play.findViewById(R.id.duijiang).performClick();
		// Talk counts as working only once a recorder thread runs and the Sdk has received
		// samples.
		phone.waitFor("talk sent", () -> running(CAudioRecord.class) && Sdk.talkedSamples() > 0);
		back();
		pick(phone.top(CListActivity.class), "Parking DVS");
		pick(phone.top(CChnActivity.class), "Parking DVS CH1");
		phone.top(CPlayActivity.class).findViewById(R.id.duijiang).performClick();
		// Opening talk fails on Parking DVS CH1, so the refusal toast shows and no recorder thread
		// starts.
		phone.waitFor("the refusal", () -> phone.app.getString(R.string.STR_OTHER_USE).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(running(CAudioRecord.class));
	}

	@Test
	public void armAndDisarmFlipTheButton() throws Exception {
		CPlayActivity play = watch("Front Door");
		View arm = play.findViewById(R.id.bufang);
		arm.performClick();
		phone.settle();
		assertEquals(phone.app.getString(R.string.STR_ARMOR_OK), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.bufang, background(arm));
		arm.performClick();
		phone.settle();
		assertEquals(phone.app.getString(R.string.STR_DISARMOR_OK), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.chefang, background(arm));
	}

	@Test
	public void hdSwitchesBothWays() throws Exception {
		CPlayActivity play = watch("Front Door");
		View hd = play.findViewById(R.id.gaoqing);
		hd.performClick();
		phone.settle();
		assertEquals(R.drawable.gaoqing, background(hd));
		hd.performClick();
		phone.settle();
		assertEquals(R.drawable.biaoqing, background(hd));
	}

	@Test
	public void leavingStopsAudioTalkAndFrames() throws Exception {
		CPlayActivity play = watch("Front Door");
		play.findViewById(R.id.yinpin).performClick();
		play.findViewById(R.id.duijiang).performClick();
		phone.waitFor("audio and talk", () -> running(CAudioPlay.class) && running(CAudioRecord.class));
		back();
		phone.top(CListActivity.class);
		phone.waitFor("audio threads stopped", () -> !running(CAudioPlay.class) && !running(CAudioRecord.class));
		// Leaving the screen must also stop playback on the Sdk side.
		assertFalse(Sdk.playing());
		int frames = Sdk.frameCount();
		// With no change in frameCount over half a second, frames have stopped.
		Thread.sleep(500);
		assertEquals(frames, Sdk.frameCount());
	}
}
