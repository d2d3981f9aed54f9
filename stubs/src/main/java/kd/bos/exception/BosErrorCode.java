package kd.bos.exception;

/** Stand-in for the host platform: the platform's error codes. */
public class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");
    public static final ErrorCode render = new ErrorCode("bos.render", "%s");
}
