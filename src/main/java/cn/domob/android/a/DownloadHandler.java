/*
 * Picks an HTTP proxy from the device's preferred APN record when the active network is not wifi,
 * and relays a download task's status codes and errors. Status codes go to the task's handler as
 * empty messages. An error stops the task, clears its state, then reports progress value 6 to the
 * task's callback.
 */
package cn.domob.android.a;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * 此类供外部访问下载进度
 */
public final class DownloadHandler {

	/**
	 * download job
	 */
	private DownloadTask downloadTask;

	/**
	 * This constructor leaves downloadTask null, so sendStatus and reportError only work on
	 * handlers built with the task constructor below.
	 */
	public DownloadHandler() {
		super();
	}

	/**
	 * Constructor which takes the DownloadTask this handler
	 * proxy for.
	 *
	 * @param owner The DownloadTask.
	 */
	DownloadHandler(DownloadTask owner) {
		this.downloadTask = owner;
	}

	/**
	 * 获取APN，生成代理
	 * 
	 * @param context
	 * @return the APN proxy, or null if none is configured
	 */
	protected static Proxy resolveProxy(Context context) {
		// net type

		Cursor cursor = null;
		Proxy proxy = null;
		try {
			String netType = "";
			// Without this permission netType stays empty, so the preferred APN table is still
			// queried further down.
			if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_DENIED) {
				Log.e("DomobSDK", "Cannot access user's network type.  Permissions are not set.");
			} else {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					int type = ni.getType();
					if (type == ConnectivityManager.TYPE_MOBILE) {
						String subType = ni.getSubtypeName();
						// A mobile network uses its subtype name, or "GPRS" when the subtype name
						// is null; any other network type leaves netType empty.
						netType = subType != null ? subType : "GPRS";
					} else if (type == ConnectivityManager.TYPE_WIFI) {
						netType = "wifi";
					}
				}
			}
			// Only wifi skips the APN lookup; mobile, other network types, no active network or a
			// denied permission all query the preferred APN.
			if (netType != null && netType.equals("wifi")) {
				if (Log.isLoggable("DomobSDK", Log.DEBUG)) {
					Log.d("DomobSDK", "download network is wifi, don't read apn.");
				}
				cursor = null;
			} else {
				final String APN_URI = "content://telephony/carriers/preferapn";
				cursor = context.getContentResolver().query(Uri.parse(APN_URI), null, null, null, null);
			}
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String proxyStr = cursor.getString(cursor.getColumnIndexOrThrow("proxy"));
				int port = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
				String apnname = cursor.getString(cursor.getColumnIndexOrThrow("apn"));
				// A proxy is built only from a non-empty host, a non-zero port and an APN name
				// other than "ctwap" in any letter case; for example, host h, port 80 and APN
				// "cmwap" give an HTTP proxy at h:80.
				if (proxyStr != null && !proxyStr.equals("") && port != 0 && !apnname.equalsIgnoreCase("ctwap")) {
					if (Log.isLoggable("DomobSDK", Log.DEBUG)) {
						Log.d("DomobSDK", "download use proxy " + proxyStr + " port:" + port);
					}
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyStr, port));
				} else {
					proxy = null;
				}
			} else {
				// no APN record: return without further logging
				if (cursor != null) {
					cursor.close();
				}
				// When there is no APN record, null is returned here and the debug log at the end
				// is skipped.
				return proxy;
			}
		} catch (Exception e) {
			// Any exception, such as a column missing for getColumnIndexOrThrow, is swallowed;
			// proxy keeps whatever value it had and the cursor is closed below.
			e.printStackTrace();
		}
		if (cursor != null) {
			cursor.close();
		}
		if (Log.isLoggable("DomobSDK", Log.DEBUG)) {
			Log.d("DomobSDK", "download use proxy " + (proxy != null));
		}
		return proxy;
	}

	/**
	 * Send a status notification message.
	 *
	 * @param status
	 */
	public final void sendStatus(int status) {
		// The status becomes the message's what code, so it is handled on the thread of the task's
		// handler and not on the caller's thread.
		downloadTask.handler.sendEmptyMessage(status);
	}

	/**
	 * Send a error notification.
	 *
	 * @param error Error description.
	 */
	public final void reportError(String error) {
		if (Log.isLoggable("DomobSDK", Log.DEBUG)) {
			Log.i("DomobSDK", downloadTask.taskName + "下载线程出错，错误原因：" + error);
		}
		// Order: the download is stopped and its state cleared before the callback hears of the
		// error.
		downloadTask.stopDownload();
		downloadTask.clearState();
		if (downloadTask.callback != null) {
			downloadTask.callback.onProgress(6);
		}
	}

}
