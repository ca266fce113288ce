package com.galvilio.kupload.upload.multipartrequest;

/**
 * A form field of a multipart/form-data request.
 */
public class ParamPart extends Part {
	private String strValue = null;

	ParamPart(String pName, String pValue) {
		super(pName);
		this.strValue = pValue;
	}

	public String getStringValue() {
		return this.strValue;
	}

	public boolean isParam() {
		return true;
	}
}
