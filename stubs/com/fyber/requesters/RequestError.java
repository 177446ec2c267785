// Stand-in for the Fyber SDK, not the SDK: why a request failed.
package com.fyber.requesters;

public enum RequestError {
    REQUEST_FAILED("The request could not be completed");

    private final String description;

    RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
