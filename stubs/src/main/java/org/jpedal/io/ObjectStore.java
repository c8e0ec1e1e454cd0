/*
 * Stand-in for the PDF library's image store (outside code that can't be had): holds the images
 * the decoder finds, the raw one as "R"+name and the processed one as name, until flush.
 */
package org.jpedal.io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import org.jpedal.utils.LogWriter;

public class ObjectStore {

    private static final Map<String, BufferedImage> images = new HashMap<>();

    private static final Map<String, String> types = new HashMap<>();

    private static String key = "";

    /** starts a store under the given key */
    public static void init(String storeKey) {
        flush();
        key = storeKey;
    }

    /** drops every stored image */
    public static synchronized void flush() {
        images.clear();
        types.clear();
    }

    /** stores an image found by the decoder, with the format it had in the PDF */
    public static synchronized void storeImage(String name, BufferedImage image, String type) {
        images.put(name, image);
        types.put(name, type);
    }

    public static synchronized BufferedImage loadStoredImage(String name) {
        return images.get(name);
    }

    /** the format the image had in the PDF */
    public static synchronized String getImageType(String name) {
        String type = types.get(name);
        return type == null ? types.get("R" + name) : type;
    }

    /** writes the image as the given type (jpg, png, ...), adding the extension when missing */
    public static boolean saveStoredImage(String path, BufferedImage image, boolean isRaw, boolean quiet, String type) {
        String file = path.toLowerCase().endsWith("." + type) ? path : path + "." + type;
        return write(image, type, file);
    }

    /** writes the image to path in the format of suffix; true when that format could not be written */
    public static boolean saveStoredImage(String path, BufferedImage image, String suffix) {
        String type = suffix.startsWith(".") ? suffix.substring(1) : suffix;
        return !write(image, type, path);
    }

    private static boolean write(BufferedImage image, String type, String file) {
        try {
            BufferedImage out = type.startsWith("jp") ? convertToRGB(image) : image;
            return image != null && ImageIO.write(out, type, new File(file));
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " saving image " + file + " in store " + key);
            return false;
        }
    }

    /** a copy without alpha, as JPEG needs */
    public static BufferedImage convertToRGB(BufferedImage image) {
        if (image == null || image.getType() == BufferedImage.TYPE_INT_RGB) {
            return image;
        }
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
        return rgb;
    }
}
