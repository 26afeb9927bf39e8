/*
 * Checks, under Robolectric, that the Android context posts and cancels local notifications
 * through the system NotificationManager, and that its storage and image scaling work inside the
 * app's files directory. The first test fills the context's activity, icon and receiver fields,
 * then registers two messages whose returned ids double as notification ids. The second test
 * writes credit through one context and reads it back through a fresh one, then round-trips a PNG
 * through scaleImage.
 */
package com.aldemex.communications.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidCommunicationsContextTest {

	@Test
	public void localNotificationIsPostedWithTitleTextAndBadge() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AndroidCommunicationsContext ctx = new AndroidCommunicationsContext(app, "APP");
		ctx.mainActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ctx.notifIconId = android.R.drawable.ic_dialog_info;
		ctx.notifReceiver = Activity.class;

		String first = ctx.registerLocalNotificationMessage("Lives are full", 30, 3, "Come back");
		// the id is the current millisecond of the real clock
		Thread.sleep(5);
		String second = ctx.registerLocalNotificationMessage("Gift", 0, 1, "Open it");

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The returned string is the numeric notification id, so it is parsed back to an int to
		// find the posted notification in the shadow manager.
		Notification n = shadowOf(nm).getNotification(Integer.parseInt(first));
		assertEquals("Lives are full", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(3, n.number);
		// Cancelling by the first id must remove only that notification, leaving exactly one
		// posted, the "Gift" one.
		ctx.cancelLocalSystemMessageById(first);
		assertEquals(1, shadowOf(nm).size());
		assertEquals("Gift", shadowOf(nm).getNotification(Integer.parseInt(second)).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void storageLivesInTheAppFilesAndImagesScale() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AndroidCommunicationsContext ctx = new AndroidCommunicationsContext(app, "APP");
		ctx.getVirtualAssetsInstance().setCredit(40);
		// A second context over the same application reads the credit, so the value of 40 must
		// have reached personal.storage on disk rather than staying in the first object.
		assertEquals(40, new AndroidCommunicationsContext(app, "APP").getVirtualAssetsInstance().getCredit());
		assertTrue(new File(app.getFilesDir(), "personal.storage").exists());

		String src = ctx.getFileUtils().getFolderPath("big.png");
		FileOutputStream out = new FileOutputStream(src);
		// A real 200x100 PNG is written at the folder path so scaleImage has a file to decode; the
		// output is expected at exactly the requested 64x32.
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ctx.scaleImage(src, ctx.getFileUtils().getFolderPath("small.png"), 64, 32);
		Bitmap small = BitmapFactory.decodeFile(ctx.getFileUtils().getFolderPath("small.png"));
		assertEquals(64, small.getWidth());
		assertEquals(32, small.getHeight());
	}
}
