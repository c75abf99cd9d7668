package com.ixrovia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends AppTest {
	private static final String IMAGE = "http://topup-wallet.example/push_notification/push.png";

	private ShadowNotificationManager notifications() {
		return shadowOf(manager());
	}

	private NotificationManager manager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void push(int id, String on, String disc) throws Exception {
		Files.writeString(backend.data.resolve("push_notification.txt"), "{\"id\":" + id + ",\"switch\":\"" + on
				+ "\",\"disc\":\"" + disc + "\",\"image\":\"" + IMAGE + "\"}");
		Robolectric.buildService(HelloService.class).create().startCommand(0, id);
	}

	@Test
	public void newPushMessageIsShownOnce() throws Exception {
		Path file = backend.data.resolve("push_notification.txt");
		byte[] saved = Files.readAllBytes(file);
		try {
			push(5, "on", "Double credit today");
			await(() -> notifications().size() == 1);
			Notification shown = notifications().getAllNotifications().get(0);
			assertEquals("Double credit today", shown.extras.getString(Notification.EXTRA_TEXT));

			manager().cancelAll();
			push(5, "on", "Double credit today");
			long end = System.currentTimeMillis() + 2500;
			await(() -> System.currentTimeMillis() > end);
			assertEquals(0, notifications().size());

			push(6, "off", "Not shown");
			await(() -> app.getSharedPreferences("MANGO", 0).getInt("adversion", 0) == 6);
			assertEquals(0, notifications().size());
		} finally {
			Files.write(file, saved);
		}
	}

	@Test
	public void serviceStartedTwicePollsOnceAndNotOnceDestroyed() throws Exception {
		int before = asked("push_notification.txt");
		ServiceController<HelloService> twice = Robolectric.buildService(HelloService.class).create()
				.startCommand(0, 1).startCommand(0, 2);
		Robolectric.buildService(HelloService.class).create().startCommand(0, 3).destroy();
		Thread.sleep(2000);
		twice.destroy();
		assertEquals(before + 1, asked("push_notification.txt"));
	}

	@Test
	public void customLayoutNotificationPosts() {
		Robolectric.setupService(HelloService.class).CustomNotification("Title", "Text", IMAGE);
		assertEquals(1, notifications().size());
	}
}
