package de.lantero.pdfconv.config;

/**
 * Settings handed to an ImageWriter with each image
 */
public class ImageConfig {
}
