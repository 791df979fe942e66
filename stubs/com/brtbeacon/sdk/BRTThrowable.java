// Replacement for the beacon maker's SDK, which no registry serves: an error that it reports.
package com.brtbeacon.sdk;

public class BRTThrowable extends Throwable {

	private final int code;

	public BRTThrowable(int code, String error) {
		super(error);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getError() {
		return getMessage();
	}
}
