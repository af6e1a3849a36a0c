package common;

/**
 * The party a pending result belongs to. It is carried along with the request that produces the
 * result (see app.ui.misc.StarGiftResultCallback) so the result reaches its owner.
 */
public interface ResultOwner {
}
