/*
 * Maps the cashier-flow steps 20 to 23 to the texts that ProxyBillingActivityTest finds in the
 * logged events; any other number, such as 7, comes back as "7".
 */
package util;

/**
 * Texts reported to analytics for each step of the cashier flow.
 */
public final class ErrorCodes {

    public static String describe(int code) {
        switch (code) {
            case 20:
                return "proxy created";
            case 21:
                return "cashier intent building";
            case 22:
                return "cashier started";
            case 23:
                return "cashier start failed";
            default:
                // Unknown steps read as their number.
                return String.valueOf(code);
        }
    }
}
