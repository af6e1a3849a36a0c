/*
 * Lists the device's images from MediaStore, newest by date taken first, in a three-column grid
 * and lets the user build an ordered selection. createView sets up the action bar and the grid,
 * then starts loadPhotos. loadPhotos queries on Utilities.globalQueue and hands the result to the
 * UI thread, which replaces photos. Each tap goes through onPhotoClick, which toggles the entry in
 * selected, and each tile draws its 1-based position in selected as a badge. When selected reaches
 * maxSelectedPhotos, deliver closes the fragment and gives a copy of the selection to the
 * delegate. The optional action bar item instead hands off to the delegate's system picker.
 */
package org.telegram.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A grid of the device's photos (MediaStore), newest first. Tapping photos selects them (tapping
 * again unselects); once the maximum is reached the selection goes to the delegate.
 */
public class PhotoAlbumPickerActivity extends BaseFragment {

    /**
     * Compared only to pick the action bar title; any other value gets the photos title.
     */
    public static final int SELECT_TYPE_QR = 10;

    public interface PhotoAlbumPickerActivityDelegate {
        /**
         * photos holds the picked MediaController.MediaEntry items in the order they were picked.
         */
        void didSelectPhotos(ArrayList photos, boolean notify, int scheduleDate);

        /**
         * The user asked for the system's own picker instead.
         */
        void startPhotoSelectActivity();
    }

    private static final int SYSTEM_PICKER = 1;

    private final int selectType;
    private final boolean allowGifs;
    /**
     * Reaching this many selected entries delivers the selection; the default is 100.
     */
    private int maxSelectedPhotos = 100;
    private boolean allowSearchImages = true;
    private PhotoAlbumPickerActivityDelegate delegate;
    /**
     * photos is replaced only on the UI thread. selected keeps tap order, which gives both the
     * badge numbers and the delivered order.
     */
    private final ArrayList<MediaController.MediaEntry> photos = new ArrayList<>();
    private final ArrayList<MediaController.MediaEntry> selected = new ArrayList<>();
    private RecyclerView listView;

    public PhotoAlbumPickerActivity(int selectType, boolean allowGifs, boolean allowCaption, ChatFragment chatFragment) {
        super();
        this.selectType = selectType;
        this.allowGifs = allowGifs;
    }

    public void setDelegate(PhotoAlbumPickerActivityDelegate delegate) {
        this.delegate = delegate;
    }

    public void setMaxSelectedPhotos(int maxSelectedPhotos, boolean orderMatters) {
        // Clamped to at least 1, so 0 or -5 becomes 1. At 1 the first tap delivers at once and
        // onDraw shows no badge.
        this.maxSelectedPhotos = Math.max(1, maxSelectedPhotos);
    }

    /**
     * Whether the action bar offers the system picker.
     */
    public void setAllowSearchImages(boolean allowSearchImages) {
        this.allowSearchImages = allowSearchImages;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setTitle(LocaleController.getString(selectType == SELECT_TYPE_QR ? R.string.PickQrImageTitle : R.string.PickPhotosTitle));
        if (allowSearchImages) {
            actionBar.createMenu().addItem(SYSTEM_PICKER, R.drawable.gallery);
        }
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                } else if (id == SYSTEM_PICKER && delegate != null) {
                    delegate.startPhotoSelectActivity();
                    finishFragment();
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider()));
        listView = new RecyclerView(context);
        // Three columns; PhotoTile makes each cell square.
        listView.setLayoutManager(new GridLayoutManager(context, 3));
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                PhotoTile tile = new PhotoTile(parent.getContext());
                // The listener is set once per created tile. onPhotoClick reads whatever entry the
                // tile holds at tap time, since recycled tiles are rebound.
                tile.setOnClickListener(v -> onPhotoClick((PhotoTile) v));
                return new RecyclerView.ViewHolder(tile) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((PhotoTile) holder.itemView).bind(photos.get(position));
            }

            @Override
            public int getItemCount() {
                return photos.size();
            }
        });
        root.addView(listView, LayoutHelper.createFrame(-1, -1));
        fragmentView = root;
        loadPhotos(context);
        return root;
    }

    private void loadPhotos(Context context) {
        Utilities.globalQueue.postRunnable(() -> {
            ArrayList<MediaController.MediaEntry> result = new ArrayList<>();
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};
            // Sorted by DATE_TAKEN descending, and the cursor is closed by try-with-resources. A
            // null cursor leaves the result empty.
            try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC")) {
                while (cursor != null && cursor.moveToNext()) {
                    // Column indexes follow the projection order: 0 id, 1 data (file path), 2 date
                    // taken, 3 mime type.
                    String path = cursor.getString(1);
                    String mime = cursor.getString(3);
                    // && binds tighter than ||, so a row is skipped when it has no path, or when
                    // it is a GIF and GIFs are not allowed.
                    if (path == null || !allowGifs && "image/gif".equals(mime)) {
                        continue;
                    }
                    // Only the id, date taken and path come from the row; the other constructor
                    // arguments are fixed values.
                    result.add(new MediaController.MediaEntry(0, cursor.getInt(0), cursor.getLong(2), path, 0, false, 0, 0, 0));
                }
            } catch (Exception e) {
                // A failing query is logged, and the rows added before the failure are still
                // posted.
                FileLog.e(e);
            }
            // listView and its adapter are null-checked before the adapter is notified.
            AndroidUtilities.runOnUIThread(() -> {
                photos.clear();
                photos.addAll(result);
                if (listView != null && listView.getAdapter() != null) {
                    listView.getAdapter().notifyDataSetChanged();
                }
            });
        });
    }

    private void onPhotoClick(PhotoTile tile) {
        MediaController.MediaEntry entry = tile.entry;
        if (entry == null) {
            return;
        }
        // Tapping a selected entry removes it and redraws the whole grid, since every later badge
        // number shifts. For example, removing the second of three makes the third show 2.
        if (selected.remove(entry)) {
            listView.getAdapter().notifyDataSetChanged();
            return;
        }
        // Only the tapped tile is redrawn, because the new entry takes the last number and no
        // other badge changes.
        selected.add(entry);
        tile.invalidate();
        // For example, with a maximum of 3 the third tap delivers.
        if (selected.size() >= maxSelectedPhotos) {
            deliver();
        }
    }

    private void deliver() {
        // Copied before the fragment closes, so the delegate gets its own list rather than the
        // selected field.
        ArrayList<MediaController.MediaEntry> result = new ArrayList<>(selected);
        finishFragment();
        if (delegate != null) {
            delegate.didSelectPhotos(result, true, 0);
        }
    }

    /**
     * A square thumbnail with the selection number drawn in its corner.
     */
    private class PhotoTile extends ImageView {
        /**
         * The currently bound entry, null until the first bind. onPhotoClick, onDraw and the async
         * decode check all read it.
         */
        MediaController.MediaEntry entry;
        private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PhotoTile(Context context) {
            super(context);
            setScaleType(ScaleType.CENTER_CROP);
            setPadding(1, 1, 1, 1);
            badgePaint.setTextSize(AndroidUtilities.dp(13));
            badgePaint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Clears the old image and decodes a thumbnail of about a third of the screen width off
         * the UI thread. The bitmap is applied only if the tile still holds the same entry, so a
         * recycled tile does not show a late image of its previous entry.
         */
        void bind(MediaController.MediaEntry entry) {
            this.entry = entry;
            setImageBitmap(null);
            int size = Math.max(1, AndroidUtilities.displaySize.x / 3);
            Utilities.globalQueue.postRunnable(() -> {
                Bitmap bitmap = decodeThumb(entry.path, size);
                AndroidUtilities.runOnUIThread(() -> {
                    if (this.entry == entry) {
                        setImageBitmap(bitmap);
                    }
                });
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passes the width spec as the height spec so each tile is as tall as it is wide.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The badge is drawn only for selected entries and only when more than one photo may
            // be picked. It is a circle of radius 11dp, inset 6dp from the top-right corner.
            int index = selected.indexOf(entry);
            if (index >= 0 && maxSelectedPhotos > 1) {
                float r = AndroidUtilities.dp(11);
                float cx = getWidth() - r - AndroidUtilities.dp(6), cy = r + AndroidUtilities.dp(6);
                badgePaint.setColor(Theme.getColor(Theme.key_accent, getResourceProvider()));
                canvas.drawCircle(cx, cy, r, badgePaint);
                badgePaint.setColor(0xffffffff);
                // Subtracting half of descent plus ascent from cy centers the number vertically in
                // the circle.
                canvas.drawText(String.valueOf(index + 1), cx, cy - (badgePaint.descent() + badgePaint.ascent()) / 2, badgePaint);
            }
        }
    }

    /**
     * Reads only the bounds first, then doubles the sample while both sides halved again stay at
     * or above size. For example, 4000x3000 with size 360 stops at sample 8, giving about 500x375,
     * because a sample of 16 would give 250x187.
     */
    private static Bitmap decodeThumb(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
