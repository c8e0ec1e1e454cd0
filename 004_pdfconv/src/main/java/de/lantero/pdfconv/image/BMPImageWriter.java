package de.lantero.pdfconv.image;

import de.lantero.pdfconv.config.ImageConfig;

import java.awt.image.BufferedImage;

import net.sourceforge.jiu.codecs.BMPCodec;
import net.sourceforge.jiu.codecs.CodecMode;
import net.sourceforge.jiu.color.reduction.RGBToGrayConversion;
import net.sourceforge.jiu.color.reduction.ReduceToBilevelThreshold;
import net.sourceforge.jiu.data.PixelImage;
import net.sourceforge.jiu.gui.awt.BufferedRGB24Image;

/**
 * Always writes a black-and-white BMP, whatever the source colors.
 */
public class BMPImageWriter extends ImageWriter {
		
	/* (non-Javadoc)
	 * @see de.lantero.pdfconv.image.ImageWriter#saveImage(java.lang.String, java.awt.image.BufferedImage, de.lantero.pdfconv.config.ImageConfig)
	 */
	@Override
	public boolean saveImage(String current_image, BufferedImage image,ImageConfig config) {
		try
		{
			// Converted to gray first because the bilevel reduction takes gray input.
			BufferedRGB24Image img = new BufferedRGB24Image(image);
			
			RGBToGrayConversion conv = new RGBToGrayConversion();
			conv.setInputImage(img);
			conv.process();
			
			PixelImage image2 = conv.getOutputImage();
			
			ReduceToBilevelThreshold conv2 = new ReduceToBilevelThreshold();
			conv2.setInputImage(image2);
			conv2.process();
			
			PixelImage image3 = conv2.getOutputImage();
			
			BMPCodec codec = new BMPCodec();
			try {
				codec.setImage(image3);
				// The ".bmp" extension is appended here, so callers pass the name without it.
				codec.setFile(current_image +".bmp", CodecMode.SAVE);
				codec.process();
			} finally {
				codec.close();
			}
			
			return true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			
			return false;
		}
	}
}
