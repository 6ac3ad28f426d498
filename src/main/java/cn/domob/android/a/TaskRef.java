package cn.domob.android.a;

/**
 * Holds a reference to a {@link DownloadTask} instance.
 */
final class TaskRef {
	/**
	 * Fixed at construction; the reference is never reassigned.
	 */
	final DownloadTask task;

	TaskRef(DownloadTask task) {
		this.task = task;
	}
}
