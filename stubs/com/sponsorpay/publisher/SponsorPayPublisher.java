/*
 * Stand-in for the SponsorPay SDK: the offer wall, and the currency server with its ledger of the
 * user's transactions (none until a test adds one). A request for new coins answers the coins of
 * the transactions after the latest one the caller knows.
 */
package com.sponsorpay.publisher;

import android.content.Context;
import android.content.Intent;

import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccesfulResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SponsorPayPublisher {

    private static final Map<String, Double> sTransactions = new LinkedHashMap<String, Double>();
    private static final Map<String, String> sLatest = new HashMap<String, String>();

    /** The user earns coins in a new transaction. */
    public static synchronized void addTransaction(String transactionId, double coins) {
        sTransactions.put(transactionId, coins);
    }

    public static synchronized String latestTransactionId(String credentialsToken) {
        return sLatest.get(credentialsToken);
    }

    public static Intent getIntentForOfferWallActivity(String credentialsToken, Context context, boolean shouldStayOpen,
            String currencyName, HashMap<String, String> parameters) {
        return new Intent(context, OfferWallActivity.class).putExtra("credentialsToken", credentialsToken);
    }

    public static void requestNewCoins(String credentialsToken, Context context, SPCurrencyServerListener listener,
            String transactionId, HashMap<String, String> parameters, String currencyName) {
        double delta = 0;
        String latest;
        synchronized (SponsorPayPublisher.class) {
            List<String> ids = new ArrayList<String>(sTransactions.keySet());
            int from = ids.indexOf(transactionId) + 1;
            if (transactionId != null && from == 0) {
                listener.onSPCurrencyServerError(new SPCurrencyServerErrorResponse("ERROR_INVALID_LTID", "Unknown " + transactionId));
                return;
            }
            for (String id : ids.subList(from, ids.size())) {
                delta += sTransactions.get(id);
            }
            latest = ids.isEmpty() ? transactionId : ids.get(ids.size() - 1);
            sLatest.put(credentialsToken, latest);
        }
        listener.onSPCurrencyDeltaReceived(new SPCurrencyServerSuccesfulResponse(delta, latest));
    }
}
