/*
 * Draws one frame's image at a fixed map point with the frame's transform, skipping it when its
 * bounds miss the screen rectangle at the given scroll offset; contains repeats that bounds test
 * for a caller's offset.
 */
package unnamed;

import com.game.Collide;
import com.game.Drawable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageMarker implements Drawable {
    private int x;
    private int y;
    private Image image;
    private int transform;

    public ImageMarker(int x, int y, Frame frame) {
        this.x = x;
        this.y = y;
        this.transform = frame.transform;
        this.image = frame.image;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final void draw(Graphics g, int xOffset, int yOffset) {
        // The bounds rise above y, matching anchor 36 (BOTTOM|LEFT) below, so y marks the image's
        // bottom edge.
        if(Collide.intersects(this.x, this.y - this.image.getHeight(), this.image.getWidth(), this.image.getHeight(), xOffset, yOffset, com.game.GameData.screenWidth, com.game.GameData.screenHeight)) {
        	g.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), this.transform, this.x - xOffset, this.y - yOffset, 36);
        }

    }

    public final boolean contains(int x, int y) {
        // Tests overlap between the image bounds and a screen-sized rectangle whose top-left is x,
        // y.
        return Collide.intersects(this.x, this.y - this.image.getHeight(), this.image.getWidth(), this.image.getHeight(), x, y, com.game.GameData.screenWidth, com.game.GameData.screenHeight);
    }
}
