/*
 * Answers a request with image data only. It sets JPEG headers with a unique inline file name,
 * writes 812 blank 10x10 JPEG images one after another to the response stream, and returns an
 * empty string.
 */
package com.galvilio.kupload.common;

import com.galvilio.kupload.event.EventClass;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.RaonUtils;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

public class EmptyImageOutput extends CommonUtils {
	private HttpServletResponse hsResponse = null;
	private EventClass hsEvent = null;
	
	public EmptyImageOutput(HttpServletResponse pResponse, EventClass pEvent){
		hsResponse = pResponse;
		hsEvent = pEvent;
	}
	
	public String Run() throws Exception{
		this.hsResponse.setContentType("charset=UTF-8");
		this.hsResponse.addHeader("Content-Disposition", new StringBuilder("inline; filename=\"").append(RaonUtils.generateUniqueKey(false, true)).append(".jpg\";").toString());
		this.hsResponse.setContentType("image/jpeg");
		BufferedImage image = null;
		
		//Writes a series of blank 10x10 JPEG images to the response
		try{
			for(int i =0 ; i < 812 ; i++){
				// A new TYPE_INT_RGB image starts with every pixel zero, so each image written is
				// solid black.
				image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
				ImageIO.write(image, "jpg", this.hsResponse.getOutputStream());
				image.flush();
			}
		}
		catch(Exception e){
		} 
		
		return "";
	}
}
