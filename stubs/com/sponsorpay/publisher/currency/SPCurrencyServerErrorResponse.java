/*
 * Stand-in for the SponsorPay SDK: a currency server error.
 */
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerErrorResponse {

    private final String mCode;
    private final String mMessage;

    public SPCurrencyServerErrorResponse(String code, String message) {
        mCode = code;
        mMessage = message;
    }

    public String getErrorCode() {
        return mCode;
    }

    public String getErrorMessage() {
        return mMessage;
    }
}
