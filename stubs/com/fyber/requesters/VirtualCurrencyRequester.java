// Stand-in for the Fyber SDK, not the SDK: asks the currency server what the user earned.
package com.fyber.requesters;

import android.content.Context;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;

public class VirtualCurrencyRequester extends Requester {

    /** When set, the server answers with this error instead of the balance. */
    public static VirtualCurrencyErrorResponse.Error serverError;

    private static int transactions;

    private final VirtualCurrencyCallback callback;
    private String currencyId;

    private VirtualCurrencyRequester(VirtualCurrencyCallback callback) {
        this.callback = callback;
    }

    public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
        return new VirtualCurrencyRequester(callback);
    }

    public VirtualCurrencyRequester forCurrencyId(String currencyId) {
        this.currencyId = currencyId;
        return this;
    }

    /**
     * Answers with a new transaction for the currency asked (null: the default one). Nothing is
     * earned in this stand-in, so the delta is 0. A request error follows Requester.answer.
     */
    public void request(Context context) {
        if (answer == Answer.REQUEST_ERROR) {
            callback.onRequestError(RequestError.REQUEST_FAILED);
        } else if (serverError != null) {
            callback.onError(new VirtualCurrencyErrorResponse(serverError, serverError.name(), "The server answered with an error"));
        } else {
            transactions++;
            callback.onSuccess(new VirtualCurrencyResponse("transaction-" + transactions, currencyId, currencyId, 0));
        }
    }
}
