package pushdata;

/** A new web-push subscription from the distributor: the endpoint URL and its message encryption keys (base64url). */
public final class SubscriptionInfo {
    public final String endpoint;
    public final String publicKey;
    public final String authSecret;

    public SubscriptionInfo(String endpoint, String publicKey, String authSecret) {
        this.endpoint = endpoint;
        this.publicKey = publicKey;
        this.authSecret = authSecret;
    }
}
