/*
 * Shows a single image loaded by an ImageReceiver, which it feeds locations, placeholders and
 * attach and detach events. onDraw computes where the bitmap lands when scaled to fit or fill,
 * clips to a rounded rectangle or to the view, then rotates and mirrors the canvas by the EXIF
 * orientation before setting the receiver's coordinates and drawing. Image coordinates are
 * computed in the rotated frame, so width and height swap for quarter turns.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * A view showing one image through an {@link ImageReceiver} (a photo, a file or a web image, with
 * a placeholder until it loads), clipped to rounded corners, filling or fitting its bounds.
 */
public class AvatarImageView extends View {

    private final ImageReceiver imageReceiver;
    private int roundRadius;
    private boolean aspectFit;
    private final Path clipPath = new Path();
    private int orientation;
    private boolean mirror;

    public AvatarImageView(Context context) {
        super(context);
        imageReceiver = new ImageReceiver(this);
    }

    public ImageReceiver getImageReceiver() {
        return imageReceiver;
    }

    public void setRoundRadius(int radius) {
        roundRadius = radius;
        invalidate();
    }

    /** Fit the whole image in the bounds (true) or fill the bounds (false, default). */
    public void setAspectFit(boolean fit) {
        aspectFit = fit;
        invalidate();
    }

    /**
     * Turns the image by its EXIF orientation (0, 90, 180, 270) and mirrors it when invert.
     *
     * @param redraw redraw at once
     */
    public void setOrientation(int orientation, boolean invert, boolean redraw) {
        // Any angle is brought into 0 to 359: -90 becomes 270 and 450 becomes 90.
        this.orientation = ((orientation % 360) + 360) % 360;
        this.mirror = invert;
        if (redraw) {
            invalidate();
        }
    }

    public void setImage(ImageLocation location, String filter, ImageLocation thumbLocation, String thumbFilter, Object thumb, Object parentObject) {
        // A Drawable thumb is used as given, a Bitmap is wrapped in a BitmapDrawable, and any
        // other object gives no thumb.
        Drawable thumbDrawable = thumb instanceof Drawable ? (Drawable) thumb
                : thumb instanceof Bitmap ? new BitmapDrawable(getResources(), (Bitmap) thumb) : null;
        imageReceiver.setImage(location, filter, thumbLocation, thumbFilter, thumbDrawable, parentObject, 0);
    }

    public void setImage(ImageLocation location, String filter, Drawable thumb, int cacheType, Object parentObject) {
        imageReceiver.setImage(location, filter, null, null, thumb, parentObject, cacheType);
    }

    /** A local file (or an app thumb path) with a placeholder while it loads. */
    public void setImage(String path, String filter, Drawable placeholder) {
        // A null path gives a null location, so only the placeholder is set.
        imageReceiver.setImage(path != null ? ImageLocation.getForPath(path) : null, filter, null, null, placeholder, null, 0);
    }

    public void setImageDrawable(Drawable drawable) {
        imageReceiver.setImageDrawable(drawable);
    }

    public void setForUser(TLRPC.User user, AvatarDrawable placeholder) {
        setForUserOrChat(user, placeholder);
    }

    /** The peer's profile photo, with the initials avatar until it loads (or when there is none). */
    public void setForUserOrChat(TLObject peer, AvatarDrawable placeholder) {
        if (peer instanceof TLRPC.User && ((TLRPC.User) peer).photo != null) {
            TLRPC.User user = (TLRPC.User) peer;
            // The photo's stripped bitmap, when present, is preferred over the initials
            // placeholder while the small photo loads with the "50_50" filter.
            Drawable thumb = user.photo.strippedBitmap != null ? user.photo.strippedBitmap : placeholder;
            imageReceiver.setImage(ImageLocation.getForUser(user, ImageLocation.TYPE_SMALL), "50_50", null, null, thumb, user, 0);
        } else {
            // Chats and users without a photo get only the placeholder, with the peer still passed
            // as parent object.
            imageReceiver.setImage(null, null, null, null, placeholder, peer, 0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The receiver is told of attach and detach so its image loading follows the view's time
        // on screen.
        imageReceiver.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        imageReceiver.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For 90 and 270 degrees the drawing frame is the view turned sideways, so its width and
        // height swap.
        boolean sideways = orientation == 90 || orientation == 270;
        float w = sideways ? getHeight() : getWidth(), h = sideways ? getWidth() : getHeight();
        float x = 0, y = 0;
        Bitmap bitmap = imageReceiver.getBitmap();
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // Fit takes the smaller scale and fill the larger: a 200x100 frame with a 100x100
            // bitmap gives fit scale 1, placed at x 50, and fill scale 2, 200x200 at y -50; with
            // no bitmap yet the whole frame is used.
            float scale = aspectFit
                    ? Math.min(w / bitmap.getWidth(), h / bitmap.getHeight())
                    : Math.max(w / bitmap.getWidth(), h / bitmap.getHeight());
            float iw = bitmap.getWidth() * scale, ih = bitmap.getHeight() * scale;
            x = (w - iw) / 2f;
            y = (h - ih) / 2f;
            w = iw;
            h = ih;
        }
        canvas.save();
        // A radius clips to the rounded view; otherwise only fill needs clipping, since its image
        // can overflow the view while a fitted image stays inside.
        if (roundRadius > 0) {
            clipPath.rewind();
            clipPath.addRoundRect(0, 0, getWidth(), getHeight(), roundRadius, roundRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        } else if (!aspectFit) {
            canvas.clipRect(0, 0, getWidth(), getHeight());
        }
        // The canvas turns about the view's centre, then shifts back by half the rotated frame so
        // that point 0,0 is that frame's top-left corner.
        if (orientation != 0 || mirror) {
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.rotate(orientation);
            if (mirror) {
                canvas.scale(-1f, 1f);
            }
            float fw = sideways ? getHeight() : getWidth(), fh = sideways ? getWidth() : getHeight();
            canvas.translate(-fw / 2f, -fh / 2f);
        }
        // Coordinates are set on every draw, since the bitmap size, mode and orientation can
        // change between frames.
        imageReceiver.setImageCoords(x, y, w, h);
        imageReceiver.draw(canvas);
        canvas.restore();
    }
}
