package app.chat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import h6.c_2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.telegram.messenger.MediaController;
import org.telegram.messenger.bi;
import org.telegram.messenger.dd;
import org.telegram.messenger.i0_2;
import org.telegram.messenger.j00;
import org.telegram.messenger.ob1;
import org.telegram.messenger.oc;
import org.telegram.ui.Components.x30;

public final class CollageUtils {
   public static final CollageUtils INSTANCE = new CollageUtils();

   private CollageUtils() {
   }

   /**
    * Returns the entries for the given keys in order, or null unless there are 2 to 10 of them
    * and every one is a usable photo with a source.
    */
   public static final ArrayList getCollageEntries(HashMap entries, ArrayList keys) {
      if (entries != null && keys != null && keys.size() >= 2 && keys.size() <= 10) {
         ArrayList result = new ArrayList(keys.size());
         Iterator iterator = keys.iterator();
         while (iterator.hasNext()) {
            // A key missing from the map gives null, which fails the instanceof test and rejects
            // the whole set.
            Object entry = entries.get(iterator.next());
            if (!(entry instanceof MediaController.d0_2)) {
               return null;
            }
            MediaController.d0_2 photo = (MediaController.d0_2) entry;
            if (photo.b || photo.x != 0) {
               return null;
            }
            // The same h-then-I value is passed to bi.g1 when drawing, so it must be non-empty
            // here.
            CharSequence source = INSTANCE.getCaption(photo);
            if (source == null || source.length() == 0) {
               return null;
            }
            result.add(entry);
         }
         return result;
      }
      return null;
   }

   /**
    * Draws the given photos into one JPEG laid out by the collage layout and returns it as a new entry,
    * or null if the layout is empty or drawing fails.
    */
   public static final MediaController.d0_2 buildCollage(ArrayList entries) {
      if (entries != null && entries.size() >= 2) {
         boolean anyFlagged = false;
         x30.d_2 layout = new x30.d_2(entries, 0);
         // Needs c > 0 and f > 0. Writing the f test as !(f <= 0) also rejects NaN.
         if (layout.c > 0 && !(layout.f <= 0.0F)) {
            for (int i = 0; i < entries.size(); ++i) {
               // If any photo reports d(), that flag goes to i0_2.A2 and is copied into the
               // result's z.
               if (((MediaController.d0_2) entries.get(i)).d()) {
                  anyFlagged = true;
                  break;
               }
            }

            float width = layout.c;
            float height = layout.f * 814.0F;
            // The longer side is scaled to the value of i0_2.A2. For example, c=1000 and f=1 give
            // height 814. If A2 returns 1280, scale is 1.28 and the bitmap is 1280×1042.
            float scale = i0_2.A2(anyFlagged) / Math.max(width, height);
            // Clamped to 1 because Bitmap.createBitmap throws on a zero size.
            int bitmapWidth = Math.max(1, Math.round(width * scale));
            int bitmapHeight = Math.max(1, Math.round(height * scale));
            Bitmap bitmap = null;
            MediaController.d0_2 result;
            try {
               bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
               Canvas canvas = new Canvas(bitmap);
               // Opaque black (0xFF000000) shows through wherever no cell is drawn.
               canvas.drawColor(-16777216);
               // Flags 6 are FILTER_BITMAP and DITHER, which smooth the scaled drawing.
               Paint paint = new Paint(6);
               Rect srcRect = new Rect();
               Rect dstRect = new Rect();
               Iterator iterator = entries.iterator();
               while (iterator.hasNext()) {
                  MediaController.d0_2 photo = (MediaController.d0_2) iterator.next();
                  j00.c_2 cell = (j00.c_2) layout.b.get(photo);
                  // A photo with no cell in the layout is skipped and its area stays black.
                  if (cell == null) {
                     continue;
                  }
                  // Cell edges are mapped proportionally from layout units to bitmap pixels.
                  // Dividing by c and f keeps the mapping independent of the 814 factor used when
                  // sizing.
                  float relativeLeft = cell.q / layout.c;
                  float targetWidth = bitmapWidth;
                  int left = Math.round(relativeLeft * targetWidth);
                  float relativeTop = cell.p / layout.f;
                  float targetHeight = bitmapHeight;
                  dstRect.set(left, Math.round(relativeTop * targetHeight), Math.round((cell.q + cell.e) / layout.c * targetWidth),
                        Math.round((cell.p + cell.f) / layout.f * targetHeight));
                  if (!dstRect.isEmpty()) {
                     Bitmap image = bi.g1(INSTANCE.getCaption(photo), null, dstRect.width(), dstRect.height(), true);
                     if (image != null) {
                        // center-crop the image to the cell's aspect ratio
                        float cropScale = Math.max((float) dstRect.width() / image.getWidth(),
                              (float) dstRect.height() / image.getHeight());
                        // For example, a 200×100 cell over a 400×400 image gives cropScale 0.5 and
                        // a 400×200 crop starting at top 100.
                        int cropWidth = Math.min(image.getWidth(), Math.max(1, Math.round(dstRect.width() / cropScale)));
                        int cropHeight = Math.min(image.getHeight(), Math.max(1, Math.round(dstRect.height() / cropScale)));
                        int cropLeft = (image.getWidth() - cropWidth) / 2;
                        int cropTop = (image.getHeight() - cropHeight) / 2;
                        srcRect.set(cropLeft, cropTop, cropWidth + cropLeft, cropHeight + cropTop);
                        canvas.drawBitmap(image, srcRect, dstRect, paint);
                        // Each image is recycled right after drawing, so at most one is held
                        // besides the collage.
                        image.recycle();
                     }
                  }
               }

               File file = new File(oc.B0(4), ob1.C() + "_collage.jpg");
               FileOutputStream stream = new FileOutputStream(file);
               try {
                  bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
               } catch (Throwable error) {
                  c_2.a(stream, error);
                  throw error;
               }
               c_2.a(stream, null);
               // The result's size is the bitmap's pixel size, not the layout size.
               result = new MediaController.d0_2(0, ob1.C(), 0L, file.getAbsolutePath(), 0, false, bitmapWidth, bitmapHeight,
                     file.length());
               result.M = true;
               result.z = anyFlagged;
            } catch (Throwable error) {
               try {
                  dd.t(error);
               } finally {
                  if (bitmap != null) {
                     bitmap.recycle();
                  }
               }
               return null;
            }
            // Recycled only after the JPEG is written, because the result points to the file.
            bitmap.recycle();
            return result;
         }
      }
      return null;
   }

   private final String getCaption(MediaController.d0_2 entry) {
      return entry.h != null ? entry.h : entry.I;
   }
}
