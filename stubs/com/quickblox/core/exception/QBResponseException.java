// Stand-in for the QuickBlox SDK: a failed request, with the HTTP status the server answered.
package com.quickblox.core.exception;

public class QBResponseException extends Exception {
    private final int httpStatusCode;

    public QBResponseException(int httpStatusCode, String error) {
        super(error);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    @Override
    public String toString() {
        return "QBResponseException{" + httpStatusCode + ": " + getMessage() + "}";
    }
}
