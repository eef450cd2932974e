package com.tencent.httpproxy.api;

/**
 * One named setting handed to the download engines: type 0 for text, type 1 for a number written
 * as text.
 */
public class HttpParam {
	private final int type;
	private final String key;
	private final String value;

	/**
	 * A number is still passed as text, for example type 1 with value "3000".
	 */
	public HttpParam(int type, String key, String value) {
		this.type = type;
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
