package unnamed;

import com.belvivik.app.Application;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class BitmapLoader {
   private Hashtable rawImages = new Hashtable();
   public Hashtable objects = new Hashtable();

   public final void putRawImage(int id, byte[] data) {
      this.rawImages.put(new Integer(id), data);
   }

   public final void putObject(int id, Object value) {
      this.objects.put(new Integer(id), value);
   }

   // Decodes the stored bytes on first access and caches the resulting bitmap.
   public final ImageRegion getImage(int id) {
      Integer key;
      Object value;
      // rawImages holds either the raw bytes or, after the first successful decode, the ImageRegion
      // built from them.
      if((value = this.rawImages.get(key = new Integer(id))) == null) {
         return null;
      } else if(value instanceof byte[]) {
         try {
            Image image;
            // A failed or zero-sized decode returns null but keeps the bytes, so a later call
            // tries again.
            if((image = Image.createImage((byte[])value, 0, ((byte[])value).length)) != null && image.getWidth() != 0 && image.getHeight() != 0) {
               ImageRegion bitmap = new ImageRegion(new PixelSource(image));
               this.rawImages.put(key, bitmap);
               return bitmap;
            } else {
               return null;
            }
         } catch (Throwable e) {
            Application.logException(e, 192563075);
            return null;
         }
      } else {
         return value instanceof ImageRegion?(ImageRegion)value:null;
      }
   }
}
