package com.prinotix.network;

/**
 * Receives each Request's outcome. onError carries the RequestException with its numeric code.
 */
public interface OnRequestListener {
	/**
	 * Request가 성공하였을 경우 처리하는 과정
	 * 
	 * @param request
	 *            Request 객체
	 */
	public void onSuccess(Request request);

	/**
	 * Request가 에러가 났을 경우 처리하는 과정
	 * 
	 * @param request
	 *            Request 객체
	 * @param e
	 *            발생한 RequestException
	 */
	public void onError(Request request, RequestException e);

}
