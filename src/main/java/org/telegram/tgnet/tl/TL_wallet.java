/*
 * Holds the TON wallet data and request classes. A card holds a balance, a background nftItem and
 * stickers. Each sticker places an nftItem on the card face through
 * TL_stories.MediaAreaCoordinates. setCardStickers sends inputWalletCardSticker entries that name
 * the NFT by address instead, and its result type is card. Each nftItem carries a
 * TL_stars.StarGift, whose getDocument yields the sticker document. getUserAddress and
 * resolveAddress share walletUserAddress as their result, and sendTransfer returns TLRPC.Updates.
 */
package org.telegram.tgnet.tl;

import java.util.ArrayList;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/** TON wallet types and requests: cards with NFT stickers, transactions, TON Connect sessions, rates. */
public class TL_wallet {

    public static class nftItem extends TLObject {
        public String address;
        /**
         * The gift's sticker comes from StarGift.getDocument, which returns null when the gift has
         * no model attribute.
         */
        public TL_stars.StarGift gift;
    }

    public static class cardSticker extends TLObject {
        public nftItem nft;
        /**
         * Placement uses the centre, size and rotation convention that
         * TL_stories.MediaAreaCoordinates documents.
         */
        public TL_stories.MediaAreaCoordinates coordinates;
    }

    public static class card extends TLObject {
        public String address;
        public long balance;
        public ArrayList<cardSticker> stickers = new ArrayList<>();
        /**
         * The background NFT is kept apart from the placed stickers and has no coordinates.
         */
        public nftItem bg_nft_item;
    }

    public static class inputWalletCardSticker extends TLObject {
        /**
         * Input stickers name the NFT by address only; the full nftItem appears only in the card
         * returned.
         */
        public String nft_address;
        public TL_stories.MediaAreaCoordinates coordinates;
    }

    public static class currencyRate extends TLObject {
        public String currency;
        public String symbol;
        public boolean symbolLeft;
        public boolean spaceBetween;
        public String decimalSeparator;
        public String thousandsSeparator;
        public int exp;
    }

    public static class currencyRates extends TLObject {
        public ArrayList<currencyRate> rates = new ArrayList<>();
    }

    public static class tonConnectManifest extends TLObject {
        public String url;
        public String name;
        public TLRPC.WebDocument icon;
    }

    public static class tonConnectSession extends TLObject {
        public String dapp_client_id;
        public byte[] nonce;
        public tonConnectManifest manifest;
    }

    public static abstract class WalletTransactionPeer extends TLObject {
        /**
         * The base class holds both user_id and address, and walletTransactionPeerUser adds no
         * field of its own.
         */
        public long user_id;
        public String address;
    }

    public static class walletTransactionPeerUser extends WalletTransactionPeer {
    }

    public static class walletTransaction extends TLObject {
        public WalletTransactionPeer peer;
        /**
         * amount and fee are separate longs. comment_encrypted flags how the comment string is to
         * be read.
         */
        public long amount;
        public long fee;
        public int date;
        public String comment;
        public boolean comment_encrypted;
        public boolean gasless;
        public int localMessageId;
    }

    public static class walletTransactions extends TLObject {
        public ArrayList<walletTransaction> transactions = new ArrayList<>();
    }

    public static class walletUserAddress extends TLObject {
        public long user_id;
        public String address;
        /**
         * The key is raw bytes next to the owner's user_id and address.
         */
        public byte[] public_key;
    }

    /** The wallet address and public key of a user (WALLET_USER_UNAVAILABLE when none). */
    public static class getUserAddress extends TLMethod<walletUserAddress> {
        public TLRPC.InputUser user_id;
    }

    /** Who owns an address (user_id 0 when nobody known) and its public key. */
    public static class resolveAddress extends TLMethod<walletUserAddress> {
        public String address;
    }

    public static class tonConnectSessions extends TLObject {
        public ArrayList<tonConnectSession> sessions = new ArrayList<>();
    }

    /** The apps connected to the account's wallet. */
    public static class getTonConnectSessions extends TLMethod<tonConnectSessions> {
    }

    /** Ends one connected app's session. */
    public static class disconnectTonConnectSession extends TLMethod<TLRPC.Bool> {
        public String dapp_client_id;
    }

    public static class setCardStickers extends TLMethod<card> {
        /**
         * The whole sticker list and the background address are sent together in one request.
         */
        public ArrayList<inputWalletCardSticker> stickers = new ArrayList<>();
        public String bg_nft_address;
    }

    public static class nftItems extends TLObject {
        public ArrayList<nftItem> items = new ArrayList<>();
    }

    /** The NFTs a wallet address holds, each with the gift it is. */
    public static class getNftItems extends TLMethod<nftItems> {
        public String address;
    }

    public static class sendTransfer extends TLMethod<TLRPC.Updates> {
        public byte[] data_normal;
    }

    public static class getTransactionsByMsgHash extends TLMethod<walletTransactions> {
        /**
         * A list, so one request can ask for several hashes at once.
         */
        public ArrayList<String> msg_hash = new ArrayList<>();
    }
}
