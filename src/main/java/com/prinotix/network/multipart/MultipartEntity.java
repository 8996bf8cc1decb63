package com.prinotix.network.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A multipart/form-data request body, on httpmime's entity.
 */
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

	/** The body that writeTo writes, as a fresh stream each call. */
	@Override
	public InputStream getContent() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeTo(body);
		return new ByteArrayInputStream(body.toByteArray());
	}
}
