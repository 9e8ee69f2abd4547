package com.lanmenex.yelo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.lanmenex.yelo.connectivity.SMSReceiver;

/** The permission constant is the one the SMS receiver is declared with. */
public class ManifestTest extends AppTest {

	@Test
	public void smsReceiverRequiresTheBroadcastSmsPermissionOfTheConstant() throws PackageManager.NameNotFoundException {
		ActivityInfo receiver = app.getPackageManager().getReceiverInfo(new ComponentName(app, SMSReceiver.class), 0);
		assertEquals(Manifest.permission.BROADCAST_SMS, receiver.permission);
	}
}
