/*
 * Result codes, each with a numeric code and a message; FAIL carries 500.
 */
package team.chain.monitor.constants;

/**
 * 结果码
 */
public enum ResultCode {
    FAIL(500, "操作失败");

    private final int code;
    private final String message;

    ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
