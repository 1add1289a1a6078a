/*
 * The start (README): switches the phone stand-in on, starts the app from its launcher icon and
 * writes target/screens/start.png once the login screen is up, with the VMS logo when one is saved.
 */
package phone;

import android.view.View;

import com.hm.IPCam.CActivityMain;
import com.hm.IPCam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start {
	@Test
	public void start() throws Exception {
		Phone phone = Phone.boot();
		CActivityMain login = phone.top(CActivityMain.class);
		phone.waitFor("the logo", () -> login.findViewById(R.id.login_logo).getVisibility() == View.VISIBLE);
		phone.screenshot("start");
		System.out.println("Screen: target/screens/start.png");
	}
}
