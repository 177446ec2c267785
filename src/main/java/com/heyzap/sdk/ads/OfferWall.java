/*
 * Groups the offer wall's value types: the options carried in ShowParams, and the callback pair
 * through which a virtual currency request answers with either a success response or an error
 * response. Every response field is final and set once by its constructor.
 */
package com.heyzap.sdk.ads;

/** The offer wall's options and the virtual currency answers given to the app. */
public final class OfferWall {

    private OfferWall() {
    }

    public static final class OfferWallOptions {
        /**
         * A plain boolean field, so it is false until set.
         */
        public boolean closeOnRedirect;
    }

    public interface VirtualCurrencyCallback {
        void onSuccess(VirtualCurrencyResponse response);

        void onError(VirtualCurrencyErrorResponse response);
    }

    public static final class VirtualCurrencyResponse {
        public final String latestTransactionId;
        public final String currencyId;
        public final String currencyName;
        public final double deltaOfCoins;

        public VirtualCurrencyResponse(String latestTransactionId, String currencyId, String currencyName, double deltaOfCoins) {
            this.latestTransactionId = latestTransactionId;
            this.currencyId = currencyId;
            this.currencyName = currencyName;
            this.deltaOfCoins = deltaOfCoins;
        }
    }

    public static final class VirtualCurrencyErrorResponse {
        public enum ErrorType {
            ERROR_INVALID_RESPONSE, ERROR_INVALID_RESPONSE_SIGNATURE, SERVER_RETURNED_ERROR, ERROR_BAD_REQUEST, ERROR_OTHER
        }

        /**
         * errorType sorts the failure into one of five kinds. errorCode and errorMessage are kept
         * as given and may be null, since the constructor does not check them.
         */
        public final ErrorType errorType;
        public final String errorCode;
        public final String errorMessage;

        public VirtualCurrencyErrorResponse(ErrorType errorType, String errorCode, String errorMessage) {
            this.errorType = errorType;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }
}
