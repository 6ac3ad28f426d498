/*
 * Callback interface through which a download reports start, numeric progress, completion and
 * cancellation.
 */
package cn.domob.android.a;

public interface DownloadCallback {
	public void onStart();

	public void onProgress(int progress);

	public void onComplete();

	public void onCancel();
}
