// Stand-in for the Branch SDK's BranchError (io.branch.referral): why a Branch request failed.
package io.branch.referral;

public class BranchError {
    private final String message;

    BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
