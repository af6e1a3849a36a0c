/*
 * Declares the data types and request types exchanged with the server, all as nested static
 * classes under one outer class. Abstract bases such as Peer, MessageMedia or Update hold the
 * fields their shapes share, and most TL_ subclasses add nothing, so the concrete class, checked
 * with instanceof, is what tells the shapes apart. Classes that extend TLMethod are requests, and
 * their type argument is the type of the answer. Fields are plain public values with Java
 * defaults: lists start empty, while object references start null. There are two methods with
 * logic, TL_messageEntityFormattedDate.applyFlags and ShareThemeBackdrops.TLdeserialize;
 * everything else is data.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

import android.graphics.drawable.BitmapDrawable;

import org.telegram.tgnet.tl.TL_iv;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;

/**
 * The server API's main types and requests. Abstract bases name a kind of object; their TL_
 * subclasses are the shapes it takes; an abstract base that is read from bytes has
 * TLdeserialize(stream, constructor, exception) for any of its shapes.
 */
public class TLRPC {

    // ---- basic values

    public static class TL_error extends TLObject {
        /**
         * code and text take Java defaults until filled, so a fresh TL_error reads as code 0 with
         * a null text.
         */
        public int code;
        public String text;
    }

    /**
     * TL_boolTrue, the one shape declared here, carries no field, so the answer is read from the
     * class itself (instanceof TL_boolTrue) rather than from any value.
     */
    public static abstract class Bool extends TLObject {
    }

    public static class TL_boolTrue extends Bool {
    }

    /**
     * data holds JSON as a raw String; nothing here parses it, and TL_help_appConfig.config and
     * TL_statsGraph.json reach their contents through this same field.
     */
    public static class TL_dataJSON extends TLObject {
        public String data;
    }

    public static class TL_textWithEntities extends TLObject {
        /**
         * entities starts as an empty list, never null on a new object; each entity's offset and
         * length mark a span of text.
         */
        public String text;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
    }

    // ---- peers

    public static abstract class Peer extends TLObject {
        /**
         * All three ids sit on the base, so every shape carries all of them; the ones a shape does
         * not fill stay at 0, and the subclass, not a nonzero id, says which kind of peer this is.
         */
        public long user_id;
        public long chat_id;
        public long channel_id;
    }

    public static class TL_peerUser extends Peer {
    }

    public static class TL_peerChat extends Peer {
    }

    public static class TL_peerChannel extends Peer {
    }

    public static abstract class InputPeer extends TLObject {
        /**
         * InputPeer adds access_hash to Peer's three ids; shapes that add nothing, such as
         * TL_inputPeerSelf or TL_inputPeerEmpty, still inherit all four, left at 0 unless a caller
         * sets them.
         */
        public long user_id;
        public long chat_id;
        public long channel_id;
        public long access_hash;
    }

    public static class TL_inputPeerEmpty extends InputPeer {
    }

    public static class TL_inputPeerSelf extends InputPeer {
    }

    public static class TL_inputPeerUser extends InputPeer {
    }

    public static class TL_inputPeerChat extends InputPeer {
    }

    public static class TL_inputPeerChannel extends InputPeer {
    }

    public static abstract class InputUser extends TLObject {
        /**
         * Same pattern as InputPeer: a TL_inputUserSelf passed to TL_users_getFullUser can leave
         * both fields at their default 0.
         */
        public long user_id;
        public long access_hash;
    }

    public static class TL_inputUserEmpty extends InputUser {
    }

    public static class TL_inputUserSelf extends InputUser {
    }

    public static class TL_inputUser extends InputUser {
    }

    public static abstract class InputChannel extends TLObject {
        /**
         * TL_inputChannel is the one shape here; every channel request in this class (delete,
         * getMessages, join, community requests) takes this type, not InputPeer.
         */
        public long channel_id;
        public long access_hash;
    }

    public static class TL_inputChannel extends InputChannel {
    }

    // ---- users and chats

    public static class User extends TLObject {
        /**
         * User is concrete with no subclasses here, and its state is kept in separate booleans
         * with no int flags beside them, unlike UserFull and ChatFull; photo stays null until a
         * UserProfilePhoto is set.
         */
        public long id;
        public long access_hash;
        public String first_name;
        public String last_name;
        public String username;
        public String phone;
        public boolean self;
        public boolean bot;
        public boolean support;
        public boolean contact;
        public boolean premium;
        public boolean deleted;
        public boolean restricted;
        public int stories_max_id;
        public UserProfilePhoto photo;
    }

    public static class UserProfilePhoto extends TLObject {
        public long photo_id;
        public byte[] stripped_thumb;
        /**
         * transient, so Java's own serialization skips it; the drawable lives in memory next to
         * the raw stripped_thumb bytes and is never part of the wire fields.
         */
        public transient BitmapDrawable strippedBitmap;
    }

    public static class UserFull extends TLObject {
        /**
         * share_theme holds one of the ShareTheme shapes, the same type that
         * TL_messages_setShareTheme sends; both it and wallet_card start null.
         */
        public int flags;
        public long id;
        public String about;
        public ShareTheme share_theme;
        public TL_wallet.card wallet_card;
    }

    public static abstract class Chat extends TLObject {
        /**
         * TL_chat and TL_channel add no fields, so every flag below exists on both; code that must
         * tell a basic group from a channel has to test the class, and admin_rights stays null
         * until set.
         */
        public long id;
        public long access_hash;
        public String title;
        public String username;
        public boolean megagroup;
        public boolean broadcast;
        public boolean forum;
        public boolean creator;
        public boolean collapsed_in_dialogs;
        public boolean left;
        public boolean kicked;
        public boolean deactivated;
        public boolean view_forum_as_messages;
        public int stories_max_id;
        public int participants_count;
        public TL_chatAdminRights admin_rights;
    }

    public static class TL_chatAdminRights extends TLObject {
        /**
         * Each right is its own boolean, false by default, so a new TL_chatAdminRights grants
         * nothing until fields are set.
         */
        public boolean change_info;
        public boolean invite_users;
    }

    /** A basic group. */
    public static class TL_chat extends Chat {
    }

    /** A channel: broadcast, or a supergroup when megagroup is set. */
    public static class TL_channel extends Chat {
    }

    public static class ChatFull extends TLObject {
        public int flags;
        public long id;
        public String about;
        public int participants_count;
        public long migrated_from_chat_id;
        public int migrated_from_max_id;
        public int requests_pending;
        /**
         * recent_requesters holds user ids as boxed Long values; two entries compared with == test
         * identity rather than value, so compare with equals or unboxed longs.
         */
        public ArrayList<Long> recent_requesters = new ArrayList<>();
        public ShareTheme share_theme;
        /**
         * linked_peers is the list that TL_channels_getLinkedChats' comment relies on; it starts
         * empty, so a chat without links reads as a list of size 0, not null.
         */
        public ArrayList<Peer> linked_peers = new ArrayList<>();
    }

    public static class Dialog extends TLObject {
        /**
         * Dialog keeps both a long id and a Peer, and nothing here derives one from the other, so
         * a Dialog built by hand needs both filled.
         */
        public int flags;
        public long id;
        public Peer peer;
        public int top_message;
        public int unread_count;
        public boolean pinned;
    }

    // ---- messages

    public static class Message extends TLObject {
        /**
         * flags sits beside booleans such as out and pinned, and nothing in this class ties them
         * together, unlike TL_messageEntityFormattedDate, whose applyFlags rebuilds its booleans
         * from flags.
         */
        public int flags;
        public int id;
        public Peer from_id;
        public Peer peer_id;
        public int date;
        public String message;
        /**
         * media, reply_to, fwd_from, reply_markup and rich_message have no initializer and start
         * null, so each must be null-checked; entities is the one list here and starts empty.
         */
        public MessageMedia media;
        public MessageReplyHeader reply_to;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        public boolean out;
        public boolean pinned;
        /**
         * random_id is the value that a TL_updateMessageID carries back together with the server's
         * id, which is how an outgoing Message is matched to the id it was given.
         */
        public long random_id;
        public long via_bot_id;
        public MessageFwdHeader fwd_from;
        public int edit_date;
        public boolean edit_hide;
        public boolean invert_media;
        public int views;
        public ReplyMarkup reply_markup;
        public TL_iv.RichMessage rich_message;
        /** Client side only: 0 sent, 1 sending, 2 failed. */
        public transient int send_state;
        /** Client side only: the local file of an attachment. */
        public transient String attachPath;
    }

    public static class TL_message extends Message {
    }

    public static class TL_messageService extends Message {
        /**
         * Only TL_messageService declares action; a TL_message has no such field, so code must
         * check the shape before reading it.
         */
        public MessageAction action;
    }

    public static class MessageFwdHeader extends TLObject {
        public int flags;
        public Peer from_id;
        public int date;
    }

    public static class MessageReplyHeader extends TLObject {
        public int flags;
        public int reply_to_msg_id;
        public int reply_to_top_id;
        public boolean forum_topic;
        public String quote_text;
        public ArrayList<MessageEntity> quote_entities = new ArrayList<>();
        /**
         * quote_rich, unlike quote_entities just above, has no initializer and starts null, so
         * readers must null-check it before use.
         */
        public ArrayList<TL_iv.RichText> quote_rich;
    }

    public static abstract class MessageAction extends TLObject {
    }

    public static class TL_messageActionGramTransfer extends MessageAction {
        public long amount;
        public String peer_address;
        public String comment;
        public boolean comment_encrypted;
        /**
         * transient, so Java serialization skips it; it holds in-memory state only, next to the
         * wire field comment_encrypted.
         */
        public transient boolean comment_encrypted_preparing;
    }

    public static abstract class MessageMedia extends TLObject {
        /**
         * document and photo sit on the base, so every shape, TL_messageMediaEmpty included, has
         * both fields, null by default; test the shape or null-check before use.
         */
        public Document document;
        public Photo photo;
    }

    public static class TL_messageMediaEmpty extends MessageMedia {
    }

    public static class TL_messageMediaPhoto extends MessageMedia {
    }

    public static class TL_messageMediaDocument extends MessageMedia {
    }

    public static class TL_messageMediaWidget extends MessageMedia {
        /**
         * The seven fields from widget_id to public_data_hash match TL_botInlineMessageWidget by
         * name and type; is_copy, can_query and background_query exist only on this shape.
         */
        public boolean is_copy;
        public boolean can_query;
        public boolean background_query;
        public long widget_id;
        public int width;
        public int height;
        public byte[] payload;
        public String chat_data;
        public String public_data;
        /**
         * public_data_hash is a long, the same type as TL_messages_getWidgetPublicData.hash and
         * TL_messages_widgetPublicData.hash.
         */
        public long public_data_hash;
    }

    public static abstract class MessageEntity extends TLObject {
        /**
         * A span ends at offset + length, so an entity with offset 6 and length 5 covers positions
         * 6 through 10. url sits on the base, so every entity shape has it;
         * TL_messageEntityTextUrl is the one named for links, and on other shapes url stays null
         * unless set.
         */
        public int offset;
        public int length;
        public String url;
    }

    public static class TL_messageEntityBold extends MessageEntity {
    }

    public static class TL_messageEntityItalic extends MessageEntity {
    }

    public static class TL_messageEntityUnderline extends MessageEntity {
    }

    public static class TL_messageEntityStrike extends MessageEntity {
    }

    public static class TL_messageEntitySpoiler extends MessageEntity {
    }

    public static class TL_messageEntityCode extends MessageEntity {
    }

    public static class TL_messageEntityTextUrl extends MessageEntity {
    }

    public static class TL_messageEntityCustomEmoji extends MessageEntity {
        /**
         * document_id is a long, the same type as Document.id and
         * TL_reactionCustomEmoji.document_id.
         */
        public long document_id;
    }

    /** A date shown in the reader's format; flags bits 1..32 pick relative, short/long time, short/long date, weekday. */
    public static class TL_messageEntityFormattedDate extends MessageEntity {
        /**
         * flags is the source for the six booleans below; they stay false until applyFlags copies
         * the bits across.
         */
        public int flags;
        public boolean relative;
        public boolean short_time;
        public boolean long_time;
        public boolean short_date;
        public boolean long_date;
        public boolean day_of_week;
        public int date;

        /**
         * Rewrites all six booleans from flags on every call, so call it after flags is set and
         * again after any change; a boolean set directly is overwritten on the next call, and the
         * booleans never write back into flags. Bits above 32 are ignored. Example: flags 40 is 32
         * + 8, so short_date and day_of_week become true and the other four false; flags 0 clears
         * all six.
         */
        public void applyFlags() {
            relative = (flags & 1) != 0;
            short_time = (flags & 2) != 0;
            long_time = (flags & 4) != 0;
            short_date = (flags & 8) != 0;
            long_date = (flags & 16) != 0;
            day_of_week = (flags & 32) != 0;
        }
    }

    /**
     * TL_inputMessagesFilterEmpty is the one shape here, and it is the filter type that
     * TL_messages_search takes.
     */
    public static abstract class MessagesFilter extends TLObject {
    }

    public static class TL_inputMessagesFilterEmpty extends MessagesFilter {
    }

    public static abstract class messages_Messages extends TLObject {
        /**
         * TL_messages_messagesNotModified inherits these lists and count unchanged, so it looks
         * just like an empty result; telling "not modified" from "nothing found" requires testing
         * the class.
         */
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public int count;
    }

    public static class TL_messages_messages extends messages_Messages {
    }

    public static class TL_messages_messagesNotModified extends messages_Messages {
    }

    public static class TL_forumTopic extends TLObject {
        public int flags;
        public int id;
        public int date;
        public String title;
        public int top_message;
    }

    // ---- media

    public static class Photo extends TLObject {
        /**
         * Photo and Document share id, access_hash, file_reference and dc_id, and
         * TL_inputDocumentFileLocation repeats the first three by name and type.
         */
        public long id;
        public long access_hash;
        public byte[] file_reference;
        public int dc_id;
    }

    public static class Document extends TLObject {
        public long id;
        public long access_hash;
        public byte[] file_reference;
        public int dc_id;
        public String mime_type;
        /**
         * size is a long here, while TL_upload_webFile.size and WebDocument.size are ints.
         */
        public long size;
        /**
         * Attributes of different kinds share this one list, so a given kind is found by scanning
         * it with instanceof; the list starts empty.
         */
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
    }

    public static abstract class DocumentAttribute extends TLObject {
    }

    public static class TL_documentAttributeAudio extends DocumentAttribute {
        public boolean voice;
        /**
         * duration is an int here but a double in TL_documentAttributeVideo; waveform stays null
         * unless set.
         */
        public int duration;
        public byte[] waveform;
    }

    /** A sticker and the emoji it stands for. */
    public static class TL_documentAttributeSticker extends DocumentAttribute {
        public String alt;
    }

    /** A custom emoji; free ones are usable without Premium. */
    public static class TL_documentAttributeCustomEmoji extends DocumentAttribute {
        public boolean free;
        public String alt;
    }

    public static class TL_documentAttributeFilename extends DocumentAttribute {
        public String file_name;
    }

    public static class TL_documentAttributeVideo extends DocumentAttribute {
        /**
         * A double, unlike the int duration of TL_documentAttributeAudio, so code reading both
         * kinds cannot treat them as one type.
         */
        public double duration;
        public int w;
        public int h;
    }

    public static abstract class ReplyMarkup extends TLObject {
        /**
         * Buttons sit two levels down, rows then buttons, so the button at row r and column c is
         * rows.get(r).buttons.get(c); both lists start empty.
         */
        public ArrayList<TL_keyboardButtonRow> rows = new ArrayList<>();
    }

    public static class TL_replyInlineMarkup extends ReplyMarkup {
    }

    public static class TL_keyboardButtonRow extends TLObject {
        public ArrayList<TL_keyboardButton> buttons = new ArrayList<>();
    }

    public static class TL_keyboardButton extends TLObject {
        public String text;
    }

    public static abstract class GeoPoint extends TLObject {
        /**
         * The underscore in _long is needed because long is a Java keyword. TL_geoPointEmpty
         * inherits lat and _long at 0.0, the same values a real point at 0,0 would have, so test
         * the shape rather than the numbers.
         */
        public double lat;
        public double _long;
    }

    public static class TL_geoPointEmpty extends GeoPoint {
    }

    public static class TL_geoPoint extends GeoPoint {
    }

    public static abstract class InputFileLocation extends TLObject {
    }

    public static class TL_inputDocumentFileLocation extends InputFileLocation {
        public long id;
        public long access_hash;
        public byte[] file_reference;
        /**
         * thumb_size is a String that stays null unless set; id, access_hash and file_reference
         * have the same types as the Document fields.
         */
        public String thumb_size;
    }

    /** A chat's or user's profile photo (big or small). */
    public static class TL_inputPeerPhotoFileLocation extends InputFileLocation {
        public boolean big;
        public InputPeer peer;
        public long photo_id;
    }

    public static abstract class InputGeoPoint extends TLObject {
        /**
         * These are the same two coordinates as GeoPoint, but the hierarchies share no base, so a
         * value passes from one to the other only by copying lat and _long.
         */
        public double lat;
        public double _long;
    }

    public static class TL_inputGeoPoint extends InputGeoPoint {
    }

    public static abstract class InputWebFileLocation extends TLObject {
        /**
         * access_hash sits on the base; TL_inputWebFileLocation adds url, and
         * TL_inputWebFileGeoPointLocation adds a point, a size, a zoom and a scale.
         */
        public long access_hash;
    }

    /** A file on the web, by URL. */
    public static class TL_inputWebFileLocation extends InputWebFileLocation {
        public String url;
    }

    /** A map image around a point: w x h (dp) at zoom and scale. */
    public static class TL_inputWebFileGeoPointLocation extends InputWebFileLocation {
        public InputGeoPoint geo_point;
        public int w;
        public int h;
        public int zoom;
        public int scale;
    }

    public static class TL_upload_webFile extends TLObject {
        /**
         * One answer to TL_upload_getWebFile; bytes holds the part that offset and limit asked
         * for, with size, mime_type and mtime beside it.
         */
        public int size;
        public String mime_type;
        public int mtime;
        public byte[] bytes;
    }

    public static class TL_upload_file extends TLObject {
        /**
         * bytes holds at most the limit that the matching TL_upload_getFile asked for.
         */
        public int mtime;
        public byte[] bytes;
    }

    public static class WebDocument extends TLObject {
        /**
         * Carries url and access_hash, the two values that a TL_inputWebFileLocation holds.
         */
        public String url;
        public long access_hash;
        public int size;
        public String mime_type;
    }

    // ---- reactions, themes and share themes

    public static abstract class Reaction extends TLObject {
    }

    public static class TL_reactionEmoji extends Reaction {
        /**
         * A plain reaction is named by its emoticon String; TL_reactionCustomEmoji instead carries
         * a long document_id.
         */
        public String emoticon;
    }

    public static class TL_reactionCustomEmoji extends Reaction {
        public long document_id;
    }

    public static abstract class ChatTheme extends TLObject {
    }

    public static class TL_chatTheme extends ChatTheme {
        /**
         * The gift shape carries a whole StarGift, while its input form,
         * TL_inputChatThemeUniqueGift, names a gift only by slug.
         */
        public String emoticon;
    }

    public static class TL_chatThemeUniqueGift extends ChatTheme {
        public TL_stars.StarGift gift;
    }

    public static abstract class InputChatTheme extends TLObject {
    }

    public static class TL_inputChatThemeEmpty extends InputChatTheme {
    }

    public static class TL_inputChatTheme extends InputChatTheme {
        public String emoticon;
    }

    public static class TL_inputChatThemeUniqueGift extends InputChatTheme {
        public String slug;
    }

    public static class TL_theme extends TLObject {
        public long id;
        public String emoticon;
    }

    public static class ThemeSettings extends TLObject {
    }

    public static abstract class ShareTheme extends TLObject {
    }

    public static class TL_shareThemeDefault extends ShareTheme {
    }

    /**
     * backdrop_id matches TL_shareThemeBackdropOption.backdrop_id by name and type; each entry of
     * emojis is one of the Reaction shapes, such as TL_reactionEmoji or TL_reactionCustomEmoji.
     */
    public static class TL_shareThemeEmojiBackdrop extends ShareTheme {
        public int flags;
        public int backdrop_id;
        public ArrayList<Reaction> emojis = new ArrayList<>();
    }

    public static class TL_shareThemeGift extends ShareTheme {
        public TL_stars.StarGift stargift;
    }

    public static class TL_inputShareThemeGift extends ShareTheme {
        /**
         * Unlike chat themes, the input form here extends ShareTheme itself, so
         * TL_messages_setShareTheme.theme and UserFull.share_theme are declared with the same
         * type.
         */
        public TL_stars.InputSavedStarGift stargift;
    }

    public static abstract class ShareThemeBackdrops extends TLObject {
        /**
         * Delegates to fromConstructor with ShareThemeBackdrops.class as the target, so the object
         * returned is one of this base's shapes chosen by constructor; exception is passed through
         * unchanged, so what happens on an unknown constructor is left to fromConstructor.
         */
        public static ShareThemeBackdrops TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return fromConstructor(ShareThemeBackdrops.class, stream, constructor, exception);
        }
    }

    /**
     * This shape carries no hash and no backdrops, so callers must test the class before reading
     * either field.
     */
    public static class TL_shareThemeBackdropsNotModified extends ShareThemeBackdrops {
    }

    public static class TL_shareThemeBackdrops extends ShareThemeBackdrops {
        /**
         * hash is a long, the same type as the hash that TL_messages_getShareThemeBackdrops sends.
         */
        public long hash;
        public ArrayList<TL_shareThemeBackdropOption> backdrops = new ArrayList<>();
    }

    public static class TL_shareThemeBackdropOption extends TLObject {
        public int backdrop_id;
        public String name;
        public int center_color;
        public int edge_color;
        public int pattern_color;
        public int text_color;
    }

    // ---- privacy and tokens

    public static class GlobalPrivacySettings extends TLObject {
        public long noncontact_peers_paid_stars;
    }

    public static abstract class PrivacyRule extends TLObject {
    }

    public static abstract class InputPrivacyKey extends TLObject {
    }

    /** Who may see the phone number. */
    public static class TL_inputPrivacyKeyPhoneNumber extends InputPrivacyKey {
    }

    /** Who may find the user by phone number. */
    public static class TL_inputPrivacyKeyAddedByPhone extends InputPrivacyKey {
    }

    public static class TL_account_privacyRules extends TLObject {
        /**
         * The three PrivacyRule shapes shown carry no fields, so each rule is read from its class
         * alone; chats and users start empty beside rules.
         */
        public ArrayList<PrivacyRule> rules = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_privacyValueAllowAll extends PrivacyRule {
    }

    public static class TL_privacyValueDisallowAll extends PrivacyRule {
    }

    public static class TL_privacyValueAllowContacts extends PrivacyRule {
    }

    public static class TL_exportedContactToken extends TLObject {
        public String url;
        public int expires;
    }

    public static class TL_exportedNoPaidMessagesToken extends TLObject {
        /**
         * TL_exportedNoPaidMessagesToken adds a token String to the url and expires fields that
         * TL_exportedContactToken has.
         */
        public String token;
        public String url;
        public int expires;
    }

    // ---- join requests

    public static class TL_chatInviteImporter extends TLObject {
        public int flags;
        /**
         * requested shares its name and type with the flag on TL_messages_getChatInviteImporters;
         * user_id is a bare long, to be looked up in the users list of
         * TL_messages_chatInviteImporters.
         */
        public boolean requested;
        public long user_id;
        public int date;
        public String about;
    }

    public static class TL_messages_chatInviteImporters extends TLObject {
        /**
         * count is a separate int from importers.size(), so a list that holds one page can sit
         * beside a larger count.
         */
        public int count;
        public ArrayList<TL_chatInviteImporter> importers = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    // ---- updates

    public static abstract class Update extends TLObject {
    }

    public static abstract class Updates extends TLObject {
        /**
         * Updates holds both a single update field and an updates list; TL_updates adds nothing,
         * so these classes do not fix which of the two a given answer fills.
         */
        public Update update;
        public ArrayList<Update> updates = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public int date;
    }

    public static class TL_updates extends Updates {
    }

    /** The id the server gave to the message the client sent with random_id. */
    public static class TL_updateMessageID extends Update {
        public int id;
        public long random_id;
    }

    public static class TL_updateNewMessage extends Update {
        public Message message;
        /**
         * pts and pts_count are the same int pair as in TL_updateNewChannelMessage and
         * TL_messages_affectedMessages.
         */
        public int pts;
        public int pts_count;
    }

    public static class TL_updateNewChannelMessage extends Update {
        public Message message;
        public int pts;
        public int pts_count;
    }

    public static class TL_updateDeleteScheduledMessages extends Update {
        public Peer peer;
        public ArrayList<Integer> messages = new ArrayList<>();
    }

    // ---- other types the screens name

    public static class EncryptedChat extends TLObject {
        public int id;
    }

    public static class BotInlineResult extends TLObject {
        public long query_id;
        public String id;
        public BotInlineMessage send_message;
    }

    public static abstract class BotInlineMessage extends TLObject {
    }

    public static class TL_botInlineMessageWidget extends BotInlineMessage {
        /**
         * These fields match TL_messageMediaWidget's widget fields one for one, by name and type.
         */
        public long widget_id;
        public int width;
        public int height;
        public byte[] payload;
        public String chat_data;
        public String public_data;
        public long public_data_hash;
    }

    public static class TL_topPeer extends TLObject {
        public Peer peer;
        /**
         * rating is a double; peer names the peer only by id, through one of the Peer shapes.
         */
        public double rating;
    }

    public static abstract class TopPeerCategory extends TLObject {
    }

    /** The users the signed-in user writes with most. */
    public static class TL_topPeerCategoryCorrespondents extends TopPeerCategory {
    }

    public static class TL_topPeerCategoryPeers extends TLObject {
        public TopPeerCategory category;
        /**
         * count is kept apart from peers.size(); category holds one of the TopPeerCategory shapes,
         * such as TL_topPeerCategoryCorrespondents.
         */
        public int count;
        public ArrayList<TL_topPeer> peers = new ArrayList<>();
    }

    public static class TL_contacts_topPeers extends TLObject {
        public ArrayList<TL_topPeerCategoryPeers> categories = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_contacts_found extends TLObject {
        public ArrayList<Peer> my_results = new ArrayList<>();
        public ArrayList<Peer> results = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_stickerSet extends TLObject {
        public long id;
        public String title;
        public String short_name;
        public int count;
    }

    public static class TL_messages_stickerSet extends TLObject {
        /**
         * set starts null; documents starts empty and holds full Document objects.
         */
        public TL_stickerSet set;
        public ArrayList<Document> documents = new ArrayList<>();
    }

    public static abstract class InputStickerSet extends TLObject {
    }

    public static class TL_inputStickerSetShortName extends InputStickerSet {
        /**
         * short_name has the same name and type as TL_stickerSet.short_name.
         */
        public String short_name;
    }

    public static class TL_userWallet extends TLObject {
        /**
         * balance is a long; public_key and state_init are raw byte arrays with no initializer, so
         * they start null.
         */
        public String address;
        public long balance;
        public byte[] public_key;
        public byte[] state_init;
    }

    public static class TL_starsRevenueStatus extends TLObject {
        public TL_stars.StarsAmount overall_revenue;
    }

    public static class TL_payments_cyreTixStats extends TLObject {
        /**
         * status wraps a TL_starsRevenueStatus, whose overall_revenue is a TL_stars.StarsAmount;
         * this is the answer type of TL_payments_getCyreTixStats.
         */
        public TL_starsRevenueStatus status;
    }

    /** The peer's revenue stats. */
    public static class TL_payments_getCyreTixStats extends TLMethod<TL_payments_cyreTixStats> {
        public InputPeer peer;
    }

    public static abstract class StatsGraph extends TLObject {
    }

    public static class TL_statsGraph extends StatsGraph {
        public TL_dataJSON json;
    }

    public static abstract class WidgetQueryType extends TLObject {
    }

    public static class TL_widgetQueryTypeData extends WidgetQueryType {
        /**
         * with_wallet sits beside flags with nothing here linking them; this is one of the three
         * WidgetQueryType shapes that TL_messages_getBotWidgetQueryAnswer.query_type can hold.
         */
        public int flags;
        public boolean with_wallet;
    }

    public static class TL_widgetQueryTypeSignData extends WidgetQueryType {
        /**
         * Both this shape and TL_widgetQueryTypeSentTransaction carry a TL_userWallet; this one
         * adds JSON sign_data, the other a msg_hash String.
         */
        public TL_userWallet wallet;
        public TL_dataJSON sign_data;
    }

    public static class TL_widgetQueryTypeSentTransaction extends WidgetQueryType {
        public TL_userWallet wallet;
        public String msg_hash;
    }

    public static class TL_messages_botWidgetQueryAnswer extends TLObject {
        public String result;
    }

    public static abstract class messages_WidgetPublicData extends TLObject {
        /**
         * period sits on the base, so the NotModified shape carries it too, even though it has no
         * data or hash.
         */
        public int period;
    }

    public static class TL_messages_widgetPublicDataNotModified extends messages_WidgetPublicData {
    }

    public static class TL_messages_widgetPublicData extends messages_WidgetPublicData {
        /**
         * data and hash exist only on this shape; a caller must check for
         * TL_messages_widgetPublicDataNotModified before reading them.
         */
        public String data;
        public long hash;
    }

    public static class TL_messages_affectedMessages extends TLObject {
        /**
         * Both TL_messages_deleteMessages and TL_channels_deleteMessages answer with this pair.
         */
        public int pts;
        public int pts_count;
    }

    public static abstract class messages_Dialogs extends TLObject {
        public ArrayList<Dialog> dialogs = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public int count;
    }

    public static class TL_messages_dialogs extends messages_Dialogs {
    }

    public static abstract class messages_Chats extends TLObject {
        public ArrayList<Chat> chats = new ArrayList<>();
    }

    public static class TL_messages_chats extends messages_Chats {
    }

    public static class TL_contacts_resolvedPeer extends TLObject {
        /**
         * peer names the result by id only; the matching Chat or User object is in chats or users.
         */
        public Peer peer;
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_help_appConfig extends TLObject {
        /**
         * hash is a long, the same type as the one TL_help_getAppConfig sends.
         */
        public long hash;
        public TL_dataJSON config;
    }

    public static class TL_messages_forumTopics extends TLObject {
        /**
         * Topics, their messages, chats and users come in separate lists, all empty on a new
         * object.
         */
        public int count;
        public ArrayList<TL_forumTopic> topics = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_messages_chatFull extends TLObject {
        public ChatFull full_chat;
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_users_userFull extends TLObject {
        public UserFull full_user;
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    // ---- requests

    /** With TL_inputUserSelf it answers the signed-in user. */
    public static class TL_users_getFullUser extends TLMethod<TL_users_userFull> {
        public InputUser id;
    }

    /** Marks the signed-in user offline or online. */
    public static class TL_account_updateStatus extends TLMethod<Bool> {
        public boolean offline;
    }

    /** The dialog list, newest top message first, from offset_date/offset_id on. */
    public static class TL_messages_getDialogs extends TLMethod<messages_Dialogs> {
        public int flags;
        public int offset_date;
        public int offset_id;
        public InputPeer offset_peer;
        public int limit;
        public long hash;
    }

    /** A dialog's messages, newest first, below offset_id (shifted by add_offset). */
    public static class TL_messages_getHistory extends TLMethod<messages_Messages> {
        public InputPeer peer;
        public int offset_id;
        public int offset_date;
        public int add_offset;
        public int limit;
        public int max_id;
        public int min_id;
        public long hash;
    }

    public static class TL_messages_getFullChat extends TLMethod<TL_messages_chatFull> {
        /**
         * A basic group is named by a bare long here, while TL_channels_getFullChannel needs an
         * InputChannel; both answer a TL_messages_chatFull.
         */
        public long chat_id;
    }

    /** Deletes messages of user dialogs and basic groups (for everyone when revoke is set). */
    public static class TL_messages_deleteMessages extends TLMethod<TL_messages_affectedMessages> {
        public int flags;
        /**
         * There is no peer field, so the ids alone name the messages; channel messages go through
         * TL_channels_deleteMessages together with their InputChannel.
         */
        public boolean revoke;
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_channels_deleteMessages extends TLMethod<TL_messages_affectedMessages> {
        /**
         * The ids here belong to the one channel given, unlike the peerless
         * TL_messages_deleteMessages.
         */
        public InputChannel channel;
        public ArrayList<Integer> id = new ArrayList<>();
    }

    /** Copies messages to another dialog; the answer holds a TL_updateMessageID and the new message per copy. */
    public static class TL_messages_forwardMessages extends TLMethod<Updates> {
        public int flags;
        public boolean silent;
        public boolean drop_author;
        public InputPeer from_peer;
        public ArrayList<Integer> id = new ArrayList<>();
        /**
         * Holds one value per entry of id; the answer's TL_updateMessageID for each copy carries
         * one of these values back, together with the new id.
         */
        public ArrayList<Long> random_id = new ArrayList<>();
        public InputPeer to_peer;
        public int top_msg_id;
    }

    public static class TL_channels_getForumTopics extends TLMethod<TL_messages_forumTopics> {
        public int flags;
        public InputChannel channel;
        public String q;
        public int offset_date;
        public int offset_id;
        public int offset_topic;
        public int limit;
    }

    /** The app's settings from the server: a JSON object (link_host, limits...). */
    public static class TL_help_getAppConfig extends TLMethod<TL_help_appConfig> {
        public long hash;
    }

    public static class TL_contacts_resolveUsername extends TLMethod<TL_contacts_resolvedPeer> {
        public String username;
    }

    public static class TL_messages_deleteScheduledMessages extends TLMethod<Updates> {
        public InputPeer peer;
        public ArrayList<Integer> id = new ArrayList<>();
    }

    /** Turns a basic group into a supergroup; the answer's chats hold both. */
    public static class TL_messages_migrateChat extends TLMethod<Updates> {
        /**
         * chat_id is a long, the same type as Chat.id.
         */
        public long chat_id;
    }

    /** Joins a public channel or supergroup. */
    public static class TL_channels_joinChannel extends TLMethod<Updates> {
        public InputChannel channel;
    }

    /** Joins the chat of an invite link's hash; chats that approve members answer INVITE_REQUEST_SENT. */
    public static class TL_messages_importChatInvite extends TLMethod<Updates> {
        /**
         * hash is a String taken from the link, unlike the long hash fields of the cached answers
         * in this class.
         */
        public String hash;
    }

    /** Communities: chats whose full info lists linked peers. */
    public static class TL_channels_getLinkedChats extends TLMethod<messages_Chats> {
    }

    /** Channels and supergroups the signed-in user created. */
    public static class TL_channels_getAdminedPublicChannels extends TLMethod<messages_Chats> {
    }

    /** A chat suggested to a community by user_id. */
    public static class TL_communityRequest extends TLObject {
        public long chat_id;
        public long user_id;
        public int date;
    }

    public static class TL_channels_communityRequests extends TLObject {
        /**
         * count is a separate int from requests.size(); the chats and users lists hold the objects
         * the requests refer to by id.
         */
        public int count;
        public ArrayList<TL_communityRequest> requests = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    /** The chats suggested to a community, newest first, offset of them skipped. */
    public static class TL_channels_getCommunityRequests extends TLMethod<TL_channels_communityRequests> {
        public InputChannel community;
        /**
         * With limit 20, offset 0 returns the 20 newest requests and offset 20 returns the 21st
         * through 40th.
         */
        public int offset;
        public int limit;
    }

    /** Approves (links each suggested chat into the community) or declines all pending requests. */
    public static class TL_channels_hideCommunityRequests extends TLMethod<Bool> {
        public InputChannel community;
        /**
         * One boolean covers every pending request at once; there is no per-request choice in this
         * call.
         */
        public boolean approved;
    }

    /** Links peer to the community an invite link (or its public link) names, or unlinks it. */
    public static class TL_channels_linkChatByInvite extends TLMethod<Bool> {
        public String link;
        public InputPeer peer;
        public boolean enabled;
    }

    /** Adds channel to community; without the community's rights (or with request_join) a request is filed. */
    public static class TL_channels_addChatToCommunity extends TLMethod<Bool> {
        /**
         * Both sides are InputChannels, while TL_channels_removeChatFromCommunity takes the
         * removed chat as an InputPeer.
         */
        public InputChannel community;
        public InputChannel channel;
        public boolean request_join;
    }

    public static class TL_channels_removeChatFromCommunity extends TLMethod<Bool> {
        public InputChannel community;
        /**
         * peer is an InputPeer, so removal accepts any peer shape, not only a channel.
         */
        public InputPeer peer;
    }

    /** Shows or hides a community's chats in the dialog list. */
    public static class TL_channels_toggleCollapsed extends TLMethod<Updates> {
        public InputChannel channel;
        public boolean collapsed;
    }

    /** Part of a file: limit bytes from offset (fewer at the end). */
    public static class TL_upload_getFile extends TLMethod<TL_upload_file> {
        public InputFileLocation location;
        /**
         * offset is a long, so it can reach past 2,147,483,647 bytes. Example: a 1,000,000-byte
         * file read with limit 524288 returns 524288 bytes at offset 0 and 475712 bytes at offset
         * 524288.
         */
        public long offset;
        public int limit;
    }

    public static class TL_upload_getWebFile extends TLMethod<TL_upload_webFile> {
        public InputWebFileLocation location;
        /**
         * offset and limit are ints here, so offsets stop at 2,147,483,647, unlike the long offset
         * of TL_upload_getFile.
         */
        public int offset;
        public int limit;
    }

    /** Peers by name: the user's contacts and dialogs (my_results), then public ones by username. */
    public static class TL_contacts_search extends TLMethod<TL_contacts_found> {
        public String q;
        public int limit;
    }

    /** The peers the signed-in user talks to most, by category. */
    public static class TL_contacts_getTopPeers extends TLMethod<TL_contacts_topPeers> {
        public boolean correspondents;
        public int offset;
        public int limit;
        public long hash;
    }

    public static class TL_messages_getStickerSet extends TLMethod<TL_messages_stickerSet> {
        public InputStickerSet stickerset;
        /**
         * hash is an int here, while the other hash fields in this class are longs.
         */
        public int hash;
    }

    /** A temporary link that adds the signed-in user as a contact. */
    public static class TL_contacts_exportContactToken extends TLMethod<TL_exportedContactToken> {
    }

    public static class TL_account_getGlobalPrivacySettings extends TLMethod<GlobalPrivacySettings> {
    }

    public static class TL_account_getPrivacy extends TLMethod<TL_account_privacyRules> {
        /**
         * key holds one of the InputPrivacyKey shapes, such as TL_inputPrivacyKeyPhoneNumber; the
         * answer's rules, chats and users start empty.
         */
        public InputPrivacyKey key;
    }

    public static class TL_messages_search extends TLMethod<messages_Messages> {
        public int flags;
        public InputPeer peer;
        public String q;
        /**
         * from_id is an InputPeer here, while Message.from_id is a Peer, so a sender taken from a
         * message needs its access_hash before it can be sent back.
         */
        public InputPeer from_id;
        public int top_msg_id;
        public MessagesFilter filter;
        public int min_date;
        public int max_date;
        public int offset_id;
        public int add_offset;
        public int limit;
        public int max_id;
        public int min_id;
        public long hash;
    }

    public static class TL_messages_getMessages extends TLMethod<messages_Messages> {
        /**
         * There is no peer field, only ids, as in TL_messages_deleteMessages; channel messages go
         * through TL_channels_getMessages.
         */
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_channels_getMessages extends TLMethod<messages_Messages> {
        public InputChannel channel;
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_channels_getFullChannel extends TLMethod<TL_messages_chatFull> {
        public InputChannel channel;
    }

    public static class TL_messages_getChatInviteImporters extends TLMethod<TL_messages_chatInviteImporters> {
        /**
         * Pages move on by offset_date and offset_user; requested, link and q stay at false and
         * null unless set.
         */
        public int flags;
        public boolean requested;
        public InputPeer peer;
        public String link;
        public String q;
        public int offset_date;
        public InputUser offset_user;
        public int limit;
    }

    public static class TL_messages_setShareTheme extends TLMethod<Bool> {
        /**
         * theme is declared as ShareTheme, so it accepts both the plain shapes and
         * TL_inputShareThemeGift.
         */
        public InputPeer peer;
        public ShareTheme theme;
    }

    public static class TL_messages_getShareThemeBackdrops extends TLMethod<ShareThemeBackdrops> {
        public long hash;
    }

    public static class TL_contacts_exportNoPaidMessagesToken extends TLMethod<TL_exportedNoPaidMessagesToken> {
        /**
         * revoke and temporary sit beside flags with nothing here linking them.
         */
        public int flags;
        public boolean revoke;
        public boolean temporary;
    }

    public static class TL_messages_getBotWidgetQueryAnswer extends TLMethod<TL_messages_botWidgetQueryAnswer> {
        public InputPeer peer;
        public int msg_id;
        public WidgetQueryType query_type;
        public byte[] data;
    }

    /**
     * Adds no fields and inherits peer, msg_id, query_type and data, so any variable or parameter
     * typed as the parent also accepts this class.
     */
    public static class TL_messages_getBotWidgetQueryAnswer_layer233 extends TL_messages_getBotWidgetQueryAnswer {
    }

    public static class TL_messages_getWidgetPublicData extends TLMethod<messages_WidgetPublicData> {
        /**
         * hash is a long, the same type as TL_messages_widgetPublicData.hash and the message
         * widget's public_data_hash.
         */
        public InputPeer peer;
        public int msg_id;
        public long hash;
    }
}
