package com.galvilio.kupload.common.cmyk.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.stream.ImageInputStream;

import com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReaderSpi;

/**
 * Reads a CMYK or YCCK JPEG that ImageIO's own reader refuses. The decoding is done by the
 * TwelveMonkeys JPEG reader that ImageIO's registry holds (registered there first when it holds none,
 * which hands it the JDK's reader as its delegate); the result is returned as an RGB image.
 */
public class CMYKJPEGImageReader {
	public static BufferedImage read(ImageInputStream pInput, boolean pConvertToRGB) throws IOException {
		IIORegistry registry = IIORegistry.getDefaultInstance();
		JPEGImageReaderSpi provider = registry.getServiceProviderByClass(JPEGImageReaderSpi.class);
		if (provider == null) {
			provider = new JPEGImageReaderSpi();
			registry.registerServiceProvider(provider);
		}
		ImageReader reader = provider.createReaderInstance(null);
		BufferedImage image = null;
		try {
			reader.setInput(pInput);
			image = reader.read(0);
		} finally {
			reader.dispose();
		}

		if (!pConvertToRGB || image.getType() == BufferedImage.TYPE_INT_RGB) {
			return image;
		}
		BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		rgbImage.getGraphics().drawImage(image, 0, 0, null);
		return rgbImage;
	}
}
