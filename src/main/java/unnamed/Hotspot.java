/*
 * Describes a rectangular area with an id, a kind byte and text lines, enabled when built with
 * values.
 */
package unnamed;

public final class Hotspot {
    public short x;
    public short y;
    public short height;
    public short width;
    public byte kind;
    public String[] lines;
    public short id;
    public boolean enabled;
    public short originX;
    public short originY;
    public short originHeight;
    public short originWidth;

    public Hotspot(short id, short x, short y, short width, short height, byte kind, String[] lines) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The origin fields keep the rectangle given at construction, so the public position and
        // size can change while the start stays known.
        this.originX = x;
        this.originY = y;
        this.originWidth = width;
        this.originHeight = height;
        this.kind = kind;
        this.lines = lines;
        this.enabled = true;
    }

    /**
     * Leaves every field at its default, so enabled is false.
     */
    public Hotspot() {}

    /**
     * Strict overlap test: touching edges don't count, e.g. a hotspot at x 0 with width 10 against
     * x 10 gives false.
     */
    public final boolean intersects(int x, int y, int width, int height) {
        return x < this.x + this.width && this.x < x + width && y < this.y + this.height && this.y < y + height;
    }
}
