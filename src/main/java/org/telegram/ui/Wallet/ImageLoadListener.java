/*
 * Adapts the ImageReceiver image-set callback to a single StickerItem: every didSetImage call goes
 * unchanged to the item's onImageSet.
 */
package org.telegram.ui.Wallet;

import org.telegram.messenger.ImageReceiver;

public final class ImageLoadListener implements ImageReceiver.ImageReceiverDelegate {
    public final WalletCardStickerView.StickerItem target;

    public ImageLoadListener(WalletCardStickerView.StickerItem stickerItem) {
        this.target = stickerItem;
    }

    @Override
    public final void didSetImage(ImageReceiver imageReceiver, boolean imageSet, boolean isThumb, boolean fromCache) {
        this.target.onImageSet(imageReceiver, imageSet, isThumb, fromCache);
    }
}
