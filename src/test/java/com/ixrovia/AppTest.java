/*
 * Base for the Robolectric tests. It starts one test backend per JVM on the http.proxyPort port
 * and gives every test a phone with a fixed IMEI and ANDROID_ID. Tests can hold a backend answer
 * with a latch, count requests, fake an installed or running package, and wait for background
 * results with await. Each test's @After releases every held answer, so no app thread stays
 * blocked into the next test.
 */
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
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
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
		// The backend is static and shared by every test class. The lock keeps it from being
		// started twice, and later tests must allow for state left by earlier ones.
		synchronized (AppTest.class) {
			if (backend == null) {
				// The data files are copied to a temp folder, so tests that rewrite them, such as
				// the offers list in OffersTest, leave stubs/data unchanged.
				Path dir = Files.createTempDirectory("stub");
				for (File f : new File("stubs/data").listFiles()) {
					Files.copy(f.toPath(), dir.resolve(f.getName()));
				}
				backend = new Backend(Integer.getInteger("http.proxyPort"), dir);
			}
		}
		app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		// AppDetailScreen reads ANDROID_ID, so stored rows carry DEVICE as their device.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
	}

	@After
	public void letBackendAnswer() {
		// Releasing every latch lets threads that are still waiting on the backend finish.
		// Clearing the map keeps an old hold from affecting the next test, and the backend's down
		// field is also reset to null.
		backend.held.values().forEach(CountDownLatch::countDown);
		backend.held.clear();
		backend.down = null;
	}

	/** The backend's answers for the named script or file wait until the latch counts down. */
	static CountDownLatch hold(String name) {
		CountDownLatch latch = new CountDownLatch(1);
		backend.held.put(name, latch);
		return latch;
	}

	/**
	 * Returns 0 for a name that was never requested.
	 */
	static int asked(String name) {
		return backend.asked.getOrDefault(name, 0);
	}

	void installedAndOpen(String packageName) {
		installed(packageName, RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
	}

	/** The package is installed and its process runs with the given importance. */
	void installed(String packageName, int importance) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		// setProcesses replaces the whole list, so this package becomes the only running process.
		RunningAppProcessInfo process = new RunningAppProcessInfo(packageName, 1, null);
		process.importance = importance;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Arrays.asList(process));
	}

	void noImei() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
	}

	/** Lets the main looper run until the condition holds, as the app's threads answer. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Each round runs pending main-looper tasks, such as runOnUiThread callbacks and toasts,
		// then polls every 20 ms. The test fails after 15 seconds.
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
