/*
 * Tests for DownloadHandler under Robolectric, in two groups. The proxy tests fake the active
 * network type, the network-state permission and a content provider standing in for the APN table,
 * then check what resolveProxy returns and whether the table was read. The status tests attach a
 * recording callback to a DownloadTask and idle the main looper to see which statuses arrive, and
 * in what order.
 */
package cn.domob.android.a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadHandlerTest {

	/**
	 * The phone's preferred-APN table: one row 127.0.0.1 / 8080 / apn, counting its reads.
	 */
	public static class ApnProvider extends ContentProvider {
		/**
		 * Static so the test can set the row's apn value and read the count without holding the
		 * provider instance that Robolectric creates.
		 */
		static String apn;
		static int reads;

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Counted on each query, so a zero count proves resolveProxy decided without touching
			// the table.
			reads++;
			MatrixCursor cursor = new MatrixCursor(new String[] { "proxy", "port", "apn" });
			cursor.addRow(new Object[] { "127.0.0.1", 8080, apn });
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Zeroes reads on every call, so a count checked afterwards reflects only the latest
	 * resolveProxy call.
	 */
	private static Proxy resolve(int networkType, boolean granted, String apn) {
		Application app = RuntimeEnvironment.getApplication();
		String permission = "android.permission.ACCESS_NETWORK_STATE";
		if (granted) {
			shadowOf(app).grantPermissions(permission);
		} else {
			shadowOf(app).denyPermissions(permission);
		}
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				networkType, 0, true, NetworkInfo.State.CONNECTED));
		Robolectric.setupContentProvider(ApnProvider.class, "telephony");
		ApnProvider.apn = apn;
		ApnProvider.reads = 0;
		return DownloadHandler.resolveProxy(app);
	}

	@Test
	public void wifiSkipsApnAndMobileUsesItsProxy() {
		// On wifi with the permission granted, resolveProxy returns null and never queries the
		// table.
		assertNull(resolve(ConnectivityManager.TYPE_WIFI, true, "cmwap"));
		assertEquals(0, ApnProvider.reads);
		Proxy proxy = resolve(ConnectivityManager.TYPE_MOBILE, true, "cmwap");
		assertEquals(Proxy.Type.HTTP, proxy.type());
		assertEquals(new InetSocketAddress("127.0.0.1", 8080), proxy.address());
	}

	@Test
	public void ctwapHasNoProxyAndNoPermissionStillReadsApn() {
		// A ctwap row gives no proxy even on mobile, although its host and port are filled in.
		assertNull(resolve(ConnectivityManager.TYPE_MOBILE, true, "ctwap"));
		// Without the permission the table is read even on wifi, and its cmwap row still yields a
		// proxy.
		assertNotNull(resolve(ConnectivityManager.TYPE_WIFI, false, "cmwap"));
		assertEquals(1, ApnProvider.reads);
	}

	/** Records what reaches onProgress. */
	static class Progress implements DownloadCallback {
		final List<Integer> seen = new ArrayList<Integer>();
		public void onStart() {}
		public void onProgress(int progress) { seen.add(progress); }
		public void onComplete() {}
		public void onCancel() {}
	}

	@Test
	public void sendStatusReachesCallbackOnMainLooper() {
		Progress progress = new Progress();
		new DownloadHandler(new DownloadTask("t", progress)).sendStatus(30);
		// sendStatus only queues a message, so nothing reaches the callback until the main looper
		// runs.
		assertTrue(progress.seen.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(30), progress.seen);
	}

	@Test
	public void reportErrorDropsQueuedStatusAndClearsState() {
		Progress progress = new Progress();
		DownloadTask task = new DownloadTask("t", progress);
		DownloadHandler handler = new DownloadHandler(task);
		handler.sendStatus(3);
		shadowOf(Looper.getMainLooper()).idle();
		handler.sendStatus(4);
		handler.reportError("boom");
		shadowOf(Looper.getMainLooper()).idle();
		// reportError drops the queued 4 and delivers 6, yet the task's status ends at 0.
		assertEquals(List.of(3, 6), progress.seen);
		assertEquals(0, task.status);
		// A task with no callback must get through reportError without throwing.
		new DownloadHandler(new DownloadTask("t", null)).reportError("no callback");
	}
}
