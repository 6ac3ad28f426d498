/*
 * Holds one download flag, enabled, which is false unless code in this package sets it.
 */
package cn.domob.android.a;

/**
 * 下载选项
 */
public final class DownloadOptions {
	
	/**
	 * 默认false
	 */
	protected boolean enabled = false;

	protected DownloadOptions() {
		super();
	}

}
