/*
 * Holds an image with its layer number and the transform code that ImageMarker passes to
 * drawRegion.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Frame {
    public final Image image;
    public final int layer;
    public final int transform;

    public Frame(Image image, int layer, int transform) {
        this.layer = layer;
        this.image = image;
        this.transform = transform;
    }
}
