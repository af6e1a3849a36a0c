package app.chat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import kotlin.io.CloseableKt;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.telegram.messenger.MediaController;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.FileLoader;
import org.telegram.ui.Components.CollageLayout;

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
            if (!(entry instanceof MediaController.MediaEntry)) {
               return null;
            }
            MediaController.MediaEntry photo = (MediaController.MediaEntry) entry;
            if (photo.isVideo || photo.ttl != 0) {
               return null;
            }
            // The same imagePath-then-path value is passed to ImageLoader.loadBitmap when drawing, so it must be non-empty
            // here.
            CharSequence source = INSTANCE.getSourcePath(photo);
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
   public static final MediaController.MediaEntry buildCollage(ArrayList entries) {
      if (entries != null && entries.size() >= 2) {
         boolean anyFlagged = false;
         CollageLayout layout = new CollageLayout(entries, 0);
         // Needs layout.width > 0 and layout.height > 0. Writing the layout.height test as
         // !(layout.height <= 0) also rejects NaN.
         if (layout.width > 0 && !(layout.height <= 0.0F)) {
            for (int i = 0; i < entries.size(); ++i) {
               // If any photo reports isHighQuality(), that flag goes to AndroidUtilities.getMaxPhotoSide and is copied into the
               // result's highQuality.
               if (((MediaController.MediaEntry) entries.get(i)).isHighQuality()) {
                  anyFlagged = true;
                  break;
               }
            }

            float width = layout.width;
            float height = layout.height * 814.0F;
            // The longer side is scaled to the value of AndroidUtilities.getMaxPhotoSide. For example, layout.width=1000 and layout.height=1 give
            // height 814. If getMaxPhotoSide returns 1280, scale is 1.28 and the bitmap is 1280×1042.
            float scale = AndroidUtilities.getMaxPhotoSide(anyFlagged) / Math.max(width, height);
            // Clamped to 1 because Bitmap.createBitmap throws on a zero size.
            int bitmapWidth = Math.max(1, Math.round(width * scale));
            int bitmapHeight = Math.max(1, Math.round(height * scale));
            Bitmap bitmap = null;
            MediaController.MediaEntry result;
            try {
               bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
               Canvas canvas = new Canvas(bitmap);
               // Opaque black shows through wherever no cell is drawn.
               canvas.drawColor(Color.BLACK);
               // FILTER_BITMAP and DITHER smooth the scaled drawing.
               Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
               Rect srcRect = new Rect();
               Rect dstRect = new Rect();
               Iterator iterator = entries.iterator();
               while (iterator.hasNext()) {
                  MediaController.MediaEntry photo = (MediaController.MediaEntry) iterator.next();
                  MessageObject.GroupedMessagePosition cell = layout.positions.get(photo);
                  // A photo with no cell in the layout is skipped and its area stays black.
                  if (cell == null) {
                     continue;
                  }
                  // Cell edges are mapped proportionally from layout units to bitmap pixels.
                  // Dividing by layout.width and layout.height keeps the mapping independent of the 814 factor used when
                  // sizing.
                  float relativeLeft = cell.left / layout.width;
                  float targetWidth = bitmapWidth;
                  int left = Math.round(relativeLeft * targetWidth);
                  float relativeTop = cell.top / layout.height;
                  float targetHeight = bitmapHeight;
                  dstRect.set(left, Math.round(relativeTop * targetHeight), Math.round((cell.left + cell.width) / layout.width * targetWidth),
                        Math.round((cell.top + cell.height) / layout.height * targetHeight));
                  if (!dstRect.isEmpty()) {
                     Bitmap image = ImageLoader.loadBitmap(INSTANCE.getSourcePath(photo), null, dstRect.width(), dstRect.height(), true);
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

               File file = new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), SharedConfig.getLastLocalId() + "_collage.jpg");
               FileOutputStream stream = new FileOutputStream(file);
               try {
                  bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
               } catch (Throwable error) {
                  CloseableKt.closeFinally(stream, error);
                  throw error;
               }
               CloseableKt.closeFinally(stream, null);
               // The result's size is the bitmap's pixel size, not the layout size.
               result = new MediaController.MediaEntry(0, SharedConfig.getLastLocalId(), 0L, file.getAbsolutePath(), 0, false, bitmapWidth, bitmapHeight,
                     file.length());
               result.isCollage = true;
               result.highQuality = anyFlagged;
            } catch (Throwable error) {
               try {
                  FileLog.e(error);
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

   private final String getSourcePath(MediaController.MediaEntry entry) {
      return entry.imagePath != null ? entry.imagePath : entry.path;
   }
}
