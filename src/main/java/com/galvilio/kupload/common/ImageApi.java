/*
 * Static image utilities that decode a picture from a local file, or over SMB for the optimizer,
 * redraw it into a new BufferedImage and write it out as JPEG or another ImageIO format. Most
 * public operations follow the same path: checkImageFormat gates by extension, getBufferedImage
 * decodes and applies the CMYK rule, a size helper computes the target Dimension, imageResize or
 * imageResizeFromStartPosition draws and writes to a new path, and fileMoveEx then puts the result
 * onto the source path when in-place output was asked for. The shorter overloads only fill
 * defaults (quality 100 or 70, antialiasing off, CMYK refused, size target -1) and delegate to the
 * longest form. JPEG quality is taken on a 0 to 100 scale and divided by 100 before it reaches
 * writeJpg. Most errors are rethrown as Exceptions whose message starts with "[Image API Error]"
 * and the method name.
 */
package com.galvilio.kupload.common;

import com.galvilio.kupload.common.cmyk.jpeg.CMYKJPEGImageReader;
import com.galvilio.kupload.util.CommonUtils;
import com.galvilio.kupload.util.RaonUtils;
import com.galvilio.kupload.util.TextWaterMarkVo;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.IndexColorModel;
import java.awt.image.Kernel;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * All members are static and the only field is the IMAGE_EXTENSION constant, so calls share no
 * state beyond the files they read and write.
 */
public class ImageApi {
	
	/**
	 * Convenience overloads of makeThumbnail fill quality 100, antialiasing off and CMYK refused,
	 * then delegate to the eight-argument form.
	 */
	public static String makeThumbnail(String pSourceFile, String pSuffix, int pNewWidth, int pNewHeight, boolean pDeleteOldFile) throws Exception{
		return ImageApi.makeThumbnail(pSourceFile, pSuffix, pNewWidth, pNewHeight, pDeleteOldFile, 100f, false);
	}
	
	public static String makeThumbnail(String pSourceFile, String pSuffix, int pNewWidth, int pNewHeight, boolean pDeleteOldFile, float pJpegQuality) throws Exception{
		return ImageApi.makeThumbnail(pSourceFile, pSuffix, pNewWidth, pNewHeight, pDeleteOldFile, pJpegQuality, false);
	}
	
	public static String makeThumbnail(String pSourceFile, String pSuffix, int pNewWidth, int pNewHeight, boolean pDeleteOldFile, float pJpegQuality, boolean bAntialiasing) throws Exception{
		return ImageApi.makeThumbnail(pSourceFile, pSuffix, pNewWidth, pNewHeight, pDeleteOldFile, pJpegQuality, bAntialiasing, false);
	}
	
	/**
	 * Scales the source into a sibling file and returns that file's path, or "" when the extension
	 * is rejected or no image could be decoded. Because getImageNewSizeNoException is called with
	 * pIsSizeOver false, the result never exceeds the source size in either dimension. With
	 * pDeleteOldFile the source is removed only after imageResize reports success.
	 */
	public static String makeThumbnail(String pSourceFile, String pSuffix, int pNewWidth, int pNewHeight, boolean pDeleteOldFile, float pJpegQuality, boolean bAntialiasing, boolean bAllowCMYK) throws Exception{
		String strReturnValue = "";
		// A name whose extension is outside IMAGE_EXTENSION is skipped without an error and yields
		// "".
		if(ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))){
			try{
				// getBufferedImage throws when ImageIO decodes nothing or a CMYK image is refused;
				// it can return null when a read fails for a name other than .jpg or .jpeg, or
				// when its JPEG fallback yields null.
				BufferedImage image = ImageApi.getBufferedImage(pSourceFile, bAllowCMYK, "makeThumbnail");
				int iPosition;
				String strNewFilePathName = "";
				Dimension dNewSize = null;
				
				// Without a suffix the output must not overwrite the file still being read, so a
				// UUID is inserted: "/a/pic.jpg" becomes "/a/pic_<uuid>.jpg" and is later moved
				// onto the source. The extension check above guarantees a dot, so iPosition is
				// never -1 here.
				if(pDeleteOldFile && (pSuffix == null || pSuffix.equals(""))){
					iPosition = pSourceFile.lastIndexOf(".");
					strNewFilePathName = pSourceFile.substring(0, iPosition);
					strNewFilePathName += "_" + UUID.randomUUID().toString();
					strNewFilePathName += pSourceFile.substring(iPosition);
				}else{
					// The suffix goes before the extension, so "/a/pic.jpg" with "_s" becomes
					// "/a/pic_s.jpg".
					iPosition = pSourceFile.lastIndexOf(".");
					strNewFilePathName = pSourceFile.substring(0, iPosition);
					strNewFilePathName += pSuffix;
					strNewFilePathName += pSourceFile.substring(iPosition);
				}
				
				// When no image was decoded the size is still read from the file, but imageResize
				// then returns false, writes nothing and the method returns "".
				if(image != null){
					dNewSize = ImageApi.getImageNewSizeNoException(new Dimension(image.getWidth(), image.getHeight()), pNewWidth, pNewHeight, false);
				}else{
					dNewSize = ImageApi.getImageNewSize(pSourceFile, pNewWidth, pNewHeight, false);
				}
				
				// The source extension is the output format; "JPG" becomes "jpg" and takes the
				// writeJpg branch, while "jpeg" goes to writeEtc with that suffix.
				String strFileExt = ImageApi.getFileExtension(pSourceFile).replaceAll("\\.", "").toLowerCase();
				
				if(ImageApi.imageResize(image, strNewFilePathName, dNewSize, strFileExt, pJpegQuality, bAntialiasing)){
					// With a suffix, the source is deleted and the new path is returned. Only
					// without a suffix is the new file moved onto it.
					if(pDeleteOldFile){
						// The source is deleted before the move, so the move writes onto a free
						// path.
						File file = new File(pSourceFile);
						file.delete();
						if(RaonUtils.getNullOrEmpty(pSuffix)){
							ImageApi.fileMoveEx(strNewFilePathName, pSourceFile, true);
						}
						// When RaonUtils.getNullOrEmpty(pSuffix) holds, the caller gets the
						// original path, now holding the thumbnail; otherwise it gets the suffixed
						// path and the source is gone.
						strReturnValue = RaonUtils.getNullOrEmpty(pSuffix) ? pSourceFile : strNewFilePathName;
					}else{
						strReturnValue = strNewFilePathName;
					}
				}
			}catch (Exception ex){
				// Every failure, including prefixed ones from helpers, is rewrapped with this
				// method's name, so a message can carry the "[Image API Error]" prefix twice.
				throw new Exception("[Image API Error] makeThumbnail: " + ex.getMessage().replace("java.lang.Exception: ", ""));
			}
		}
		
		return strReturnValue;
	}
	
	/**
	 * Convenience overloads of makeThumbnailEX with the same defaults as makeThumbnail.
	 */
	public static String makeThumbnailEX(String pSourceFile, String pNewFileName, int pNewWidth, int pNewHeight, boolean pDeleteOldFile) throws Exception{
		return ImageApi.makeThumbnailEX(pSourceFile, pNewFileName, pNewWidth, pNewHeight, pDeleteOldFile, 100f, false);
	}
	
	public static String makeThumbnailEX(String pSourceFile, String pNewFileName, int pNewWidth, int pNewHeight, boolean pDeleteOldFile, float pJpegQuality) throws Exception{
		return ImageApi.makeThumbnailEX(pSourceFile, pNewFileName, pNewWidth, pNewHeight, pDeleteOldFile, pJpegQuality, false);
	}
	
	public static String makeThumbnailEX(String pSourceFile, String pNewFileName, int pNewWidth, int pNewHeight, boolean pDeleteOldFile, float pJpegQuality, boolean bAntialiasing) throws Exception{
		return ImageApi.makeThumbnailEX(pSourceFile, pNewFileName, pNewWidth, pNewHeight, pDeleteOldFile, pJpegQuality, bAntialiasing, false);
	}
	
	/**
	 * Scales the source into the caller's named file, creating its directory first, and returns
	 * that name, or "" when the extension is rejected or nothing was decoded. pIsSizeOver is true
	 * here, so a requested size larger than the source enlarges it, and the output format follows
	 * the extension of pNewFileName, allowing a format change in the same call.
	 */
	public static String makeThumbnailEX(String pSourceFile, String pNewFileName, int pNewWidth, int pNewHeight, boolean pDeleteOldFile, float pJpegQuality, boolean bAntialiasing, boolean bAllowCMYK) throws Exception{
		String strReturnValue = "";
		String strNewPath = "";
		
		// A name starting with two backslashes goes through CommonUtils.getBackslashReplace and
		// its directory is cut at the last backslash; any other name has every backslash turned
		// into "/" first, so "C:\out\t.png" becomes "C:/out/t.png" with directory "C:/out".
		if(pNewFileName.indexOf("\\\\") == 0){
			pNewFileName = CommonUtils.getBackslashReplace(pNewFileName);
			strNewPath = pNewFileName.substring(0, pNewFileName.lastIndexOf("\\"));
		}else{
			pNewFileName = pNewFileName.replaceAll("\\\\", "/");
			strNewPath = pNewFileName.substring(0, pNewFileName.lastIndexOf("/"));
		}
		
		// The directory is created before the source extension is checked, so it exists even when
		// the source is then skipped.
		File fNewPath = new File(strNewPath);
		if(!fNewPath.exists()){
			fNewPath.mkdirs();
		}
		
		if(ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))){
			String convertFormat = ImageApi.getFileExtension(pNewFileName).replaceAll("\\.", "").toLowerCase();
			
			try{
				BufferedImage image = ImageApi.getBufferedImage(pSourceFile, bAllowCMYK, "makeThumbnailEX");
				
				Dimension newSize = null;
				if(image != null){
					newSize = ImageApi.getImageNewSizeNoException(new Dimension(image.getWidth(), image.getHeight()), pNewWidth, pNewHeight, true);
				}else{
					newSize = ImageApi.getImageNewSize(pSourceFile, pNewWidth, pNewHeight, true);
				}
				
				if(ImageApi.imageResize(image, pNewFileName, newSize, convertFormat, pJpegQuality, bAntialiasing)){
					// The source is removed only after the new file was written; the output path
					// is the caller's own, so no move is needed.
					if(pDeleteOldFile){
						File file = new File(pSourceFile);
						file.delete();
					}
					strReturnValue = pNewFileName;
				}
			}catch (Exception ex){
				throw new Exception("[Image API Error] makeThumbnailEX: " + ex.getMessage().replace("java.lang.Exception: ", ""));
			}
		}
		
		return strReturnValue;
	}
	
	/**
	 * Overloads of convertImageFormat with quality 100, no antialiasing and CMYK refused.
	 */
	public static String convertImageFormat(String pSourceFile, String pSuffix, String pNewFormat, boolean pSkipSameFormat, boolean pDeleteOldFile) throws Exception{
		return ImageApi.convertImageFormat(pSourceFile, pSuffix, pNewFormat, pSkipSameFormat, pDeleteOldFile, 100f, false);
	}
	
	public static String convertImageFormat(String pSourceFile, String pSuffix, String pNewFormat, boolean pSkipSameFormat, boolean pDeleteOldFile, float pJpegQuality) throws Exception{
		return ImageApi.convertImageFormat(pSourceFile, pSuffix, pNewFormat, pSkipSameFormat, pDeleteOldFile, pJpegQuality, false);
	}
	
	public static String convertImageFormat(String pSourceFile, String pSuffix, String pNewFormat, boolean pSkipSameFormat, boolean pDeleteOldFile, float pJpegQuality, boolean bAntialiasing) throws Exception{
		return convertImageFormat(pSourceFile, pSuffix, pNewFormat, pSkipSameFormat, pDeleteOldFile, pJpegQuality, bAntialiasing, false);
	}
	
	/**
	 * Re-encodes the source in another format at its original size and returns the path written,
	 * or the source path when pSkipSameFormat finds the formats equal. Unlike makeThumbnail, a
	 * null decode here raises an error instead of returning "".
	 */
	public static String convertImageFormat(String pSourceFile, String pSuffix, String pNewFormat, boolean pSkipSameFormat, boolean pDeleteOldFile, float pJpegQuality, boolean bAntialiasing, boolean bAllowCMYK) throws Exception{
		String strReturnValue = "";
		
		if(ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))){
			
			try{
				BufferedImage image = ImageApi.getBufferedImage(pSourceFile, bAllowCMYK, "convertImageFormat");
				
				// The target format is lowercased once and then serves both as the new extension
				// and as the switch between writeJpg ("jpg") and writeEtc.
				pNewFormat = pNewFormat.toLowerCase();
				
				// Only a backslash counts as a separator here, so a path with "/" separators
				// yields the whole path as fileName; it is used only in messages.
				String fileName = pSourceFile.substring(pSourceFile.lastIndexOf("\\") + 1, pSourceFile.length());
				
				boolean isSameFormat = false;
				
				String orgFileExt = ImageApi.getFileExtension(pSourceFile).replaceAll("\\.", "").toLowerCase();
				String newFilePathName = "";
				// The comparison uses the lowercased source extension, so "PNG" to "png" counts as
				// the same format and returns at once.
				if(pSkipSameFormat && orgFileExt.equals(pNewFormat)){
					// 소스와 대상이 같은파일포멧의 경우 수행하지 않음.
					return pSourceFile;
				}else{
					// When pDeleteOldFile is set and RaonUtils.getNullOrEmpty(pSuffix) holds, the
					// new file takes the source's base name: "/a/p.png" converted to "jpg" gives
					// "/a/p.jpg".
					if(pDeleteOldFile && RaonUtils.getNullOrEmpty(pSuffix)){
						
						int iPosition = pSourceFile.lastIndexOf(".");
						newFilePathName = pSourceFile.substring(0, iPosition);
						
						// When the format does not change, that name would be the source itself,
						// so a UUID is added and isSameFormat later moves the result back onto the
						// source.
						if(pNewFormat.toLowerCase().equals(orgFileExt)){
							newFilePathName += "_" + UUID.randomUUID().toString();
							isSameFormat = true;
						}
						
						newFilePathName += "." + pNewFormat;
					}else{
						int iPosition = pSourceFile.lastIndexOf(".");
						newFilePathName = pSourceFile.substring(0, iPosition);
						newFilePathName += pSuffix;
						newFilePathName += "." + pNewFormat;
					}
					
					Dimension dNewSize = null;
					if(image != null){
						// A requested size of 0 by 0 makes getImageNewSizeNoException return the
						// original dimensions, so only the encoding changes.
						dNewSize = ImageApi.getImageNewSizeNoException(new Dimension(image.getWidth(), image.getHeight()), 0, 0, false);
					}else{
						dNewSize = ImageApi.getImageNewSize(pSourceFile, 0, 0, false);
					}
					
					if(ImageApi.imageResize(image, newFilePathName, dNewSize, pNewFormat, pJpegQuality, bAntialiasing)){
						if(pDeleteOldFile){
							File file = new File(pSourceFile);
							file.delete();
							
							// Only the same-format case needs the move; otherwise the new name
							// already differs from the deleted source.
							if(isSameFormat){
								ImageApi.fileMoveEx(newFilePathName, pSourceFile, true);
								return pSourceFile;
							}else{
								return newFilePathName;
							}
							
						}else{
							return newFilePathName;
						}
					}else{
						strReturnValue = "";
						// imageResize returns false only for a null image, which is what this
						// message reports.
						throw new Exception("\"" + fileName + "\" is not image file (img is null)");
					}
				}
			}catch (Exception ex){
				throw new Exception("[Image API Error] convertImageFormat: " + ex.getMessage().replace("java.lang.Exception: ", ""));
			}
		}
		
		return strReturnValue;
	}
	
	/**
	 * Overloads of convertImageSize with quality 100, no antialiasing and CMYK refused.
	 */
	public static void convertImageSize(String pSourceFile, int pNewWidth, int pNewHeight) throws Exception{
		ImageApi.convertImageSize(pSourceFile, pNewWidth, pNewHeight, 100f, false);
	}
	
	public static void convertImageSize(String pSourceFile, int pNewWidth, int pNewHeight, float pJpegQuality) throws Exception{
		ImageApi.convertImageSize(pSourceFile, pNewWidth, pNewHeight, pJpegQuality, false);
	}
	
	public static void convertImageSize(String pSourceFile, int pNewWidth, int pNewHeight, float pJpegQuality, boolean bAntialiasing) throws Exception{
		convertImageSize(pSourceFile, pNewWidth, pNewHeight, pJpegQuality, bAntialiasing, false);
	}
	
	/**
	 * Resizes the source in place: it writes to a UUID-named sibling, then deletes the source and
	 * moves the sibling onto its path. pIsSizeOver is true, so enlarging is allowed and a 0
	 * dimension is derived from the other one.
	 */
	public static void convertImageSize(String pSourceFile, int pNewWidth, int pNewHeight, float pJpegQuality, boolean bAntialiasing, boolean bAllowCMYK) throws Exception{
		if(ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))){
			try{
				BufferedImage image = ImageApi.getBufferedImage(pSourceFile, bAllowCMYK, "convertImageSize");
				
				int iPosition;
				String strNewFilePathName = "";
				
				iPosition = pSourceFile.lastIndexOf(".");
				strNewFilePathName = pSourceFile.substring(0, iPosition);
				// The UUID keeps the temporary output apart from the source still at pSourceFile,
				// e.g. "/a/p.png" becomes "/a/p_<uuid>.png".
				strNewFilePathName += "_" + UUID.randomUUID().toString();
				strNewFilePathName += pSourceFile.substring(iPosition);
				
				String convertFormat = ImageApi.getFileExtension(pSourceFile).replaceAll("\\.", "").toLowerCase();
				
				Dimension newSize = null;
				if(image != null){
					newSize = ImageApi.getImageNewSizeNoException(new Dimension(image.getWidth(), image.getHeight()), pNewWidth, pNewHeight, true);
				}else{
					newSize = ImageApi.getImageNewSize(pSourceFile, pNewWidth, pNewHeight, true);
				}
				
				if(ImageApi.imageResize(image, strNewFilePathName, newSize, convertFormat, pJpegQuality, bAntialiasing)){
					File file = new File(pSourceFile);
					file.delete();
					ImageApi.fileMoveEx(strNewFilePathName, pSourceFile, true);
				}
			}catch (Exception ex){
				throw new Exception("[Image API Error] convertImageSize: " + ex.getMessage().replace("java.lang.Exception: ", ""));
			}
		}
	}
	
	/**
	 * Overloads of convertImageSizeByPercent with quality 100, no antialiasing and CMYK refused.
	 */
	public static void convertImageSizeByPercent(String pSourceFile, float pPercent) throws Exception{
		ImageApi.convertImageSizeByPercent(pSourceFile, pPercent, 100f, false);
	}
	
	public static void convertImageSizeByPercent(String pSourceFile, float pPercent, float pJpegQuality) throws Exception{
		convertImageSizeByPercent(pSourceFile, pPercent, pJpegQuality, false);
	}
	
	public static void convertImageSizeByPercent(String pSourceFile, float pPercent, float pJpegQuality, boolean bAntialiasing) throws Exception{
		convertImageSizeByPercent(pSourceFile, pPercent, pJpegQuality, bAntialiasing, false);
	}
	
	/**
	 * Scales the source in place by a percentage, with the same UUID sibling and delete-then-move
	 * sequence as convertImageSize; 50 turns 800 by 600 into 400 by 300.
	 */
	public static void convertImageSizeByPercent(String pSourceFile, float pPercent, float pJpegQuality, boolean bAntialiasing, boolean bAllowCMYK) throws Exception{
		if(ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))){
			try{
				BufferedImage image = ImageApi.getBufferedImage(pSourceFile, bAllowCMYK, "convertImageSizeByPercent");
				
				int iPosition;
				String newFilePathName = "";
				
				iPosition = pSourceFile.lastIndexOf(".");
				newFilePathName = pSourceFile.substring(0, iPosition);
				newFilePathName += "_" + UUID.randomUUID().toString();
				newFilePathName += pSourceFile.substring(iPosition);
				
				String convertFormat = ImageApi.getFileExtension(pSourceFile).replaceAll("\\.", "").toLowerCase();
				
				Dimension newSize = null;
				if(image != null){
					// The helper scales the Dimension it is given, a fresh object here, and still
					// checks that the file exists.
					newSize = ImageApi.getImageSizeByPercentNoException(new Dimension(image.getWidth(), image.getHeight()), pSourceFile, pPercent);
				}else{
					newSize = ImageApi.getImageSizeByPercent(pSourceFile, pPercent);
				}
				
				if(ImageApi.imageResize(image, newFilePathName, newSize, convertFormat, pJpegQuality, bAntialiasing)){
					File file = new File(pSourceFile);
					file.delete();
					ImageApi.fileMoveEx(newFilePathName, pSourceFile, true);
				}
			}catch (Exception ex){
				throw new Exception("[Image API Error] convertImageSizeByPercent: " + ex.getMessage().replace("java.lang.Exception: ", ""));
			}
		}
	}
	
	/**
	 * Overloads of rotate with quality 100 and CMYK refused.
	 */
	public static void rotate(String pSourceFile, int pAngle) throws Exception{
		ImageApi.rotate(pSourceFile, pAngle, 100f);
	}
	
	public static void rotate(String pSourceFile, int pAngle, float pJpegQuality) throws Exception{
		ImageApi.rotate(pSourceFile, pAngle, pJpegQuality, false);
	}
	
	/**
	 * Rotates the image in place by copying every pixel to its turned position in a new
	 * BufferedImage of the same type, then writing that image back over the source path. Names
	 * outside IMAGE_EXTENSION return without an error.
	 */
	public static void rotate(String pSourceFile, int pAngle, float pJpegQuality, boolean bAllowCMYK) throws Exception{
		String strOrgFileExt = ImageApi.getFileExtension(pSourceFile);
		String fileName = pSourceFile.substring(pSourceFile.lastIndexOf("\\") + 1, pSourceFile.length());
		
		if(!ImageApi.checkImageFormat(strOrgFileExt)){
			return;
		}
		
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		
		try {
			BufferedImage image = ImageApi.getBufferedImage(pSourceFile, bAllowCMYK, "rotate");
			
			if(image == null){
				throw new Exception( "\"" + fileName + "\" File Not Found");
			}
			
			// Type 0 is BufferedImage.TYPE_CUSTOM, which the BufferedImage constructor below
			// cannot create, so such images are rejected before any work.
			if(image.getType() == 0){
				throw new Exception("[Image API Error] rotate: Unknown image type 0.");
			}
			
			int iWidth = image.getWidth();
			int iHeight = image.getHeight();
			
			int iImageType = image.getType();
			BufferedImage bfimg = null;
			
			// Only these five angles create a target; 90 and 270 swap width and height. Any other
			// angle fails here, before the source is opened for writing.
			switch(pAngle){
			case 0:
				bfimg = new BufferedImage(iWidth, iHeight, iImageType);
				break;
			case 90:
				bfimg = new BufferedImage(iHeight, iWidth, iImageType);
				break;
			case 180:
				bfimg = new BufferedImage(iWidth, iHeight, iImageType);
				break;
			case 270:
				bfimg = new BufferedImage(iHeight, iWidth, iImageType);
				break;
			case 360:
				bfimg = new BufferedImage(iWidth, iHeight, iImageType);
				break;
			default:
				throw new Exception("[Image API Error] rotate: Unsupported angle " + pAngle + ".");
			}
			
			// Each source pixel (x, y) is read once and written to exactly one target position, so
			// the loops fill the whole target as well.
			for(int x=0; x<iWidth; x++){
				for(int y=0; y<iHeight; y++){
					switch(pAngle){
					case 0:
						bfimg.setRGB(x, y, image.getRGB(x, y));
						break;
					case 90:
						// For 90 the pixel goes to (y, width-x-1): in a 4 by 2 source, (0,0) lands
						// at (0,3), the bottom-left of the 2 by 4 target, so the picture turns
						// counterclockwise.
						bfimg.setRGB(y, iWidth - x - 1, image.getRGB(x, y));
						break;
					case 180:
						bfimg.setRGB(iWidth - x - 1, iHeight - y - 1, image.getRGB(x, y));
						break;
					case 270:
						// For 270 the pixel goes to (height-y-1, x): in a 4 by 2 source, (0,0)
						// lands at (1,0), the top-right of the target, which turns the picture
						// clockwise.
						bfimg.setRGB(iHeight - y - 1, x , image.getRGB(x, y));
						break;
					case 360:
						bfimg.setRGB(x, y, image.getRGB(x, y));
						break;
					}
				}
			}
			
			BufferedImage bi = bfimg;
			
			// The source is truncated only now, after the rotated image is fully built in memory
			// and its pixels are no longer needed.
			File outputfile = new File(pSourceFile);
			
			fos = new FileOutputStream(outputfile);
			bos = new BufferedOutputStream(fos);
			
			// Only "jpg" in any letter case uses writeJpg with the quality; "jpeg", "png" and the
			// rest go to writeEtc with the extension as writer suffix.
			if(strOrgFileExt.equalsIgnoreCase("jpg")){
				ImageApi.writeJpg(bi, pJpegQuality / 100f, bos);
			}else{
				ImageApi.writeEtc(bi, bos, strOrgFileExt);
			}
		} catch (IOException ex) {
			throw new Exception("[Image API Error] rotate: " + ex.getMessage().replace("java.lang.Exception: ", ""));
		} finally{
			if(bos != null){
				bos.close();
			}
			if(fos != null){
				fos.close();
			}
		}
		
	}
	
	/**
	 * Overloads of setImageWaterMark with quality 100 and CMYK refused.
	 */
	public static void setImageWaterMark(String pSourceFile, String pWaterMarkFile, String pVAlignFrom, int pVMargin, String pHAlignFrom, int pHMargin, float pTransparency) throws Exception{
		ImageApi.setImageWaterMark(pSourceFile, pWaterMarkFile, pVAlignFrom, pVMargin, pHAlignFrom, pHMargin, pTransparency, 100f);
	}
	
	public static void setImageWaterMark(String pSourceFile, String pWaterMarkFile, String pVAlignFrom, int pVMargin, String pHAlignFrom, int pHMargin, float pTransparency, float pJpegQuality) throws Exception{
		ImageApi.setImageWaterMark(pSourceFile, pWaterMarkFile, pVAlignFrom, pVMargin, pHAlignFrom, pHMargin, pTransparency, pJpegQuality, false);
	}
	
	/**
	 * Overlays a watermark image on the source and replaces the source with the result. The source
	 * is redrawn onto a new RGB or ARGB canvas, the watermark is composited at the computed
	 * position, the canvas is written to a sibling ending in "New_", and the finally block swaps
	 * that sibling in once writing completed. A missing source file or a rejected extension ends
	 * the call without error.
	 */
	public static void setImageWaterMark(String pSourceFile, String pWaterMarkFile, String pVAlignFrom, int pVMargin, String pHAlignFrom, int pHMargin, float pTransparency, float pJpegQuality, boolean bAllowCMYK) throws Exception{
		if(ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))){
			File org_file = new File(pSourceFile);
			if(org_file.exists()){
				Graphics2D g2d = null;
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				String sNewFileFullPathName = "";
				boolean bWritten = false;
				try {					
					 // 원본 이미지에서 읽어 오기
					BufferedImage img = ImageApi.getBufferedImage(pSourceFile, bAllowCMYK, "setImageWaterMark");
					
					Dimension _size = null;
					if(img != null){
						_size = new Dimension(img.getWidth(), img.getHeight());
					}else{
						_size = ImageApi.getImageSize(pSourceFile);
					}
					
					int imgWidth = _size.width;
					int imgHeight = _size.height;
	
					if(img != null){
						// 원본 이미지 정보로 새로운 BufferedImage 만들어 원본 이미지 그리기
						String strOrgFileExt = ImageApi.getFileExtension(pSourceFile);
						
						// A transparency of 1 is Transparency.OPAQUE, so opaque sources get an RGB
						// canvas and all others keep an alpha channel.
						BufferedImage bImage = new BufferedImage(imgWidth, imgHeight, img.getTransparency() == 1 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
						
						g2d = bImage.createGraphics();
						
						g2d.drawImage(img, 0, 0, imgWidth, imgHeight, null);
						
						File watermarkFile = new File(pWaterMarkFile);
						
						// If the watermark file is missing, the source is still re-encoded and
						// replaced, just without an overlay.
						if(watermarkFile.exists()){		
							
							BufferedImage imgWatermark = ImageApi.getBufferedImage(pWaterMarkFile, bAllowCMYK, "setImageWaterMark");
							
							Dimension watermark_size = null;
							if(imgWatermark != null){
								watermark_size = new Dimension(imgWatermark.getWidth(), imgWatermark.getHeight());
							}else{
								watermark_size = ImageApi.getImageSize(pWaterMarkFile);
							}
							
							int watermarkWidth = watermark_size.width;
							int watermarkHeight = watermark_size.height;
													
							// 투명도 적용
							if(pTransparency > 100){
								pTransparency = 100;
							}
							pTransparency = 100 - pTransparency;
							// SRC_ATOP draws watermark pixels only where the canvas already has
							// alpha; on an opaque RGB canvas that is everywhere.
							g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, pTransparency/100));
							
							
							// BOTTOM counts the margin from the lower edge: height 600, margin 10
							// and a 50-pixel mark give y = 540. MIDDLE ignores the margin, and any
							// other value uses the margin as y from the top.
							if(pVAlignFrom.equals("BOTTOM")){
								pVMargin = imgHeight - pVMargin - watermarkHeight;
							}else if(pVAlignFrom.equals("MIDDLE")){
								pVMargin = imgHeight / 2 - watermarkHeight / 2;
							}
							
							// RIGHT and CENTER work the same way horizontally; any other value
							// keeps the margin as x from the left edge.
							if(pHAlignFrom.equals("RIGHT")){
								pHMargin = imgWidth - pHMargin - watermarkWidth;
							}else if(pHAlignFrom.equals("CENTER")){
								pHMargin = imgWidth / 2 - watermarkWidth / 2;
							}						
	
							// 워터마크 이미지 그리기
							g2d.drawImage(imgWatermark, pHMargin, pVMargin, watermarkWidth, watermarkHeight, null);
						}					
	
						// 새로 생성한 파일에 쓰기
						sNewFileFullPathName = pSourceFile + "New_";
						// The temporary name is the full source path plus "New_", e.g. "/a/p.jpg"
						// becomes "/a/p.jpgNew_", so it sits in the same directory as the source.
						File of = new File(sNewFileFullPathName);
						
						fos = new FileOutputStream(of);
						bos = new BufferedOutputStream(fos);
						
						if(strOrgFileExt.equalsIgnoreCase("jpg")){
							ImageApi.writeJpg(bImage, pJpegQuality / 100f, bos);
						}else{
							ImageApi.writeEtc(bImage, bos, strOrgFileExt);
						}
						// The flag is set only after the writer returned, so a failed encode never
						// deletes the source.
						bWritten = true;
					}	 
				}catch (Exception ex){
					throw new Exception("[Image API Error] setImageWaterMark: " + ex.getMessage().replace("java.lang.Exception: ", ""));
				}finally{
					if(bos != null){
						bos.close();
					}
					if(fos != null){
						fos.close();
					}
					if(g2d != null){
						g2d.dispose();
					}
					// The swap runs after both streams are closed, so the file moved onto the
					// source path is complete.
					if(bWritten){
						org_file.delete();
						ImageApi.fileMoveEx(sNewFileFullPathName, pSourceFile, true);
					}
				}
			}
		}
	}
	
	/**
	 * Overloads of setTextWaterMark with quality 100 and CMYK refused.
	 */
	public static void setTextWaterMark(String pSourceFile, TextWaterMarkVo pTextWaterMark, String pVAlignFrom, int pVMargin, String pHAlignFrom, int pHMargin, int pTransparency, int pDegree) throws Exception{
		ImageApi.setTextWaterMark(pSourceFile, pTextWaterMark, pVAlignFrom, pVMargin, pHAlignFrom, pHMargin, pTransparency, pDegree, 100f);
	}
	
	public static void setTextWaterMark(String pSourceFile, TextWaterMarkVo pTextWaterMark, String pVAlignFrom, int pVMargin, String pHAlignFrom, int pHMargin, int pTransparency, int pDegree, float pJpegQuality) throws Exception{
		ImageApi.setTextWaterMark(pSourceFile, pTextWaterMark, pVAlignFrom, pVMargin, pHAlignFrom, pHMargin, pTransparency, pDegree, pJpegQuality, false);
	}
	
	/**
	 * Draws a text watermark on the source and replaces the source with the result, using the same
	 * canvas, "New_" temporary file and finally-block swap as setImageWaterMark. With a nonzero
	 * pDegree the text is rotated about the image centre and centred there, ignoring alignment and
	 * margins; with 0 the alignment rules place the text box.
	 */
	public static void setTextWaterMark(String pSourceFile, TextWaterMarkVo pTextWaterMark, String pVAlignFrom, int pVMargin, String pHAlignFrom, int pHMargin, int pTransparency, int pDegree, float pJpegQuality, boolean bAllowCMYK) throws Exception{		
		if(ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))){
			File orgFile = new File(pSourceFile);
			if(orgFile.exists()){
				Graphics2D g2d = null;
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				String strNewFileFullPathName = "";
				boolean bWritten = false;
				try {					
					 // 원본 이미지에서 읽어 오기
					BufferedImage img = ImageApi.getBufferedImage(pSourceFile, bAllowCMYK, "setTextWaterMark");
					
					Dimension dSize = null;
					if(img != null){
						dSize = new Dimension(img.getWidth(), img.getHeight());
					}else{
						dSize = ImageApi.getImageSize(pSourceFile);
					}
					
					int iImgWidth = dSize.width;
					int iImgHeight = dSize.height;

					if(img != null){
						// 원본 이미지 정보로 새로운 BufferedImage 만들어 원본 이미지 그리기
						String sOrgFileExt = ImageApi.getFileExtension(pSourceFile);
						
						BufferedImage bImage = new BufferedImage(iImgWidth, iImgHeight, img.getTransparency() == 1 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
						
						g2d = bImage.createGraphics();
						
						g2d.drawImage(img, 0, 0, iImgWidth, iImgHeight, null);
						
						// Empty text leaves the canvas as drawn, so the source is only re-encoded.
						if(pTextWaterMark.getWaterMarkText().length() > 0){
							// A size of zero or less is written back to the value object as 12, so
							// the caller's object sees the change.
							if(pTextWaterMark.getFontSize() <= 0){
								pTextWaterMark.setFontSize(12);
							}
							g2d.setFont(new Font(pTextWaterMark.getFontName(), Font.BOLD, pTextWaterMark.getFontSize()));
							
							// 투명도 적용
							if(pTransparency > 100){
								pTransparency = 100;
							}
							// Transparency becomes an alpha from 0 to 255 with integer division:
							// 30 gives 255 - 7650/100 = 255 - 76 = 179. A negative input gives
							// more than 255, which the Color constructor rejects.
							pTransparency = 255 - 255 * pTransparency / 100;
							
							int nB = 0;
							int nG = 0;
							int nR = 0;
							// The colour must be exactly six hex digits RRGGBB, e.g. "FF8000"
							// gives 255, 128, 0; any other length leaves black, and non-hex digits
							// throw NumberFormatException.
							if(pTextWaterMark.getFontColor() != null && pTextWaterMark.getFontColor().length() == 6){
								nR = hexToInt(pTextWaterMark.getFontColor().substring(0,2));
								nG = hexToInt(pTextWaterMark.getFontColor().substring(2,4));
								nB = hexToInt(pTextWaterMark.getFontColor().substring(4,6));
							}
							
							Color fontC = new Color(nR, nG, nB, pTransparency);
							
							// The metrics come from the bold font just set, so width and height
							// match the drawn text.
							FontMetrics fm = g2d.getFontMetrics();
							int iFontWidth = fm.stringWidth(pTextWaterMark.getWaterMarkText());
							int iFontHeight = fm.getHeight();
							
							// These margins measure to the top of the text box, because the
							// zero-degree branch below moves the origin down by the ascent before
							// drawString places the baseline. MIDDLE with height 600 and text
							// height 20 gives y = 290.
							if(pVAlignFrom.equals("BOTTOM")){
								pVMargin = iImgHeight - pVMargin - iFontHeight;
							}else if(pVAlignFrom.equals("MIDDLE")){
								pVMargin = (int)((iImgHeight - iFontHeight) / 2);
							}
							
							if(pHAlignFrom.equals("RIGHT")){
								pHMargin = iImgWidth - pHMargin - iFontWidth;
							}else if(pHAlignFrom.equals("CENTER")){
								pHMargin = (int)((iImgWidth - iFontWidth) / 2);
							}	
							
							if(pDegree != 0){					
								// Centring on the rotation origin: x is minus half the text width,
								// and a baseline at ascent minus half the height puts the middle
								// of the text box on the origin.
								pHMargin = -(int)(iFontWidth / 2); //워터마크를 중해 미들로 맞추기 위해.
								pVMargin = fm.getAscent() - (int)(iFontHeight / 2); //워터마크를 중해 미들로 맞추기 위해.								
								
								double angle = (double) pDegree;
								
								// The test holds when pDegree is 45 plus a multiple of 90 (45,
								// 135, 225, 315). Those values are replaced by the image diagonal:
								// for 800 by 600, 45 becomes atan(0.75) = 36.87 degrees and 135
								// becomes 90 + 90 - 36.87 = 143.13. Any other degree is used
								// unchanged.
								int nDe = pDegree / 90;
								if(pDegree == 45 || pDegree == 45 + nDe * 90){
									if (nDe % 2 == 0) {	//0, 180
										angle = Math.atan((double) iImgHeight/ (double) iImgWidth) * (180/Math.PI) + nDe * 90;
									} else {	//90, 270 
			                			angle = nDe * 90 + 90 - Math.atan((double) iImgHeight/ (double) iImgWidth) * (180/Math.PI);
			                		}
			                		                		
								}
								
								// The origin moves to the image centre, so the rotation and the
								// centred text above pivot there.
								float t_x = (float) (iImgWidth / 2.0);
								float t_y = (float) (iImgHeight / 2.0);
								
								g2d.translate(t_x, t_y); 
				                // Graphics2D.rotate takes radians, and with y pointing down a
				                // positive angle turns the text clockwise on screen.
				                g2d.rotate((float) (angle * Math.PI / 180));
							}else{
								// Without rotation the origin moves down by the ascent, so the y
								// margin marks the top of the text rather than its baseline.
								g2d.translate(0, fm.getAscent());
							}
							
							// The colour carries the alpha computed above; with the default
							// composite the text blends over the picture.
							g2d.setColor(fontC);
														
							//워터마크 출력
							g2d.drawString(pTextWaterMark.getWaterMarkText(), pHMargin, pVMargin);
						} 					
	
						// 새로 생성한 파일에 쓰기
						strNewFileFullPathName = pSourceFile + "New_";
						// Same "New_" temporary file and finally-block swap as setImageWaterMark.
						File of = new File(strNewFileFullPathName);
						
						fos = new FileOutputStream(of);
						bos = new BufferedOutputStream(fos);
						
						if(sOrgFileExt.equalsIgnoreCase("jpg")){
							ImageApi.writeJpg(bImage, pJpegQuality / 100f, bos);
						}else{
							ImageApi.writeEtc(bImage, bos, sOrgFileExt);
						}
						bWritten = true;
					}	 
				}catch (Exception ex){
					throw new Exception("[Image API Error] setTextWaterMark: " + ex.getMessage().replace("java.lang.Exception: ", ""));
				}finally{
					if(bos != null){
						bos.close();
					}
					if(fos != null){
						fos.close();
					}
					if(g2d != null){
						g2d.dispose();
					}
					if(bWritten){
						orgFile.delete();
						ImageApi.fileMoveEx(strNewFileFullPathName, pSourceFile, true);
					}
				}
			}
		}
	}
	
	/**
	 * Reads width and height of a file; an extension equal to "bmp" is decoded with ImageIO, all
	 * others through ImageIcon. On the ImageIcon path a file that cannot be loaded reports -1 for
	 * both values rather than throwing.
	 */
	public static Dimension getImageSize(String pSourceFile) throws Exception{
		Dimension dSize = new Dimension(0, 0);
		
		BufferedImage bImage = null;
		Image image = null;
		
		try {
			String strExtension = RaonUtils.getFileExtension(pSourceFile);
			
			// The comparison is case-sensitive on the value RaonUtils.getFileExtension returns, so
			// only that exact "bmp" form takes the ImageIO path.
			if(!strExtension.equals("") && strExtension.equals("bmp")){
				bImage = ImageIO.read(new File(pSourceFile));
				dSize.setSize(bImage.getWidth(), bImage.getHeight());
			}else{
				image = new ImageIcon(pSourceFile).getImage();
				int iWidth = image.getWidth(null);
				int iHeight = image.getHeight(null);
				dSize.setSize(iWidth, iHeight);
			}
		}catch(Exception ex){
			throw new Exception("[Image API Error] getImageSize: " + ex.getMessage().replace("java.lang.Exception: ", ""));
		} finally{
			bImage = null;
			image = null;
		}
		
		return dSize;
	}
	
	/**
	 * Overloads of makeCropImage with quality 100 and CMYK refused.
	 */
	public static String makeCropImage(String pSourceFile, String pSuffix, int pLeftCrop, int pRightCrop, int pTopCrop, int pBottomCrop, boolean pDeleteOldFile) throws Exception{
		return ImageApi.makeCropImage(pSourceFile, pSuffix, pLeftCrop, pRightCrop, pTopCrop, pBottomCrop, pDeleteOldFile, 100f);
	}
	
	public static String makeCropImage(String pSourceFile, String pSuffix, int pLeftCrop, int pRightCrop, int pTopCrop, int pBottomCrop, boolean pDeleteOldFile, float pJpegQuality) throws Exception{
		return ImageApi.makeCropImage(pSourceFile, pSuffix, pLeftCrop, pRightCrop, pTopCrop, pBottomCrop, pDeleteOldFile, pJpegQuality, false);
	}
	
	/**
	 * Cuts the given number of pixels off each edge into a sibling file and returns the path
	 * produced, with the same suffix, UUID and move rules as makeThumbnail. Unlike makeThumbnail,
	 * an undecodable source raises an error instead of returning "".
	 */
	public static String makeCropImage(String pSourceFile, String pSuffix, int pLeftCrop, int pRightCrop, int pTopCrop, int pBottomCrop, boolean pDeleteOldFile, float pJpegQuality, boolean bAllowCMYK) throws Exception{
		String strReturnValue = "";
		
		if(ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))){
			try{
				int iPosition;
				String strNewFilePathName = "";
				String fileName = pSourceFile.substring(pSourceFile.lastIndexOf("\\") + 1, pSourceFile.length());

				if(pDeleteOldFile && (pSuffix == null || pSuffix.equals(""))){
					iPosition = pSourceFile.lastIndexOf(".");
					strNewFilePathName = pSourceFile.substring(0, iPosition);
					strNewFilePathName += "_" + UUID.randomUUID().toString();
					strNewFilePathName += pSourceFile.substring(iPosition);
				}else{
					iPosition = pSourceFile.lastIndexOf(".");
					strNewFilePathName = pSourceFile.substring(0, iPosition);
					strNewFilePathName += pSuffix;
					strNewFilePathName += pSourceFile.substring(iPosition);
				}
				
				String strFileExt = ImageApi.getFileExtension(pSourceFile).replaceAll("\\.", "").toLowerCase();
				
				// The crop margins and the CMYK flag are passed through; the helper decodes the
				// source itself.
				if(ImageApi.imageResizeFromStartPosition(pSourceFile, strNewFilePathName, pLeftCrop, pRightCrop, pTopCrop, pBottomCrop, strFileExt, pJpegQuality, bAllowCMYK)){
					if(pDeleteOldFile){
						File file = new File(pSourceFile);
						file.delete();
						if(RaonUtils.getNullOrEmpty(pSuffix)){
							ImageApi.fileMoveEx(strNewFilePathName, pSourceFile, true);
						}
						strReturnValue = RaonUtils.getNullOrEmpty(pSuffix) ? pSourceFile : strNewFilePathName;
					}else{
						strReturnValue = strNewFilePathName;
					}
				}else{
					strReturnValue = "";
					throw new Exception("\"" + fileName + "\" is not image file (img is null)");
				}
			}catch (Exception ex){
				throw new Exception("[Image API Error] makeCropImage: " + ex.getMessage().replace("java.lang.Exception: ", ""));
			}
		}
		
		return strReturnValue;
	}
	
	/**
	 * Overloads of makeCropImageEX with quality 100 and CMYK refused.
	 */
	public static String makeCropImageEX(String pSourceFile, String pNewFileName, int pLeftCrop, int pRightCrop, int pTopCrop, int pBottomCrop, boolean pDeleteOldFile) throws Exception{
		return ImageApi.makeCropImageEX(pSourceFile, pNewFileName, pLeftCrop, pRightCrop, pTopCrop, pBottomCrop, pDeleteOldFile, 100f);
	}
	
	public static String makeCropImageEX(String pSourceFile, String pNewFileName, int pLeftCrop, int pRightCrop, int pTopCrop, int pBottomCrop, boolean pDeleteOldFile, float pJpegQuality) throws Exception{
		return ImageApi.makeCropImageEX(pSourceFile, pNewFileName, pLeftCrop, pRightCrop, pTopCrop, pBottomCrop, pDeleteOldFile, pJpegQuality, false);
	}
	
	/**
	 * Crops the source into the caller's named file, creating its directory first, and returns
	 * that name; the output format follows the new name's extension and the source is deleted only
	 * after a successful write.
	 */
	public static String makeCropImageEX(String pSourceFile, String pNewFileName, int pLeftCrop, int pRightCrop, int pTopCrop, int pBottomCrop, boolean pDeleteOldFile, float pJpegQuality, boolean bAllowCMYK) throws Exception{
		String strReturnValue = "";
		
		if(pNewFileName.indexOf("\\\\") == 0){
			pNewFileName = CommonUtils.getBackslashReplace(pNewFileName);
		}else{
			pNewFileName = pNewFileName.replaceAll("\\\\", "/");
		}
		// Both branches cut the directory at the last "/"; a name with no "/" at this point makes
		// substring throw StringIndexOutOfBoundsException before any image work.
		String strNewPath = pNewFileName.substring(0, pNewFileName.lastIndexOf("/"));
		
		File fNewPath = new File(strNewPath);
		if(!fNewPath.exists()){
			fNewPath.mkdirs();
		}
		
		if(ImageApi.checkImageFormat(ImageApi.getFileExtension(pSourceFile))){		
			String convertFormat = ImageApi.getFileExtension(pNewFileName).replaceAll("\\.", "").toLowerCase();
			
			try{
				if(ImageApi.imageResizeFromStartPosition(pSourceFile, pNewFileName, pLeftCrop, pRightCrop, pTopCrop, pBottomCrop, convertFormat, pJpegQuality, bAllowCMYK)){
					if(pDeleteOldFile){
						File file = new File(pSourceFile);
						file.delete();
					}
					strReturnValue = pNewFileName;
				}
			}catch (Exception ex){
				throw new Exception("[Image API Error] makeCropImageEX: " + ex.getMessage().replace("java.lang.Exception: ", ""));
			}
		}
		
		return strReturnValue;
	}
	
	/**
	 * The extension is lowercased and stripped of dots, then matched against whole entries of
	 * IMAGE_EXTENSION.
	 */
	private static boolean checkImageFormat(String pFileExt) throws Exception{
		boolean bReturnValue = false;
		
		try{
			// Example: ".PNG" becomes "png" and is found as ",png," in the comma-wrapped list. An
			// empty extension searches for ",,", which never occurs, so names without a dot are
			// rejected.
			pFileExt = pFileExt.toLowerCase().replaceAll("\\.", "");
			
			int iPosition = ("," + ImageApi.IMAGE_EXTENSION + ",").indexOf("," + pFileExt + ",");
			if(iPosition > -1){
				bReturnValue = true;
			}
		}catch (Exception ex){
			throw new Exception("[Image API Error] checkImageFormat: " + ex.getMessage().replace("java.lang.Exception: ", ""));
		}
		
		return bReturnValue;
	}
	
	/**
	 * Parses two hex digits of a colour channel, e.g. "80" gives 128; an empty string gives 0 and
	 * non-hex text throws NumberFormatException.
	 */
	private static int hexToInt(String pHex){
		int iReturnValue = 0;
		
		if(pHex.length() > 0){
			iReturnValue = Integer.parseInt(pHex, 16);
		}
		
		return iReturnValue;	
	}
	
	/**
	 * Softens an image before downscaling in imageResize. The image is first copied into an ARGB
	 * buffer so ConvolveOp gets a known pixel layout, then a 3 by 3 box filter replaces each pixel
	 * with the average of itself and its eight neighbours.
	 */
	private static BufferedImage blurImage(BufferedImage image) {
		BufferedImage tempImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = tempImg.getGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
	
		// Nine weights of 1/9 sum to 1, so overall brightness is kept.
		float ninth = 1.0f/9.0f;
		float[] blurKernel = {
				ninth, ninth, ninth, 
				ninth, ninth, ninth, 
				ninth, ninth, ninth
		};
	
		Map map = new HashMap();	
	
		map.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		map.put(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
		map.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		RenderingHints hints = new RenderingHints(map);
	
		// EDGE_NO_OP copies the one-pixel border unchanged, since those pixels lack a full
		// neighbourhood.
		BufferedImageOp op = new ConvolveOp(new Kernel(3, 3, blurKernel), ConvolveOp.EDGE_NO_OP, hints);
	
		// A null destination lets filter create a compatible image of the same size.
		return op.filter(tempImg, null);
	}
	
	/**
	 * Draws img at pNewSize and encodes it into pNewFileName, returning true when written and
	 * false, with no file created, when img is null. A basic path is used when antialiasing is off
	 * or a non-opaque source goes to JPEG; otherwise a quality path keeps the source's image type,
	 * blurs before shrinking and sets bilinear hints. The output file is opened before drawing, so
	 * a failure while drawing or encoding leaves a partial file at that path.
	 */
	@SuppressWarnings("unused")
	private static boolean imageResize(BufferedImage img, final String pNewFileName, final Dimension pNewSize, String pConvertFormat, final float pJpegQuality, boolean bAntialiasing) throws Exception{
		boolean bIsConvert = false;

		FileOutputStream resizeFos = null;
		BufferedOutputStream bos = null;
		
		try{
			// 변환할 사이즈의 가로와 세로 값으로 빈 BufferedImage를 생성한다.
			if(img != null){
				// 새로 생성한 파일에 쓰기
				File resize_file = new File(pNewFileName);
				resizeFos = new FileOutputStream(resize_file);
				bos = new BufferedOutputStream(resizeFos);
				
				BufferedImage resizedImage = null;
				Graphics2D g2d = null;
				// Example: a PNG with alpha resized to "jpg" always takes this path, even with
				// antialiasing on, so its alpha is flattened onto an RGB canvas.
				if((img.getTransparency() != Transparency.OPAQUE && pConvertFormat.equals("jpg")) || !bAntialiasing)
                {
					// 포맷으로 이미지 타입을 구한다.
					int type = BufferedImage.TYPE_INT_RGB;
					// JPEG output or an opaque source gets RGB; only a non-JPEG target with a
					// non-opaque source keeps ARGB.
					if(pConvertFormat.equals("jpg") || img.getTransparency() == Transparency.OPAQUE){
						type = BufferedImage.TYPE_INT_RGB;
					}else{
						type = BufferedImage.TYPE_INT_ARGB;
					}
					
					resizedImage = new BufferedImage(pNewSize.width, pNewSize.height, type);
					
                	g2d = resizedImage.createGraphics();
                	
                	if(pConvertFormat.equals("jpg")){
                		// The white background colour fills transparent areas, so they appear
                		// white in the JPEG.
                		g2d.drawImage(img, 0, 0, pNewSize.width, pNewSize.height, Color.WHITE, null);
                	}else{
                		g2d.drawImage(img, 0, 0, pNewSize.width, pNewSize.height, null);
                	}
                }else{
                	// TYPE_CUSTOM (0) cannot be constructed, so such sources get ARGB; any other
                	// type is reused as is.
                	int type = img.getType() == 0? BufferedImage.TYPE_INT_ARGB : img.getType();
                	
                	// Indexed images reuse the source palette through its IndexColorModel, so
                	// GIF-style colours survive; they are neither blurred nor given smoothing
                	// hints.
                	if(type == BufferedImage.TYPE_BYTE_INDEXED){
                		IndexColorModel icm = (IndexColorModel) img.getColorModel();
                		resizedImage = new BufferedImage(pNewSize.width, pNewSize.height, type, icm);
                	}else{
                    	resizedImage = new BufferedImage(pNewSize.width, pNewSize.height, type);
                    	
                    	// Blur only when a dimension shrinks, e.g. 800 by 600 to 200 by 150;
                    	// enlarging draws the original pixels directly.
                    	if(img.getWidth() > pNewSize.width || img.getHeight() > pNewSize.height){
                    		// 축소하는 경우 블러 처리를 먼저 적용
                    		img = ImageApi.blurImage(img);
                        }
                	}
                	
                	g2d = resizedImage.createGraphics();
                	// Src replaces target pixels, alpha included, instead of blending them with
                	// the empty canvas.
                	g2d.setComposite(AlphaComposite.Src);
                	
                	if(type != BufferedImage.TYPE_BYTE_INDEXED){
                		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    	g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);                    		
                	}                	
                	
                	g2d.drawImage(img, 0, 0, pNewSize.width, pNewSize.height, null);
                }
				// All drawing is finished here, so the graphics context is released before
				// encoding.
				g2d.dispose();
                
                // Only the exact lowercase "jpg" reaches writeJpg; the callers lowercase the
                // format beforehand.
                if(pConvertFormat.equals("jpg")){
                	ImageApi.writeJpg(resizedImage, pJpegQuality / 100f, bos);
                }else{
                	ImageApi.writeEtc(resizedImage, bos, pConvertFormat);
                }
                
                bIsConvert = true;
			}else{
				bIsConvert = false;
			}
		} catch (Exception ex){
			throw new Exception("[Image API Error] imageResize: " + ex.getMessage().replace("java.lang.Exception: ", ""));
		}finally{
			// The streams close on every path, the buffered one first so its pending bytes reach
			// the file.
			if(bos != null){
				bos.close();
			}
			if(resizeFos != null){
				resizeFos.close();
			}
		}
		
		return bIsConvert;
	}
	
	/**
	 * Crops pSourceFile into pNewFileName and returns true when written, or false without creating
	 * a file when no image was decoded. The whole source is drawn onto an RGB or ARGB canvas, then
	 * a sub-rectangle is cut out and encoded.
	 */
	@SuppressWarnings("unused")
	private static boolean imageResizeFromStartPosition(String pSourceFile, String pNewFileName, int pLeftCrop, int pRightCrop, int pTopCrop, int pBottomCrop, String pConvertFormat, float pJpegQuality, boolean bAllowCMYK) throws Exception{
		boolean bIsConvert = false;
		
		FileOutputStream resizeFos = null;
		BufferedOutputStream bos = null;
		
		try{
			// CMYK refusals and other prefixed errors from the loader surface through the catch
			// below without a second prefix.
			BufferedImage img = ImageApi.getBufferedImage(pSourceFile, bAllowCMYK, "imageResizeFromStartPosition");
			
			File file = new File(pSourceFile);
			
			Dimension orgSize = null;
			if(img != null){
				orgSize = new Dimension(img.getWidth(), img.getHeight());
			}else{
				orgSize = ImageApi.getImageSize(pSourceFile);
			}
			
			// The kept rectangle starts at (left, top) and loses left+right columns and top+bottom
			// rows: 800 by 600 with crops 10, 20, 30, 40 keeps x=10, y=30, 770 by 530. Crops that
			// make width or height zero or negative, or run past an edge, make getSubimage throw
			// RasterFormatException.
			int iXResion = pLeftCrop;
			int iYResion = pTopCrop;
			int iWidth = orgSize.width - pLeftCrop - pRightCrop;
			int iHeight = orgSize.height - pTopCrop - pBottomCrop;

			if(img != null){
				// 새로 생성한 파일에 쓰기
				File resize_file = new File(pNewFileName);
				resizeFos = new FileOutputStream(resize_file);
				bos = new BufferedOutputStream(resizeFos);
				
				// 포맷으로 이미지 타입을 구한다.
				int type = BufferedImage.TYPE_INT_RGB;
				// Same type rule as the basic resize path: RGB for JPEG or opaque sources, ARGB
				// otherwise.
				if(pConvertFormat.equals("jpg") || img.getTransparency() == Transparency.OPAQUE){
					type = BufferedImage.TYPE_INT_RGB;
				}else{
					type = BufferedImage.TYPE_INT_ARGB;
				}
				
				BufferedImage bimg = new BufferedImage(orgSize.width, orgSize.height, type);
				Graphics2D g2d = bimg.createGraphics();
				
				if(pConvertFormat.equals("jpg")){
					// White fills transparent areas before JPEG encoding.
					g2d.drawImage(img, 0, 0, orgSize.width, orgSize.height, Color.WHITE, null);
				}else{
					g2d.drawImage(img, 0, 0, orgSize.width, orgSize.height, null);
				}
				
				//  시작 좌표(x, y)에서 부터 가로, 세로 넓이로 하위 이미지를 생성한다.
				bimg = bimg.getSubimage(iXResion, iYResion, iWidth, iHeight);
                
                // The subimage shares the canvas data, so cutting it copies no pixels; only the
                // kept rectangle is encoded.
                if(pConvertFormat.equals("jpg")){
                	ImageApi.writeJpg(bimg, pJpegQuality / 100f, bos);
                }else{
                	ImageApi.writeEtc(bimg, bos, pConvertFormat);
                }
                
                g2d.dispose();
                
				bIsConvert = true;
			}else{
				bIsConvert = false;
			}
		}catch (Exception ex){
			// Prefixed messages pass through unchanged so they are not prefixed twice; everything
			// else gets this method's name.
			if(ex.getMessage().indexOf("[Image API Error]") > -1){
				throw new Exception(ex.getMessage());
			}else{
				throw new Exception("[Image API Error] imageResizeFromStartPosition: " + ex.getMessage().replace("java.lang.Exception: ", ""));
			}
			
		} finally{
			if(bos != null){
				bos.close();
			}
			if(resizeFos != null){
				resizeFos.close();
			}
		}
		
		return bIsConvert;
	}	
	
	/**
	 * Same sizing rules as getImageNewSizeNoException, applied to dimensions read from the file by
	 * getImageSize.
	 */
	private static Dimension getImageNewSize(String pSourceFile, int pNewWidth, int pNewHeight, boolean pIsSizeOver) throws Exception{
		Dimension dSize = new Dimension(0, 0);
		
		try{
			dSize = ImageApi.getImageSize(pSourceFile);
			
			int iImgWidth = dSize.width;
			int iImgHeight = dSize.height;
			
			// Asking for 0 by 0 keeps the original size.
			if((pNewWidth + pNewHeight) == 0){
				return dSize;
			}
			
			if(pIsSizeOver){ // 이미지 사이즈를 넘길때의 처리
				if(pNewWidth == 0){
					pNewWidth =  (int)(iImgWidth * (float)(pNewHeight / (iImgHeight * 1.0)));
				}
				
				if(pNewHeight == 0){
					pNewHeight = (int)(iImgHeight * (float)(pNewWidth / (iImgWidth * 1.0)));
				}
			}else{ // 이미지 사이즈를 넘기지 않을경우의 처리
				if(pNewWidth == 0 || pNewWidth > iImgWidth){
					if(pNewWidth == 0 && (pNewHeight > 0 && pNewHeight < iImgHeight)){
						pNewWidth =  (int)(iImgWidth * (float)(pNewHeight / (iImgHeight * 1.0)));
					}else{
						pNewWidth = iImgWidth;
					}
				}
				
				if(pNewHeight == 0 || pNewHeight > iImgHeight){
					if(pNewHeight == 0 && (pNewWidth > 0 && pNewWidth < iImgWidth)){
						pNewHeight = (int)(iImgHeight * (float)(pNewWidth / (iImgWidth * 1.0)));
					}else{
						pNewHeight = iImgHeight;
					}			
				}
			}
	
			dSize.width = pNewWidth;
			dSize.height = pNewHeight;
		}catch (Exception ex){
			throw new Exception("[Image API Error] getImageNewSize: " + ex.getMessage().replace("java.lang.Exception: ", ""));
		}
		
		return dSize;
	}
	
	/**
	 * Computes the output size from the source size and the requested width and height, writing
	 * the result into dSize and returning that same object. The branches below are traced for an
	 * 800 by 600 source.
	 */
	public static Dimension getImageNewSizeNoException(Dimension dSize, int pNewWidth, int pNewHeight, boolean pIsSizeOver) throws Exception{		
		try{			
			int iImgWidth = dSize.width;
			int iImgHeight = dSize.height;
			
			// A request of 0 by 0 returns the given Dimension untouched.
			if((pNewWidth + pNewHeight) == 0){
				return dSize;
			}
			
			// pIsSizeOver true keeps any requested value, even beyond the source, and derives a 0
			// dimension from the other: width 0 with height 300 gives 800 * 0.5 = 400, and height
			// 1200 gives width 1600.
			if(pIsSizeOver){ //이미지 사이즈를 넘길때의 처리
				if(pNewWidth == 0){
					// The ratio is taken in double precision and the product truncated by the int
					// cast: height 333 gives 800 * 0.555 = 444.
					pNewWidth =  (int)(iImgWidth * (float)(pNewHeight / (iImgHeight * 1.0)));
				}
				
				if(pNewHeight == 0){
					pNewHeight = (int)(iImgHeight * (float)(pNewWidth / (iImgWidth * 1.0)));
				}
			}else{ // 이미지 사이즈를 넘기지 않을경우의 처리
				// pIsSizeOver false never grows: a width of 0 or above 800 becomes proportional
				// only when the height lies between 1 and 599, otherwise it becomes 800. A request
				// of 0 by 300 gives 400 by 300.
				if(pNewWidth == 0 || pNewWidth > iImgWidth){
					if(pNewWidth == 0 && (pNewHeight > 0 && pNewHeight < iImgHeight)){
						pNewWidth =  (int)(iImgWidth * (float)(pNewHeight / (iImgHeight * 1.0)));
					}else{
						pNewWidth = iImgWidth;
					}
				}
				
				// The height rule runs after the width is settled: 1000 by 0 clamps the width to
				// 800, then the height, with the width not below 800, becomes 600; 400 by 0 gives
				// 400 by 300; 100 by 100 is kept as asked, since the aspect ratio is not enforced.
				if(pNewHeight == 0 || pNewHeight > iImgHeight){
					if(pNewHeight == 0 && (pNewWidth > 0 && pNewWidth < iImgWidth)){
						pNewHeight = (int)(iImgHeight * (float)(pNewWidth / (iImgWidth * 1.0)));
					}else{
						pNewHeight = iImgHeight;
					}				
				}
			}
	
			dSize.width = pNewWidth;
			dSize.height = pNewHeight;
		}catch (Exception ex){
			throw new Exception("[Image API Error] getImageNewSize: " + ex.getMessage().replace("java.lang.Exception: ", ""));
		}
		
		return dSize;
	}
	
	/**
	 * Scales the file's dimensions by pPercent and truncates: 50 on 801 by 601 gives 400 by 300.
	 * Values below 0.1 are raised to 0.1, yet a tiny percent can still give 0, e.g. 0.1 of 800 is
	 * 0.8, truncated to 0, which the BufferedImage constructor in imageResize rejects.
	 */
	@SuppressWarnings("unused")
	private static Dimension getImageSizeByPercent(String pSourceFile, float pPercent) throws Exception{
		Dimension dSize = new Dimension(0, 0);
		
		String fileName = pSourceFile.substring(pSourceFile.lastIndexOf("\\") + 1, pSourceFile.length());
		
		if(pPercent < 0.1){
			pPercent = 0.1f;
		}
		
		File file = new File(pSourceFile);
		
		try{
			if(!file.exists()){
				throw new Exception("\"" + fileName + "\" File Not Found");
			}			
			
			dSize = ImageApi.getImageSize(pSourceFile);
			
			dSize.width 	= (int)((float)dSize.width * (float)pPercent / 100f);
			dSize.height 	= (int)((float)dSize.height * (float)pPercent / 100f);
		}catch (Exception ex){
			throw new Exception("[Image API Error] getImageSizeByPercent: " + ex.getMessage().replace("java.lang.Exception: ", ""));
		}
		
		return dSize;
	}
	
	/**
	 * Same scaling as getImageSizeByPercent, applied in place to the given Dimension; the file
	 * must still exist, though its pixels are not read again.
	 */
	@SuppressWarnings("unused")
	private static Dimension getImageSizeByPercentNoException(Dimension dSize, String pSourceFile, float pPercent) throws Exception{
		String fileName = pSourceFile.substring(pSourceFile.lastIndexOf("\\") + 1, pSourceFile.length());
		
		if(pPercent < 0.1){
			pPercent = 0.1f;
		}
		
		File file = new File(pSourceFile);
		
		try{
			if(!file.exists()){
				throw new Exception("\"" + fileName + "\" File Not Found");
			}			
				
			dSize.width 	= (int)((float)dSize.width * (float)pPercent / 100f);
			dSize.height 	= (int)((float)dSize.height * (float)pPercent / 100f);
		}catch (Exception ex){
			throw new Exception("[Image API Error] getImageSizeByPercent: " + ex.getMessage().replace("java.lang.Exception: ", ""));
		}
		
		return dSize;
	}
	
	/**
	 * Returns the text after the last dot, without the dot and not lowercased; no dot gives "".
	 * The dot is searched in the whole path, so a dotted directory with a dotless file name yields
	 * a tail containing "/".
	 */
	private static String getFileExtension(String pSourceFile){
		String strReturnValue = "";
		
		if(pSourceFile.length() > 0){
			int idx = pSourceFile.lastIndexOf(".");
			if(idx > -1){
				strReturnValue = pSourceFile.substring(idx + 1);
			}
		}
		
		return strReturnValue;
	}
	
	/**
	 * Identifies the format from the file contents: the first ImageIO reader that accepts the
	 * stream supplies its format name, lowercased, with "jpeg" mapped to "jpg". An unrecognised
	 * file gives "" and a missing file an error.
	 */
	public static String getImageFormat(String pSourceFile) throws Exception{
		String strReturnValue = "";
		
		try{
			File file = new File(pSourceFile);
			String fileName = pSourceFile.substring(pSourceFile.lastIndexOf("\\") + 1, pSourceFile.length());
			
			if(!file.exists()){
				throw new Exception("\"" + fileName + "\" File Not Found");
			}
			
			String strFormatName = "";
			
			// The stream is only probed; the reader is never given input and serves just for its
			// name.
			ImageInputStream iis = ImageIO.createImageInputStream(file);
			Iterator iter = ImageIO.getImageReaders(iis);
			
			if(!iter.hasNext()){
				iis.close();
			}else{
				ImageReader reader = (ImageReader) iter.next();
				iis.close();
				
				strFormatName = reader.getFormatName();
				if(strFormatName != null){
					strFormatName = strFormatName.toLowerCase();
				}				
			}
	
			strReturnValue = strFormatName;
			if(strReturnValue.equals("jpeg")){
				strReturnValue = "jpg";
			}
		}catch(Exception ex){
			throw new Exception("[Image API Error] getImageFormat: " + ex.getMessage().replace("java.lang.Exception: ", ""));
		}
		
		return strReturnValue;
	}
	
	
	/**
	 * Optimizes in place at quality 70 with no size target (-1).
	 */
	public static void optimizeImage(String pSourceFile) throws Exception{
		ImageApi.optimizeImage(pSourceFile, null, 70f, -1);
	}
	
	/**
	 * In place on a local file with the caller's quality and size target.
	 */
	public static void optimizeImage(String pSourceFile, float pJpegQuality, int pFixedSize) throws Exception{
		ImageApi.optimizeImage(pSourceFile, null, pJpegQuality, pFixedSize);
	}
	
	/**
	 * In place over SMB with the given credentials, quality 70 and no size target.
	 */
	public static void optimizeImage(String pSourceFile, NtlmPasswordAuthentication pNtlmAuth) throws Exception{
		ImageApi.optimizeImage(pSourceFile, pNtlmAuth, 70f, -1);
	}
	
	/**
	 * Every in-place form delegates with the same path as source and destination.
	 */
	public static void optimizeImage(String pSourceFile, NtlmPasswordAuthentication pNtlmAuth, float pJpegQuality, int pFixedSize) throws Exception{
		ImageApi.optimizeImageEX(pSourceFile, pSourceFile, pNtlmAuth, pJpegQuality, pFixedSize);
	}
	
	/**
	 * Local, quality 70 and no size target, writing to pNewFileName.
	 */
	public static void optimizeImageEX(String pSourceFile, String pNewFileName) throws Exception{
		ImageApi.optimizeImageEX(pSourceFile, pNewFileName, null, 70f, -1);
	}
	
	public static void optimizeImageEX(String pSourceFile, String pNewFileName, float pJpegQuality, int pFixedSize) throws Exception{
		ImageApi.optimizeImageEX(pSourceFile, pNewFileName, null, pJpegQuality, pFixedSize);
	}
	
	public static void optimizeImageEX(String pSourceFile, String pNewFileName, NtlmPasswordAuthentication pNtlmAuth) throws Exception{
		ImageApi.optimizeImageEX(pSourceFile, pNewFileName, pNtlmAuth, 70f, -1);
	}
	
	public static void optimizeImageEX(String pSourceFile, String pNewFileName, NtlmPasswordAuthentication pNtlmAuth, float pJpegQuality, int pFixedSize) throws Exception{
		ImageApi.optimizeImageEX(pSourceFile, pNewFileName, pNtlmAuth, pJpegQuality, pFixedSize, false);
	}
	
	/**
	 * Re-encodes a JPEG to shrink it. With pFixedSize above 0 it recompresses in memory at falling
	 * quality until the data drops below pFixedSize bytes or stops changing, then writes the last
	 * result; otherwise it redraws the image and writes it once at pJpegQuality. With credentials
	 * every read and write uses jcifs SMB streams instead of local files.
	 */
	public static void optimizeImageEX(String pSourceFile, String pNewFileName, NtlmPasswordAuthentication pNtlmAuth, float pJpegQuality, int pFixedSize, boolean bAllowCMYK) throws Exception{
		String strOrgFileExt = ImageApi.getFileExtension(pSourceFile);
		
		// Besides the list check the extension must be exactly "jpg": ".JPG" and ".jpeg" return
		// silently with nothing written.
		if(!ImageApi.checkImageFormat(strOrgFileExt) || !strOrgFileExt.equals("jpg")){
			return;
		}
		
		InputStream fis = null;
		OutputStream fos = null;
		BufferedOutputStream bos = null;
		ByteArrayOutputStream baos = null;
		ImageOutputStream ios = null;
		
		BufferedImage inputImg = null;
		
		try{
			if(pNtlmAuth == null){
				inputImg = ImageApi.getBufferedImage(pSourceFile, bAllowCMYK, "optimizeImageEX");
			}else{
				inputImg = ImageApi.getSmbBufferedImage(pSourceFile, pNtlmAuth, bAllowCMYK);
			}
			
			// The size starts as the source's byte length, so a file already below pFixedSize
			// skips the loop entirely.
			long fileSize = 0;
			// With pNtlmAuth set, the pixels, the size and the output go through SMB.
			if(pNtlmAuth == null){
				File inputFile = new File(pSourceFile);
				fileSize = inputFile.length();
			}else{
				SmbFile inputFile = new SmbFile(pSourceFile, pNtlmAuth);
				fileSize = inputFile.length();
			}
			
			if(inputImg == null){
				throw new Exception("[" + pSourceFile + "] File Not Found");
			}

			try {
				int iWidth = inputImg.getWidth();
				int iHeight = inputImg.getHeight();

				int iImageType = inputImg.getType();

				if(pFixedSize > 0){
					byte[] jpgData = null;
					// Each pass encodes the decoded image at the current quality into memory;
					// quality starts at 0.9 whatever pJpegQuality is, which this mode does not
					// use.
					float quality = 0.9f;

					// An IllegalArgumentException from the writer ends the loop quietly; jpgData
					// keeps the last completed encoding, or stays null if none completed.
					try {
						// 목표 사이즈까지 이미지 compress 반복 시도
						while (fileSize >= pFixedSize){
							baos = new ByteArrayOutputStream();
							ios = ImageIO.createImageOutputStream(baos);

							ImageWriter jpgWriter = (ImageWriter)ImageIO.getImageWritersByFormatName("jpg").next();
							ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();
							jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
							jpgWriteParam.setCompressionQuality(quality);

							jpgWriter.setOutput(ios);
							jpgWriter.write(null, new IIOImage(inputImg, null, null), jpgWriteParam);
							jpgWriter.dispose();
							ios.close();
							ios = null;

							jpgData = baos.toByteArray();
							// If a pass produces exactly the previous length the loop stops, even
							// while still above pFixedSize; the first comparison is against the
							// source file length.
							if (fileSize != jpgData.length) {
								fileSize = jpgData.length;

								float orgQuality = quality;
								// Quality falls by 0.03 per pass: 0.90, 0.87, 0.84 and so on.
								quality -= 0.03f;

								// Near the bottom it halves instead of going negative: 0.02 minus
								// 0.03 is -0.01, so quality becomes 0.01, then 0.005, staying
								// above 0.
								if(quality <= 0){
									quality = orgQuality / 2.0f;
								}

							}else{
								break;
							}
						}
					} catch (IllegalArgumentException ie) {

					}finally{
						if(ios != null){
							ios.close();
						}
						if(baos != null){
							baos.close();
						}
					}

					// Null data means no encoding was made, e.g. because the source was already
					// under the target size.
					if (jpgData != null) {
						// 압축한 데이터가 있으면 압축된 데이터로 저장
						if(pNtlmAuth == null){
							File outputFile = new File(pNewFileName);
							fos = new FileOutputStream(outputFile);
						}else{
							SmbFile outputFile = new SmbFile(pNewFileName, pNtlmAuth);
							fos = new SmbFileOutputStream(outputFile);
						}
						
						bos = new BufferedOutputStream(fos);
						// The bytes are already JPEG, so they are written as they are rather than
						// encoded again.
						ios = ImageIO.createImageOutputStream(bos);
						ios.write(jpgData);
						ios.flush();
					} else {
						// In the in-place case nothing is written and the source stays as it is;
						// otherwise its bytes are copied unchanged to the new name in 8 KB blocks.
						if(!pSourceFile.equals(pNewFileName)){
							// 압축한 데이터가 없으면 원본 이미지 데이터를 그대로 복사
							if(pNtlmAuth == null){
								File inputFile = new File(pSourceFile);
								fis = new FileInputStream(inputFile);
								
								File outputFile = new File(pNewFileName);
								fos = new FileOutputStream(outputFile);
							}else{
								SmbFile inputFile = new SmbFile(pSourceFile, pNtlmAuth);
								fis = new SmbFileInputStream(inputFile);
								
								SmbFile outputFile = new SmbFile(pNewFileName, pNtlmAuth);
								fos = new SmbFileOutputStream(outputFile);
							}
							
							bos = new BufferedOutputStream(fos);

							int bytesRead = 0;
							byte[] buffer = new byte[8192];
							while ((bytesRead = fis.read(buffer, 0, buffer.length)) != -1) {
								bos.write(buffer, 0, bytesRead);
							}
						}
					}
				}else{
					// 최적화 데이터로 교체
					if(pNtlmAuth == null){
						// For in-place calls this truncates the source, which is possible only
						// because its pixels were already decoded into inputImg.
						File outputFile = new File(pNewFileName);
						fos = new FileOutputStream(outputFile);
					}else{
						SmbFile outputFile = new SmbFile(pNewFileName, pNtlmAuth);
						fos = new SmbFileOutputStream(outputFile);
					}
					
					bos = new BufferedOutputStream(fos);
					
					// 원본 이미지정보로 새로운 BufferedImage 생성
					BufferedImage bfimg = new BufferedImage(iWidth, iHeight, iImageType);
					
					// The image is redrawn into a fresh buffer of the source's type and that copy
					// is what gets encoded.
					Graphics2D g2d = bfimg.createGraphics();
					g2d.drawImage(inputImg, 0, 0, null);
					
					ImageApi.writeJpg(bfimg, pJpegQuality / 100f, bos);
				}

			} catch (IOException ex) {
				// IOExceptions become Exceptions holding their toString text, without the "[Image
				// API Error]" prefix used elsewhere.
				throw new Exception(ex.toString());
			}
		}catch(IOException ex) {
			throw new Exception(ex.toString());
		}finally{
			// The finally block closes whatever streams are still referenced, readers first, and
			// the buffered writer before the stream it wraps.
			if(fis != null){
				fis.close();
			}
			if(ios != null){
				ios.close();
			}
			if(baos != null){
				baos.close();
			}
			if(bos != null){
				bos.close();
			}
			if(fos != null){
				fos.close();
			}
			inputImg = null;
		}
	}
	
	/**
	 * Decodes a local file with ImageIO and enforces the CMYK rule; ApiType only names the caller
	 * in messages. A null decode or a refused CMYK image throws with the "[Image API Error]"
	 * prefix; any other exception on a .jpg or .jpeg name retries through CMYKJPEGImageReader,
	 * while on other names it is swallowed and null is returned when the read itself failed.
	 */
	public static BufferedImage getBufferedImage(String pSourceFile, boolean bAllowCMYK, String ApiType) throws Exception {	
		BufferedImage image = null;
		
		try {	
			File file = new File(pSourceFile);
			image = ImageIO.read(file);		
			
			if(image == null){
				throw new Exception("[Image API Error] " + ApiType + ": BufferedImage is null.");
			}
			
			// The colour space type tells CMYK apart; with bAllowCMYK true such images are
			// returned as decoded.
			ColorSpace colorSpace = image.getColorModel().getColorSpace();
			if(colorSpace.getType() == ColorSpace.TYPE_CMYK){
				if(!bAllowCMYK){
					throw new Exception("[Image API Error] " + ApiType + ": CMYK Image action is not allowed.");
				}				
			}
						
		} catch (Exception e) {
			// Prefixed messages are rethrown as they are, so a null decode or a CMYK refusal never
			// reaches the JPEG fallback.
			if(e.getMessage().indexOf("[Image API Error]") > -1){
				throw new Exception(e.getMessage());			
			}else if(ImageApi.getFileExtension(pSourceFile).equalsIgnoreCase("jpg") || ImageApi.getFileExtension(pSourceFile).equalsIgnoreCase("jpeg")){
				// The fallback opens its own stream and closes it in finally whether or not the
				// read succeeds.
				ImageInputStream input = ImageIO.createImageInputStream(new File(pSourceFile));
				try{
					image = CMYKJPEGImageReader.read(input, true);
				}finally{
					input.close();
				}
			}			
		}
		
		return image;		
	}
	

	/**
	 * SMB counterpart of getBufferedImage: it decodes from an SmbFileInputStream, returns null
	 * when ImageIO recognises nothing, and applies the CMYK rule only to a decoded image. The
	 * stream is closed in finally on every path.
	 */
	private static BufferedImage getSmbBufferedImage(String pSourceFile, NtlmPasswordAuthentication pNtlmAuth, boolean bAllowCMYK) throws Exception {
		InputStream in = new SmbFileInputStream(new SmbFile(pSourceFile, pNtlmAuth));
		try{
			BufferedImage image = ImageIO.read(in);
			if(image != null && !bAllowCMYK && image.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_CMYK){
				throw new Exception("[Image API Error] optimizeImageEX: CMYK Image action is not allowed.");
			}
			return image;
		}finally{
			in.close();
		}
	}

	/**
	 * Comma-separated, lowercase and without spaces, the form checkImageFormat expects when it
	 * wraps the list in commas; a new entry must follow that form.
	 */
	private static final String IMAGE_EXTENSION = "jpeg,jpg,gif,png,tif,bmp";

	
	/**
	 * Moves a file by trying, in order, File.renameTo, a FileChannel transfer and a plain 8 KB
	 * buffered copy. The input is deleted only when one attempt succeeded and pOldFileDelete is
	 * true; if all fail, nothing is reported to the caller.
	 */
	private static void fileMoveEx(String pInFileName, String pOutFileName, boolean pOldFileDelete) {
		// 1. renameTo(file) 함수 사용
		File file = new File(pInFileName);
		// A successful rename leaves nothing at pInFileName, so the delete at the end then has
		// nothing to remove.
		boolean bMoveFlag = file.renameTo(new File(pOutFileName));
		
		// 2. 위에서 실패한경우 StreamChannel을 사용해서 복사처리.
		if(!bMoveFlag){			
			// The channel copy runs only when the rename failed, which File.renameTo can do, for
			// example, between file systems.
			try{
				FileInputStream fis = new FileInputStream(pInFileName);
			    FileOutputStream fos = new FileOutputStream(pOutFileName);
			  
			    FileChannel fci = fis.getChannel();
			    FileChannel fco = fos.getChannel();
			    long size = fci.size();
			    fci.transferTo(0, size, fco);
			    
			    fis.close();
			    fos.close();
			    
			    bMoveFlag = true;
			}catch(Exception ex1){
				// 3. 위에서도 실패한경우 최종적으로 복사처리.
				
				try{
					// Reached only when the channel copy threw; it copies again from the start,
					// overwriting whatever the channel copy wrote.
					FileInputStream fis = new FileInputStream(pInFileName);
					FileOutputStream fos = new FileOutputStream(pOutFileName);
						
				 	BufferedInputStream bin = new BufferedInputStream(fis);
				    BufferedOutputStream bout = new BufferedOutputStream(fos);
				    
				    int bytesRead = 0;
				    byte[] buffer = new byte[8192];
					while ((bytesRead = bin.read(buffer, 0, buffer.length)) != -1) {
						bout.write(buffer, 0, bytesRead);
					}

					bout.close();
					bin.close();
					fos.close();
					fis.close();
					
					bMoveFlag = true;
				}catch(Exception ex2){
				
				}
			}
		}
		
		// After a copy the input file still exists and is removed here.
		if(bMoveFlag && pOldFileDelete){
			File oldFile = new File(pInFileName);
			oldFile.delete();
		}
	}

	
	/**
	 * Encodes image as JPEG into out using the first writer registered for the "jpeg" suffix.
	 * quality is on a 0 to 1 scale; callers pass their 0 to 100 value divided by 100, so 100
	 * becomes 1.0. The ImageOutputStream wrapping out is closed here, while closing out itself is
	 * left to the caller.
	 */
	private static void writeJpg(BufferedImage image, float quality, OutputStream out) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix("jpeg");
        if (!writers.hasNext())
            throw new IllegalStateException("No writers found");
        ImageWriter writer = (ImageWriter) writers.next();
       	ImageOutputStream ios = ImageIO.createImageOutputStream(out);
      	
       	writer.setOutput(ios);

        ImageWriteParam param = null;
        // A negative quality leaves the parameter null, so the writer's default compression
        // applies. Values above 1, e.g. pJpegQuality 150 giving 1.5, make setCompressionQuality
        // throw IllegalArgumentException.
        if(quality >= 0.0f){
	        // Set the compression quality
	        param = writer.getDefaultWriteParam();
	        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	        param.setCompressionQuality(quality);
        }

        // Write the image
        writer.write(null, new IIOImage(image, null, null), param);

        // Cleanup
        ios.flush();
        ios.close();
        writer.dispose();
    }
	
	/**
	 * Encodes image with the first writer registered for the suffix in imageFormat, e.g. "png" or
	 * "gif", using that writer's default settings; a suffix with no writer throws
	 * IllegalStateException. As in writeJpg, out is left open for the caller.
	 */
	private static void writeEtc(BufferedImage image, OutputStream out, String imageFormat) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(imageFormat);
        if (!writers.hasNext())
            throw new IllegalStateException("No writers found");
        ImageWriter writer = (ImageWriter) writers.next();

        // Wrap the ImageOutputStream around the OutputStream
       	ImageOutputStream ios = ImageIO.createImageOutputStream(out);

        // Associate the ImageWriter with the ImageOutputStream
        writer.setOutput(ios);

        ImageWriteParam param = null;

        // Write the image
        writer.write(null, new IIOImage(image, null, null), param);

        // Cleanup
        ios.flush();
        ios.close();
        writer.dispose();
    }
}
