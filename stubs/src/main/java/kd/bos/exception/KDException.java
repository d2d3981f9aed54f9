package kd.bos.exception;

/** Stand-in for the host platform: an unchecked platform error with its code. */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    protected KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return null;
        }
        return args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args);
    }
}
