/*
 * Wraps a billing response code and its message; only code 0 counts as success.
 */
package com.allario.blueswitch.billing;

/** Outcome of a billing call: a Play Billing response code and its message. */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        // Code 4 with "Item unavailable." prints as "Item unavailable. (response: 4)".
        return message + " (response: " + response + ")";
    }
}
