package com.valreVel.helpers;

import java.nio.charset.StandardCharsets;

/**
 * Status code and body of an ApiClient request; code is 0 when no answer came.
 */
public class ApiResponse {

	public int code;
	public byte[] data;

	public ApiResponse(int code, byte[] data) {
		this.code = code;
		this.data = data;
	}

	public boolean isSuccessful() {
		return code >= 200 && code < 300;
	}

	public String text() {
		return data != null ? new String(data, StandardCharsets.UTF_8) : null;
	}

}
