/*
 * Saves a page image as a black-and-white BMP file named baseName plus ".bmp". The image is
 * wrapped as 24-bit RGB, turned to grayscale, then reduced to two levels by a threshold, and each
 * step's output feeds the next. The method returns true once the codec has written the file. On
 * any exception it prints the trace and returns false.
 */
package de.lantero.pdfconv.image;

import de.lantero.pdfconv.config.ImageConfig;

import java.awt.image.BufferedImage;

import net.sourceforge.jiu.codecs.BMPCodec;
import net.sourceforge.jiu.codecs.CodecMode;
import net.sourceforge.jiu.color.reduction.RGBToGrayConversion;
import net.sourceforge.jiu.color.reduction.ReduceToBilevelThreshold;
import net.sourceforge.jiu.data.PixelImage;
import net.sourceforge.jiu.gui.awt.BufferedRGB24Image;

public class BMPImageWriter extends ImageWriter {
		
	/* (non-Javadoc)
	 * @see de.lantero.pdfconv.image.ImageWriter#saveImage(java.lang.String, java.awt.image.BufferedImage, de.lantero.pdfconv.config.ImageConfig)
	 */
	@Override
	public boolean saveImage(String baseName, BufferedImage image,ImageConfig config) {
		try
		{
			BufferedRGB24Image rgbImage = new BufferedRGB24Image(image);
			
			RGBToGrayConversion toGray = new RGBToGrayConversion();
			toGray.setInputImage(rgbImage);
			toGray.process();
			
			PixelImage grayImage = toGray.getOutputImage();
			
			ReduceToBilevelThreshold toBilevel = new ReduceToBilevelThreshold();
			toBilevel.setInputImage(grayImage);
			toBilevel.process();
			
			PixelImage bilevelImage = toBilevel.getOutputImage();
			
			BMPCodec codec = new BMPCodec();
			try {
				codec.setImage(bilevelImage);
				codec.setFile(baseName +".bmp", CodecMode.SAVE);
				codec.process();
			} finally {
				// The codec is closed even when process throws, and that exception then reaches
				// the outer catch, which returns false.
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
