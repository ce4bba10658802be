// Stand-in for the Facebook SDK's FacebookOperationCanceledException: a cancel reported as an
// error.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
