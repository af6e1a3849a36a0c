/*
 * Checks sendTransaction and signData requests before they are signed, parses a checked
 * transaction into its messages, and turns amounts, addresses and errors into display text and
 * small views. The two validate methods throw IllegalArgumentException with a short reason, or
 * JSONException when a required key is missing. validateTransaction ends by building a
 * TransactionRequest, so any transaction that passes also parses; in doing so, commentOf reads
 * each message's comment out of its payload. createUsernameView, createSection and
 * createTransferRow build on createTextView and then override its centered gravity or colour. None
 * of the helpers keep shared state.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.ColorStyle;
import org.telegram.ui.Components.LayoutHelper;

/** Checks of wallet requests from bots and apps, their parsed form, and small views and texts of the wallet sheets. */
public abstract class WalletUtils {

    /** At most this many messages in one TON Connect transaction (the wallet's limit). */
    static final int MAX_MESSAGES = 4;

    /** A TON Connect sendTransaction request: its messages, their sum and its expiry (0: none). */
    public static class TransactionRequest {
        /**
         * One entry of the request's messages array, filled field by field in the constructor
         * below.
         */
        public static class Message {
            public String address;
            public long amount;
            /** Base64 bag of cells of the message body, or null. */
            public String payload;
            /**
             * Base64 state init exactly as given, or null when the key is absent.
             */
            public String stateInit;
            /** The text when the payload is a plain comment. */
            public String comment;
        }

        /**
         * Messages in the order of the JSON array.
         */
        public final ArrayList<Message> messages = new ArrayList<>();
        public final long totalAmount;
        public final int validUntil;

        /**
         * Throws JSONException when messages, or an address or amount in it, is missing, and
         * NumberFormatException when an amount string is not a whole number.
         */
        public TransactionRequest(JSONObject transaction) throws JSONException {
            JSONArray list = transaction.getJSONArray("messages");
            long total = 0;
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                Message message = new Message();
                message.address = json.getString("address");
                // The amount is read as a string and parsed, so "1500" gives 1500, while "1.5"
                // throws.
                message.amount = Long.parseLong(json.getString("amount"));
                // optString with a null fallback leaves payload null when the key is absent, and
                // commentOf then returns null at once.
                message.payload = json.optString("payload", null);
                message.stateInit = json.optString("stateInit", null);
                message.comment = commentOf(message.payload);
                // The total is accumulated through LongMath.addExact, not plain addition.
                total = LongMath.addExact(total, message.amount);
                messages.add(message);
            }
            totalAmount = total;
            // valid_until wins over validUntil: {"validUntil": 90} alone gives 90, and neither key
            // gives 0; the long is cast to int here.
            validUntil = (int) transaction.optLong("valid_until", transaction.optLong("validUntil", 0));
        }

        /** The text of a plain comment body (op 0 and UTF-8 in a chain of cells), else null. */
        static String commentOf(String payload) {
            if (payload == null) {
                return null;
            }
            try {
                // Base64.decode throws IllegalArgumentException on bad input, and the catch below
                // turns it into null just like a bad bag of cells.
                WalletEngine2.Cell cell = WalletEngine2.Cell.fromBoc(Base64.decode(payload, Base64.DEFAULT));
                // The first 32 bits are the op, and only an all-zero op is read as a comment; a
                // body shorter than 32 bits is not a comment.
                if (cell.bits < 32) {
                    return null;
                }
                for (int i = 0; i < 32; i++) {
                    if (cell.bit(i)) {
                        return null;
                    }
                }
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                int start = 32;
                // The root cell is read from bit 32, past the op; the update resets start to 0, so
                // each cell reached through refs[0] is read from its first bit, and the chain ends
                // at a cell without refs.
                for (WalletEngine2.Cell c = cell; c != null; c = c.refs.length > 0 ? c.refs[0] : null, start = 0) {
                    // Whole bytes only: a cell of 32 + 20 bits yields two bytes, and its last 4
                    // bits are dropped.
                    for (int b = start; b + 8 <= c.bits; b += 8) {
                        int value = 0;
                        for (int k = 0; k < 8; k++) {
                            value = value << 1 | (c.bit(b + k) ? 1 : 0);
                        }
                        out.write(value);
                    }
                }
                // The bytes are joined across cells before decoding, so a character split between
                // two cells still decodes whole.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /**
     * A sendTransaction request may be signed when it is from this wallet (if it names one), on
     * the main network, not expired, with 1 to 4 messages to valid addresses, each of a positive
     * amount and with readable payload and state init. Throws with the reason otherwise.
     */
    public static void validateTransaction(JSONObject transaction, String address, int now) throws JSONException {
        // The sender is checked only when the request names one.
        String from = transaction.optString("from", null);
        if (from != null && !WalletController.isSameAddress(from, address)) {
            throw new IllegalArgumentException("wrong from address");
        }
        String network = transaction.optString("network", null);
        // The network, when given, must be exactly the string "-239"; no other value is accepted.
        if (network != null && !"-239".equals(network)) {
            throw new IllegalArgumentException("wrong network " + network);
        }
        long validUntil = transaction.optLong("valid_until", transaction.optLong("validUntil", 0));
        // Expiry is inclusive: with now = 100, validUntil 100 is rejected and 101 passes; 0 or
        // absent means no expiry.
        if (validUntil != 0 && validUntil <= now) {
            throw new IllegalArgumentException("request expired");
        }
        JSONArray messages = transaction.getJSONArray("messages");
        // Both an empty array and one of five messages are rejected.
        if (messages.length() < 1 || messages.length() > MAX_MESSAGES) {
            throw new IllegalArgumentException("bad message count " + messages.length());
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (!WalletEngine2.isValidRecipientAddress(message.getString("address"))) {
                throw new IllegalArgumentException("bad address in message " + i);
            }
            // A non-numeric amount throws NumberFormatException, which is itself an
            // IllegalArgumentException.
            long amount = Long.parseLong(message.getString("amount"));
            if (amount <= 0) {
                throw new IllegalArgumentException("bad amount in message " + i);
            }
            // Only keys that are present are checked: each must decode as Base64 and as a bag of
            // cells, and the cell itself is discarded.
            for (String key : new String[]{"payload", "stateInit"}) {
                if (message.has(key)) {
                    WalletEngine2.Cell.fromBoc(Base64.decode(message.getString(key), Base64.DEFAULT));
                }
            }
        }
        // Runs the same parsing the signer runs later, so failures that only it reaches, such as
        // in the summed total, surface here; the object is discarded.
        new TransactionRequest(transaction);
    }

    /** A signData payload may be signed when it is text or binary, non-empty, and from this wallet if it names one. */
    public static void validateSignData(JSONObject payload, String address) throws JSONException {
        String from = payload.optString("from", null);
        if (from != null && !WalletController.isSameAddress(from, address)) {
            throw new IllegalArgumentException("wrong from address");
        }
        // type is required, and only the exact lowercase strings "text" and "binary" are accepted.
        String type = payload.getString("type");
        if ("text".equals(type)) {
            if (TextUtils.isEmpty(payload.getString("text"))) {
                throw new IllegalArgumentException("empty text");
            }
        } else if ("binary".equals(type)) {
            // Invalid Base64 throws IllegalArgumentException from decode, while valid but empty
            // Base64 gives the "empty bytes" reason.
            if (Base64.decode(payload.getString("bytes"), Base64.DEFAULT).length == 0) {
                throw new IllegalArgumentException("empty bytes");
            }
        } else {
            throw new IllegalArgumentException("unsupported type " + type);
        }
    }

    /** Two sessions are the same when they have the same app client id. */
    public static boolean matchesSession(TL_wallet.tonConnectSession a, TL_wallet.tonConnectSession b) {
        // Two null sessions do not match, but two sessions whose client ids are both null do.
        return a != null && b != null && Objects.equals(a.dapp_client_id, b.dapp_client_id);
    }

    /**
     * Logs the exception and returns its message; with no message, formatError("send", new
     * IllegalStateException()) gives "send: IllegalStateException".
     */
    public static String formatError(String context, Exception e) {
        FileLog.e(e);
        String message = e.getMessage();
        return TextUtils.isEmpty(message) ? context + ": " + e.getClass().getSimpleName() : message;
    }

    public static String formatTLError(String context, TLRPC.TL_error error) {
        // A null error means no response came back; this case is returned without being logged.
        if (error == null) {
            return context + ": no answer";
        }
        // The log gets the context and code, while the caller gets only the server's text.
        FileLog.e(context + ": " + error.code + " " + error.text);
        return error.text;
    }

    public static void logError(String context, String error) {
        FileLog.e(context + ": " + error);
    }

    public static CharSequence formatBalance(long nanoTons) {
        return WalletController.formatBalance(nanoTons, true);
    }

    /** "+1.5 TON" or "−1.5 TON". */
    public static CharSequence formatSignedAmount(long nanoTons) {
        // Zero gets "+"; negatives use the Unicode minus sign, and the sign is formatted on the
        // absolute value.
        return (nanoTons < 0 ? "\u2212" : "+") + WalletController.formatBalance(WalletController.formatAmount(Math.abs(nanoTons), true));
    }

    /** The first and last four characters of an address: "UQBx…Fa0c". */
    public static String shortAddress(String address) {
        // Null and addresses of up to 12 characters are returned unchanged; a 13-character address
        // becomes 4 + 1 + 4 = 9 characters.
        if (address == null || address.length() <= 12) {
            return address;
        }
        return address.substring(0, 4) + "\u2026" + address.substring(address.length() - 4);
    }

    public static TextView createTextView(Context context, CharSequence text, int sizeDp, Theme.ResourcesProvider resourcesProvider) {
        TextView view = new TextView(context);
        // Sizes are in dp; the black text colour and centered gravity are defaults that the
        // builders below override.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setText(text);
        return view;
    }

    /** The "@username" pill under a bot's name. */
    public static TextView createUsernameView(Context context, String username, Theme.ResourcesProvider resourcesProvider) {
        TextView view = createTextView(context, username, 14, resourcesProvider);
        int color = Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider);
        view.setTextColor(color);
        view.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(3), AndroidUtilities.dp(10), AndroidUtilities.dp(3));
        // The pill background is the same blue as the text at 10% alpha.
        view.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), Theme.multAlpha(color, 0.1f)));
        return view;
    }

    /** A titled rounded block whose rows are added below the title. */
    public static ViewGroup createSection(Context context, CharSequence title, Theme.ResourcesProvider resourcesProvider) {
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(Theme.key_cardBackground, resourcesProvider)));
        TextView header = createTextView(context, title, 14, resourcesProvider);
        header.setGravity(Gravity.LEFT);
        header.setTypeface(AndroidUtilities.bold());
        header.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        // The header is added first, so rows added by the caller appear under it; -1 and -2 are
        // the match-parent and wrap-content sizes.
        section.addView(header, LayoutHelper.createLinear(-1, -2, 16, 12, 16, 4));
        return section;
    }

    /** A row: round coloured icon, title and subtitle, the amount on the right and an optional comment below. */
    public static ViewGroup createTransferRow(Context context, ColorStyle style, int iconRes, CharSequence title, CharSequence subtitle,
                                              CharSequence amount, CharSequence comment, Theme.ResourcesProvider resourcesProvider) {
        FrameLayout row = new FrameLayout(context);
        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        // mutate gives this icon its own drawable state, so tinting it white does not change other
        // uses of the same resource.
        Drawable drawable = context.getResources().getDrawable(iconRes).mutate();
        drawable.setColorFilter(new android.graphics.PorterDuffColorFilter(0xffffffff, android.graphics.PorterDuff.Mode.SRC_IN));
        icon.setImageDrawable(drawable);
        icon.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(40), style.getColor()));
        row.addView(icon, LayoutHelper.createFrame(40, 40, Gravity.LEFT | Gravity.TOP, 14, 10, 0, 0));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = createTextView(context, title, 16, resourcesProvider);
        titleView.setGravity(Gravity.LEFT);
        texts.addView(titleView);
        TextView subtitleView = createTextView(context, subtitle, 14, resourcesProvider);
        subtitleView.setGravity(Gravity.LEFT);
        subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        texts.addView(subtitleView);
        // The comment bubble is added only for a non-empty comment, so rows without one stay two
        // lines tall.
        if (!TextUtils.isEmpty(comment)) {
            TextView commentView = createTextView(context, comment, 14, resourcesProvider);
            commentView.setGravity(Gravity.LEFT);
            commentView.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(6), AndroidUtilities.dp(10), AndroidUtilities.dp(6));
            commentView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(10), Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider)));
            texts.addView(commentView, LayoutHelper.createLinear(-2, -2, 0, 6, 0, 0));
        }
        // The left margin of 66 is the icon's 14 + 40 plus a 12 gap; the right margin of 110 keeps
        // the texts clear of the amount.
        row.addView(texts, LayoutHelper.createFrame(-1, -2, Gravity.TOP, 66, 10, 110, 10));
        TextView amountView = createTextView(context, amount, 16, resourcesProvider);
        amountView.setGravity(Gravity.RIGHT);
        amountView.setTypeface(AndroidUtilities.bold());
        row.addView(amountView, LayoutHelper.createFrame(-2, -2, Gravity.RIGHT | Gravity.TOP, 0, 12, 14, 0));
        return row;
    }
}
