package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One image id; image is null while the image is not loaded.
 */
public final class ImageSlot {
    public Image image;
}
