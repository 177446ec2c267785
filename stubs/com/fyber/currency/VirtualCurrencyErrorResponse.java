// Stand-in for the Fyber SDK, not the SDK: the currency server's error answer.
package com.fyber.currency;

public class VirtualCurrencyErrorResponse {

    public enum Error {
        ERROR_INVALID_RESPONSE,
        ERROR_INVALID_RESPONSE_SIGNATURE,
        SERVER_RETURNED_ERROR,
        ERROR_UNKNOWN
    }

    private final Error error;
    private final String errorCode;
    private final String errorMessage;

    public VirtualCurrencyErrorResponse(Error error, String errorCode, String errorMessage) {
        this.error = error;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public Error getError() {
        return error;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
