/*
 * Unchecked base exception for the monitor that can carry a string code, a copy of the message and
 * a debug id. The ResultCode constructors turn the numeric code into decimal text and then
 * delegate to the (code, msg) constructor.
 */
package team.chain.monitor.exceptions;

import team.chain.monitor.constants.ResultCode;

public class BaseException extends RuntimeException {

    private static final long serialVersionUID = -7638041501183925225L;


    private String exceptionInfo;

    private Integer debugId;

    private String code;

    public BaseException() {
    }


    /**
     * Sets both the exception message and exceptionInfo to msg, so the two always hold the same
     * text.
     */
    public BaseException(String code, String msg) {
        super(msg);
        this.code = code;
        this.exceptionInfo = msg;
    }

    /**
     * Only the message is set here, so code and exceptionInfo stay null. A null argument throws
     * NullPointerException from toString().
     */
    public BaseException(String errorCode) {
        super(errorCode.toString());
    }

    /**
     * A result code of 404 becomes the code "404", paired with the ResultCode's own message.
     */
    public BaseException(ResultCode resultCode) {
        this(Integer.toString(resultCode.getCode()), resultCode.getMessage());
    }

    public BaseException(ResultCode resultCode, String msg) {
        this(Integer.toString(resultCode.getCode()), msg);
    }


    public BaseException(String exceptionInfo, Integer debugId, Object data) {
        super(exceptionInfo);
        this.exceptionInfo = exceptionInfo;
        this.debugId = debugId;
    }
}
