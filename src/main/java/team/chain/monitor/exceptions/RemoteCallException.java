/*
 * Unchecked exception for failed remote calls. Each constructor forwards its arguments unchanged
 * to the matching BaseException constructor, so code, message and debug id behave exactly as they
 * do there.
 */
package team.chain.monitor.exceptions;

import team.chain.monitor.constants.ResultCode;

public class RemoteCallException extends BaseException {

    /**
     * Leaves the message, code and debug id all null.
     */
    public RemoteCallException() {
    }

    public RemoteCallException(String code, String msg) {
        super(code, msg);
    }

    public RemoteCallException(String errorCode) {
        super(errorCode);
    }

    public RemoteCallException(ResultCode resultCode) {
        super(resultCode);
    }

    public RemoteCallException(ResultCode resultCode, String msg) {
        super(resultCode, msg);
    }

    public RemoteCallException(String exceptionInfo, Integer debugId, Object data) {
        super(exceptionInfo, debugId, data);
    }
}
