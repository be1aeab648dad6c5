/*
 * Stand-in for the in-app billing service, which is not rebuilt here. It answers "not purchased";
 * only a test's own call to setPurchased may change that.
 */
package billing;

public final class BillingService {
    private volatile boolean purchased;

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
}
