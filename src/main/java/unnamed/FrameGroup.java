/*
 * Wraps a frame array and caches the layers of its first and last frames; an empty array throws
 * when built.
 */
package unnamed;

public final class FrameGroup {
    public Frame[] frames;
    public int firstLayer;
    public int lastLayer;

    public FrameGroup(Frame[] frames) {
        this.frames = frames;
        this.firstLayer = frames[0].layer;
        this.lastLayer = frames[frames.length - 1].layer;
    }
}
