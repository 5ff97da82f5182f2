/*
 * Implements MethodChannel.Result by storing whichever callback fires. done is volatile and
 * written last, so a thread that sees done true also sees the fields written before it.
 */
package support;

import io.flutter.plugin.common.MethodChannel;

/**
 * Records what a method call replied, as the Dart side would get it.
 */
public class Reply implements MethodChannel.Result {
    public volatile boolean done;
    public Object value;
    public String errorCode;
    public String errorMessage;
    public Object errorDetails;

    @Override
    public void success(Object result) {
        value = result;
        done = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        errorCode = code;
        errorMessage = message;
        errorDetails = details;
        done = true;
    }

    @Override
    public void notImplemented() {
        // The missing method is recorded as the error code "notImplemented", which the tests
        // compare like any other code.
        errorCode = "notImplemented";
        done = true;
    }

    @Override
    public String toString() {
        return errorCode == null ? String.valueOf(value) : "error " + errorCode + ": " + errorMessage;
    }
}
