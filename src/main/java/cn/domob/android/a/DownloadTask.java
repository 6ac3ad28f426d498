package cn.domob.android.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A download job; its status reaches the callback on the main thread.
 */
final class DownloadTask {

	/**
	 * Set once in the constructor.
	 */
	final String taskName;

	final DownloadCallback callback;

	/**
	 * current status, 0 when cleared
	 */
	int status = 0;

	/**
	 * Delivers each status sent through {@link DownloadHandler#sendStatus(int)}.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Recorded before the callback runs, so the callback reads the status it is given.
			status = msg.what;
			if (callback != null) {
				callback.onProgress(msg.what);
			}
		}
	};

	DownloadTask(String taskName, DownloadCallback callback) {
		this.taskName = taskName;
		this.callback = callback;
	}

	/**
	 * Drops the statuses not yet delivered.
	 */
	void stopDownload() {
		// A null token removes every pending message of this handler.
		handler.removeCallbacksAndMessages(null);
	}

	void clearState() {
		status = 0;
	}
}
