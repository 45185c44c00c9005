/*
 * Shows a scrollable map image with labelled nodes and a blinking marker on the node whose id
 * matches the selection. The constructor loads the image, copies 21 names from the game's map set
 * into the static labels array, places the nodes and scrolls so the selected node is in view.
 * scrollBy moves the view six pixels per call within the image bounds. paint draws the image, then
 * the labels and marker under a translation by the scroll offset, and afterwards undoes the
 * translation and sets a full-screen clip.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
    private int baseX;
    private int baseY;
    private int viewWidth;
    private int viewHeight;
    private int scrollX;
    private int scrollY;
    private int imageWidth;
    /**
     * Static, so every MapView rewrites the same array; entry i is the name for node id i + 1, as
     * paint reads labels[nodeId - 1].
     */
    public static String[] labels = new String[21];
    private int imageHeight;
    private Image mapImage;
    private int selectedId;
    /**
     * Counts paint passes over the selected node; the marker shows on three of every five.
     */
    private int blinkCounter;
    private Waypoint[] nodes = new Waypoint[21];

    public MapView(int selectedId) {
        try {
			this.mapImage = Image.createImage("/jianzhu1/g_109.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
        this.selectedId = selectedId;
        this.baseX = 0;
        this.baseY = 0;
        this.viewWidth = com.game.GameData.screenWidth;
        this.viewHeight = com.game.GameData.screenHeight;
        this.scrollX = 0;
        this.scrollY = 0;
        // If the load above failed, mapImage is still null and this call throws
        // NullPointerException.
        this.imageWidth = this.mapImage.getWidth();
        this.imageHeight = this.mapImage.getHeight();

        for(int i = 0; i < 21; ++i) {
            labels[i] = com.game.GameData.mapSet.getChild(i + 1).name;
        }

        // Ids 1 to 21 each appear once and every slot is filled, so the loops in focusSelected and
        // paint meet no null; array order differs from id order at a few slots.
        this.nodes[0] = new Waypoint(115, 74, 1, 4, 3, 0);
        this.nodes[1] = new Waypoint(115, 74, 1, 4, 2, 0);
        this.nodes[3] = new Waypoint(102, 117, 1, 4, 1, 0);
        this.nodes[2] = new Waypoint(87, 197, 2, 7, 4, 0);
        this.nodes[4] = new Waypoint(136, 176, 1, 4, 5, 0);
        this.nodes[5] = new Waypoint(222, 171, 1, 4, 6, 0);
        this.nodes[6] = new Waypoint(265, 197, 2, 7, 7, 0);
        this.nodes[7] = new Waypoint(374, 176, 1, 4, 8, 0);
        this.nodes[8] = new Waypoint(361, 112, 1, 4, 9, 0);
        this.nodes[9] = new Waypoint(374, 78, 1, 4, 10, 0);
        this.nodes[10] = new Waypoint(6000, 3000, 1, 4, 11, 0);
        this.nodes[11] = new Waypoint(296, 231, 1, 4, 12, 0);
        this.nodes[12] = new Waypoint(342, 303, 1, 4, 13, 0);
        this.nodes[13] = new Waypoint(261, 305, 1, 4, 14, 0);
        this.nodes[15] = new Waypoint(192, 300, 1, 4, 15, 0);
        this.nodes[14] = new Waypoint(102, 246, 1, 4, 16, 0);
        this.nodes[16] = new Waypoint(68, 298, 1, 4, 17, 0);
        this.nodes[17] = new Waypoint(11110, 11120, 1, 3, 18, 0);
        this.nodes[18] = new Waypoint(11111, 11180, 1, 3, 19, 0);
        this.nodes[19] = new Waypoint(11114, 11150, 1, 3, 20, 0);
        this.nodes[20] = new Waypoint(11115, 11110, 1, 3, 21, 0);
        // Must run after the nodes are placed, since it reads them.
        this.focusSelected();
    }

    /**
     * Centres the node, kept within the map: a node with x under 120 leaves the map at its left
     * edge, e.g. x=115 gives scrollX 0, and one near or past its right edge shows that edge.
     * Vertical scroll always returns to the top. With no matching id the scroll is unchanged.
     */
    private void focusSelected() {
        for(int i = 0; i < this.nodes.length; ++i) {
            if(this.selectedId == this.nodes[i].id) {
                if(this.viewWidth / 2 - this.nodes[i].x > 0) {
                    this.scrollX = 0;
                } else if(this.viewWidth / 2 - this.nodes[i].x < this.viewWidth - this.imageWidth) {
                    this.scrollX = this.viewWidth - this.imageWidth;
                } else {
                    this.scrollX = this.viewWidth / 2 - this.nodes[i].x;
                }

                this.scrollY = 0;
                break;
            }
        }

    }

    /**
     * amount is not read: each call moves six pixels. Directions 1 and 3 raise the offset toward
     * 0, showing the top or left; 2 and 4 lower it toward the bottom or right limit; any other
     * value does nothing.
     */
    public final void scrollBy(int direction, int amount) {
        switch(direction) {
            case 1:
                this.scrollY += 6;
                if(this.scrollY > 0) {
                    this.scrollY = 0;
                }
                break;
            case 2:
                this.scrollY -= 6;
                if(this.scrollY < 0 - (this.imageHeight - this.viewHeight)) {
                    this.scrollY = 0 - (this.imageHeight - this.viewHeight);
                }
                break;
            case 3:
                this.scrollX += 6;
                if(this.scrollX > 0) {
                    this.scrollX = 0;
                }
                break;
            case 4:
                this.scrollX -= 6;
                if(this.scrollX < this.viewWidth - this.imageWidth) {
                    this.scrollX = this.viewWidth - this.imageWidth;
                }
        }

    }

    public final void paint(Graphics g, Font font) {
    	// Anchor 0 is taken as TOP|LEFT. The image is drawn before the clip below is set, so it
    	// uses the caller's clip.
    	g.drawImage(this.mapImage, this.scrollX, this.scrollY, 0);

        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        // Lets nodes be drawn at map coordinates; the reverse translation at the end must match
        // it.
        g.translate(this.scrollX, this.scrollY);

        for(int i = 0; i < this.nodes.length; ++i) {
            g.setColor(0);
            int nodeId = this.nodes[i].id;
            Waypoint node = this.nodes[i];
            g.setColor(255, 255, 255);
            g.setFont(font);
            // some nodes are drawn without a label
            if(nodeId != 3 && nodeId != 2 && nodeId != 4 && nodeId != 7 && nodeId != 17 && nodeId != 10 && nodeId != 15) {
                if(nodeId == 8) {
                    // Labels sit 20 pixels plus half the width of the sample character above the
                    // node, anchored top-centre; node 8's label is also shifted 10 pixels left.
                    g.drawString(labels[nodeId - 1], node.x - 10, node.y - 20 - font.charWidth('树') / 2, Graphics.HCENTER|Graphics.TOP);
                } else {
                    g.drawString(labels[nodeId - 1], node.x, node.y - 20 - font.charWidth('树') / 2, Graphics.HCENTER|Graphics.TOP);
                }
            }

            if(this.selectedId == this.nodes[i].id) {
                ++this.blinkCounter;
                // The counter rises before the test, so the remainders 0, 1 and 2 show the marker
                // and 3 and 4 hide it.
                if(this.blinkCounter % 5 < 3) {
                    g.setColor(255, 255, 0);
                    // A 10-pixel yellow disc with a 6-pixel red disc inside it, both centred one
                    // pixel above the node.
                    g.fillArc(this.nodes[i].x - 5, this.nodes[i].y - 6, 10, 10, 0, 360);
                    g.setColor(255, 0, 0);
                    g.fillArc(this.nodes[i].x - 3, this.nodes[i].y - 4, 6, 6, 0, 360);
                }
            }
        }

        g.translate(-this.scrollX, -this.scrollY);
        // The clip becomes the whole screen, not whatever clip the caller had before.
        g.setClip(0, 0, com.game.GameData.screenWidth, com.game.GameData.screenHeight);
    }
}
