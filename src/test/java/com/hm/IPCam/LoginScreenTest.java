/*
 * Tests the login screen, mostly with no VMS running: the state after start, form checks that stop
 * a login with a toast, and the network prompt at start.
 */
package com.hm.IPCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.hm.IPCam.Data.DataManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

public class LoginScreenTest extends AppTest {
	@Test
	public void appStartsOnTheLoginScreen() {
		phone = Phone.boot();
		CActivityMain login = phone.top(CActivityMain.class);
		assertTrue(phone.app instanceof MyApp);
		// The token fetched in MyApp.onCreate is 32 characters long, and appData holds the same
		// string.
		assertEquals(32, DataManager.getInstance().mToken.length());
		assertEquals(DataManager.getInstance().mToken, MyApp.appData.config.token);
		assertEquals("VMS address[:port]", ((EditText) login.findViewById(R.id.et_vms)).getHint().toString());
		assertEquals("CActivityMain", MyApp.curActivity);
	}

	@Test
	public void loginFormAsksForWhatIsMissing() {
		phone = Phone.boot();
		// Each bad input below must give a toast and no login: an empty address, an empty password
		// or user, a non-numeric port, and a lone colon.
		submitLogin("", "admin", "admin123", false);
		assertEquals(phone.app.getString(R.string.STR_LOGIN_VMS), ShadowToast.getTextOfLatestToast());
		// An address without a port passes the address check, so this toast asks for the user and
		// password instead.
		submitLogin("127.0.0.1", "admin", "", false);
		assertEquals(phone.app.getString(R.string.STR_LOGIN_INPUT), ShadowToast.getTextOfLatestToast());
		submitLogin("127.0.0.1", "", "admin123", false);
		assertEquals(phone.app.getString(R.string.STR_LOGIN_INPUT), ShadowToast.getTextOfLatestToast());
		submitLogin("127.0.0.1:web", "admin", "admin123", false);
		assertEquals(phone.app.getString(R.string.STR_LOGIN_VMS), ShadowToast.getTextOfLatestToast());
		submitLogin(":", "admin", "admin123", false);
		assertEquals(phone.app.getString(R.string.STR_LOGIN_VMS), ShadowToast.getTextOfLatestToast());
		assertTrue(phone.top() instanceof CActivityMain);
	}

	@Test
	public void withoutNetworkTheStartOffersTheSettings() {
		phone = Phone.boot();
		ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks the mobile network disconnected, then restarts so the start checks the network
		// again.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		phone.restart();
		// The prompt is an AlertDialog whose message is R.string.net_tip.
		assertEquals(phone.app.getString(R.string.net_tip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
