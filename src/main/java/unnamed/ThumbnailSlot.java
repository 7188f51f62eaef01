/*
 * Per-thumbnail state for ThumbnailStrip: id, slot width, loaded image and label, and time spent
 * visible before a download is requested.
 */
package unnamed;

final class ThumbnailSlot {

    public ThumbnailSlot(int itemId, int width) {
        this.itemId = itemId;
        this.image = null;
        this.width = width;
    }

    int itemId;
    int width;
    ImageRegion image;
    WrappedText label;
    int visibleTime;
    long visibleSince = -1;
    boolean loaded;
}
