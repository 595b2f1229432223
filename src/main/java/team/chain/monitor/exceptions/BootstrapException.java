/*
 * Unchecked exception for bootstrap failures that passes its text to BaseException's single-string
 * constructor as the message.
 */
package team.chain.monitor.exceptions;

public class BootstrapException extends BaseException {
    public BootstrapException(String errorCode) {
        super(errorCode);
    }
}
