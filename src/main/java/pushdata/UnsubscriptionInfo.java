package pushdata;

/** The distributor dropped a subscription: the endpoint that no longer delivers. */
public final class UnsubscriptionInfo {
    public final String endpoint;

    public UnsubscriptionInfo(String endpoint) {
        this.endpoint = endpoint;
    }
}
