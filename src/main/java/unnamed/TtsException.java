// A TTS failure with the error code that is reported to the page.
package unnamed;

public final class TtsException extends Exception {
    public final String code;

    public TtsException(String code, String message) {
        super(message);
        this.code = code;
    }
}
