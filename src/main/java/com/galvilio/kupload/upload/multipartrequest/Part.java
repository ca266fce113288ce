package com.galvilio.kupload.upload.multipartrequest;

/**
 * One part of a multipart/form-data request: a form field (ParamPart) or a file (FilePart).
 */
public abstract class Part {
	private String strName = null;

	Part(String pName) {
		this.strName = pName;
	}

	public String getName() {
		return this.strName;
	}

	public boolean isParam() {
		return false;
	}

	public boolean isFile() {
		return false;
	}
}
