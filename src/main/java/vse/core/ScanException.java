package vse.core;

/**
 * The errors that end or refuse a scan.
 */
public class ScanException extends Exception {
    public static final ScanException faceLost = new ScanException("Face lost");
    public static final ScanException noBlink = new ScanException("No blink detected");
    public static final ScanException noApiKey = new ScanException("No API key");

    private ScanException(String message) {
        super(message);
    }
}
