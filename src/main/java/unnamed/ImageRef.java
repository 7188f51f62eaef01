/*
 * Holds either a shared image, counted in its texture's refCount, or a numeric kind, together with
 * a limit.
 */
package unnamed;

public final class ImageRef
{
  public ImageRegion image;
  public long time;
  public int limit;

  public int kind = -1;
  public boolean held;

  public ImageRef(final ImageRegion image, final int limit)
  {
    this.image = image;
    this.limit = limit;

    image.texture.refCount++;
  }

  public ImageRef(final int kind, final int limit)
  {
    this.kind = kind;
    this.limit = limit;
  }

  // Drops the shared image once no other reference is left.
  public final void release()
  {
    if(image == null) return;

    // Post-decrement: the image is dropped when the count was already zero or less before this
    // release.
    if(image.texture.refCount-- <= 0) image.texture.image = null;

    image = null;
  }
}
