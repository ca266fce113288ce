package com.galvilio.kupload.upload.multipartrequest;

import java.io.InputStream;

/**
 * A file of a multipart/form-data request; its stream reads the content from the request itself.
 */
public class FilePart extends Part {
	private InputStream isContent = null;

	FilePart(String pName, InputStream pContent) {
		super(pName);
		this.isContent = pContent;
	}

	public InputStream getInputStream() {
		return this.isContent;
	}

	public boolean isFile() {
		return true;
	}
}
