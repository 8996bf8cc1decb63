package com.prinotix.network;

/**
 * length is 0 when no content-length header arrived. current is the cumulative byte count.
 */
public interface OnFileDownloadRequestListener {
	/**
	 * 데이터 수신을 시작할 때 호출된다.
	 */
	public void onDownloadStart(Request request, long length);
	
	/**
	 * 데이터가 통신을 통해 오는 중간에 호출된다.
	 */
	public void onDownloading(Request request, long current);
}
