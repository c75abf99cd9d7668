package com.ixrovia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import backend.Backend;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app under Robolectric against the backend stand-in, on a phone with fixed ids. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String IMEI = "356938035643809";
	static final String DEVICE = "f1e2d3c4b5a69788";
	static Backend backend;
	Application app;

	@Before
	public void phoneAndBackend() throws Exception {
		synchronized (AppTest.class) {
			if (backend == null) {
				Path dir = Files.createTempDirectory("stub");
				for (File f : new File("stubs/data").listFiles()) {
					Files.copy(f.toPath(), dir.resolve(f.getName()));
				}
				backend = new Backend(Integer.getInteger("http.proxyPort"), dir);
			}
		}
		app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
	}

	/** The package is installed and its process runs in the foreground. */
	void installedAndOpen(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Arrays.asList(new RunningAppProcessInfo(packageName, 1, null)));
	}

	/** Lets the main looper run until the condition holds, as the app's threads answer. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}
}
