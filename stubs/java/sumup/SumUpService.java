// Stand-in for the SumUp payment service (its merchant SDK and card terminal): who is logged in and how a checkout is answered.
package sumup;

import java.util.UUID;

/**
 * The service's state behind its two screens, SumUpLoginActivity and SumUpCheckoutActivity. A checkout is
 * declined unless a test's own call to setApproving(true) makes the terminal approve it.
 */
public final class SumUpService {

    public static final String EXTRA_AMOUNT = "sumup.amount";
    public static final String EXTRA_CURRENCY = "sumup.currency";
    public static final String EXTRA_FOREIGN_TRANSACTION_ID = "sumup.foreign_transaction_id";
    public static final String EXTRA_ADDITIONAL_INFO = "sumup.additional_info";
    public static final String EXTRA_TRANSACTION_CODE = "sumup.transaction_code";

    private static boolean loggedIn;
    private static boolean approving;

    private SumUpService() {
    }

    public static synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    static synchronized void logIn() {
        loggedIn = true;
    }

    public static synchronized void logout() {
        loggedIn = false;
    }

    /**
     * Whether the terminal approves the checkouts that follow (false until set).
     */
    public static synchronized void setApproving(boolean approve) {
        approving = approve;
    }

    /**
     * Charges the card: the new transaction's code, or null when no merchant is logged in, the amount is not above
     * zero or the terminal declines.
     */
    static synchronized String charge(double amount) {
        if (!loggedIn || amount <= 0 || !approving) {
            return null;
        }
        return "TX" + UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
    }
}
