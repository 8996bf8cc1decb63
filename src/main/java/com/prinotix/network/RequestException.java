/*
 * Checked exception that carries a type, an optional title, a message and a numeric code. The
 * shorter constructors chain to the four-argument one, which fills in Request.TYPE_ERROR as the
 * type and null as the title.
 */
package com.prinotix.network;

public class RequestException extends Exception {

	private static final long	serialVersionUID	= -6893372536185374080L;
	private int	              type;
	private String	          title;
	private String	          errorMessage;
	private int	              code;

	/**
	 * Wraps only a cause; type and code stay 0 and title and errorMessage stay null.
	 */
	public RequestException(Throwable throwable) {
		super(throwable);
	}

	public RequestException(String errorMessage, int code) {
		this(Request.TYPE_ERROR, errorMessage, code);
	}

	public RequestException(int type, String errorMessage, int code) {
		this(type, null, errorMessage, code);
	}

	public RequestException(int type, String title, String errorMessage, int code) {
		super(errorMessage);
		this.type = type;
		this.title = title;
		this.code = code;
		this.errorMessage = errorMessage;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getCode() {
		return code;
	}
}
