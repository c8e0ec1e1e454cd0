package de.lantero.pdfconv.image;

import de.lantero.pdfconv.config.ImageConfig;

import java.awt.image.BufferedImage;

/**
 * Base of the converter's image output formats
 */
public abstract class ImageWriter {

	/**
	 * Saves the image under the given name; returns false if it could not be written.
	 */
	public abstract boolean saveImage(String baseName, BufferedImage image, ImageConfig config);
}
