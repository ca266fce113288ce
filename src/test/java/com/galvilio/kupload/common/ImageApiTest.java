package com.galvilio.kupload.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvilio.kupload.util.TextWaterMarkVo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The image calls an integrator makes on uploaded files, on pictures the test draws: 40x20,
 * left half red, right half blue.
 */
public class ImageApiTest {
	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("imageapi").toFile();
	}

	private String draw(String pName, String pFormat) throws Exception {
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 20, 20);
		g.setColor(Color.BLUE);
		g.fillRect(20, 0, 20, 20);
		g.dispose();
		File file = new File(dir, pName);
		ImageIO.write(image, pFormat, file);
		return file.getAbsolutePath();
	}

	private static BufferedImage read(String pPath) throws Exception {
		return ImageIO.read(new File(pPath));
	}

	private static boolean reddish(int pRgb) {
		return ((pRgb >> 16) & 0xff) > 200 && (pRgb & 0xff) < 60;
	}

	private static boolean bluish(int pRgb) {
		return (pRgb & 0xff) > 200 && ((pRgb >> 16) & 0xff) < 60;
	}

	@Test
	public void thumbnailsScaleIntoNewFiles() throws Exception {
		String strPng = draw("a.png", "png");
		String strThumb = ImageApi.makeThumbnail(strPng, "_s", 20, 0, false);
		assertEquals(new File(dir, "a_s.png").getAbsolutePath(), strThumb);
		assertEquals(10, read(strThumb).getHeight());
		assertEquals(20, read(strThumb).getWidth());
		// never larger than the source
		assertEquals(40, read(ImageApi.makeThumbnail(strPng, "_b", 80, 0, false)).getWidth());
		// with a suffix and the source deleted, the answer is the thumbnail's path
		String strMoved = ImageApi.makeThumbnail(draw("m.png", "png"), "_s", 20, 0, true);
		assertEquals(new File(dir, "m_s.png").getAbsolutePath(), strMoved);
		assertFalse(new File(dir, "m.png").exists());

		String strEx = ImageApi.makeThumbnailEX(strPng, dir + "/sub/t.jpg", 0, 40, true, 90f, true);
		assertEquals(80, read(strEx).getWidth());
		assertEquals("jpg", ImageApi.getImageFormat(strEx));
		assertFalse(new File(strPng).exists());
	}

	@Test
	public void formatSizeAndRotate() throws Exception {
		String strPng = draw("b.png", "png");
		assertEquals("png", ImageApi.getImageFormat(strPng));
		String strGif = ImageApi.convertImageFormat(strPng, "_c", "gif", true, false);
		assertEquals("gif", ImageApi.getImageFormat(strGif));
		assertEquals(strPng, ImageApi.convertImageFormat(strPng, "", "png", true, false));

		// getImageSize goes through ImageIcon, which caches by file name: read the resized ones
		assertEquals(new Dimension(40, 20), ImageApi.getImageSize(strPng));
		ImageApi.convertImageSize(strPng, 80, 0);
		assertEquals(80, read(strPng).getWidth());
		assertEquals(40, read(strPng).getHeight());
		ImageApi.convertImageSizeByPercent(strPng, 25);
		assertEquals(20, read(strPng).getWidth());
		assertEquals(10, read(strPng).getHeight());

		String strBmp = draw("c.bmp", "bmp");
		ImageApi.rotate(strBmp, 90);
		BufferedImage rotated = read(strBmp);
		assertEquals(new Dimension(20, 40), new Dimension(rotated.getWidth(), rotated.getHeight()));
		// counter-clockwise: the red left half goes to the bottom
		assertTrue(bluish(rotated.getRGB(10, 5)));
		assertTrue(reddish(rotated.getRGB(10, 35)));
		// another angle fails and leaves the source whole
		long lLength = new File(strBmp).length();
		try {
			ImageApi.rotate(strBmp, -90);
			fail();
		} catch (Exception ex) {
			assertEquals(lLength, new File(strBmp).length());
		}
	}

	@Test
	public void watermarksAreDrawnOnTheSource() throws Exception {
		String strPng = draw("d.png", "png");
		BufferedImage mark = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = mark.createGraphics();
		g.setColor(Color.GREEN);
		g.fillRect(0, 0, 4, 4);
		g.dispose();
		File markFile = new File(dir, "mark.png");
		ImageIO.write(mark, "png", markFile);

		ImageApi.setImageWaterMark(strPng, markFile.getAbsolutePath(), "BOTTOM", 1, "RIGHT", 1, 0);
		BufferedImage marked = read(strPng);
		assertEquals(0xff00ff00, marked.getRGB(36, 16));
		assertTrue(bluish(marked.getRGB(34, 14)));

		// a file that is no picture after all is left as it was
		File broken = new File(dir, "broken.png");
		Files.write(broken.toPath(), "not a picture".getBytes("UTF-8"));
		String strError = "";
		try {
			ImageApi.setImageWaterMark(broken.getAbsolutePath(), markFile.getAbsolutePath(), "BOTTOM", 1, "RIGHT", 1, 0);
		} catch (Exception ex) {
			strError = ex.getMessage();
		}
		assertTrue(strError, strError.startsWith("[Image API Error] setImageWaterMark"));
		assertEquals("not a picture", new String(Files.readAllBytes(broken.toPath()), "UTF-8"));

		String strText = draw("e.png", "png");
		ImageApi.setTextWaterMark(strText, new TextWaterMarkVo("W", "SansSerif", 16, "00FF00"), "TOP", 0, "LEFT", 0, 0, 0);
		BufferedImage texted = read(strText);
		boolean bGreen = false;
		for (int x = 0; x < 20; x++) {
			for (int y = 0; y < 20; y++) {
				bGreen |= ((texted.getRGB(x, y) >> 8) & 0xff) > 200;
			}
		}
		assertTrue(bGreen);
	}

	@Test
	public void cropsKeepTheMarginsInside() throws Exception {
		String strPng = draw("f.png", "png");
		String strCrop = ImageApi.makeCropImage(strPng, "_k", 22, 2, 5, 5, false);
		BufferedImage cropped = read(strCrop);
		assertEquals(new Dimension(16, 10), new Dimension(cropped.getWidth(), cropped.getHeight()));
		assertTrue(bluish(cropped.getRGB(0, 0)));

		String strEx = ImageApi.makeCropImageEX(strPng, dir + "/crop/x.png", 0, 20, 0, 0, false);
		assertEquals(20, read(strEx).getWidth());
		assertTrue(reddish(read(strEx).getRGB(19, 10)));
	}

	@Test
	public void optimizeRewritesJpg() throws Exception {
		String strJpg = draw("g.jpg", "jpg");
		String strOut = dir + "/g2.jpg";
		ImageApi.optimizeImageEX(strJpg, strOut, 10f, -1);
		assertTrue(new File(strOut).length() > 0);
		assertNotEquals(new File(strJpg).length(), new File(strOut).length());
		long lBefore = new File(strJpg).length();
		ImageApi.optimizeImage(strJpg, 90f, 300);
		assertTrue(new File(strJpg).length() < lBefore);
		assertEquals(40, read(strJpg).getWidth());
	}

	@Test
	public void cmykJpegComesOutInItsColours() throws Exception {
		// a 4-channel JPEG with an Adobe marker (CMYK, stored inverted): left red, right blue
		WritableRaster raster = WritableRaster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 40, 20, 4, null);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				raster.setPixel(x, y, x < 20 ? new int[] {255, 0, 0, 255} : new int[] {0, 0, 255, 255});
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		writer.write(new IIOImage(raster, null, null));
		out.close();
		writer.dispose();
		byte[] jpeg = bytes.toByteArray();
		File cmyk = new File(dir, "cmyk.jpg");
		FileOutputStream file = new FileOutputStream(cmyk);
		file.write(jpeg, 0, 2);
		file.write(new byte[] {(byte) 0xFF, (byte) 0xEE, 0, 14, 'A', 'd', 'o', 'b', 'e', 0, 100, 0, 0, 0, 0, 0});
		file.write(jpeg, 2, jpeg.length - 2);
		file.close();

		BufferedImage thumb = read(ImageApi.makeThumbnail(cmyk.getAbsolutePath(), "_s", 20, 0, false, 100f, false, true));
		assertEquals(20, thumb.getWidth());
		assertTrue(reddish(thumb.getRGB(2, 5)));
		assertTrue(bluish(thumb.getRGB(17, 5)));
	}
}
