package com.galvilio.kupload.upload.multipartrequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * Reads a multipart/form-data request one part at a time, straight from the request stream
 * (commons-fileupload's streaming API). A file part's stream must be read before the next part.
 */
public class MultipartParser {
	private FileItemIterator itemIterator = null;
	private String strEncoding = null;

	public MultipartParser(HttpServletRequest pRequest, boolean pBuffer, boolean pLimitLength, String pEncoding) throws IOException {
		ServletFileUpload upload = new ServletFileUpload();
		upload.setHeaderEncoding(pEncoding);
		this.strEncoding = pEncoding;

		try {
			this.itemIterator = upload.getItemIterator(pRequest);
		} catch (FileUploadException e) {
			throw new IOException(e);
		}
	}

	/**
	 * @return the next part, or null at the end of the request
	 */
	public Part readNextPart() throws IOException {
		try {
			if(!this.itemIterator.hasNext()) {
				return null;
			}

			FileItemStream item = this.itemIterator.next();
			if(item.isFormField()) {
				return new ParamPart(item.getFieldName(), Streams.asString(item.openStream(), this.strEncoding));
			}
			return new FilePart(item.getFieldName(), item.openStream());
		} catch (FileUploadException e) {
			throw new IOException(e);
		}
	}
}
