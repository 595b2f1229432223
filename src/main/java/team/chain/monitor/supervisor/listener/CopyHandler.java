/*
 * Handlers here receive, through doHandle, what CloneUtils.clone returns for the message rather
 * than the message itself.
 */
package team.chain.monitor.supervisor.listener;

import java.io.Serializable;

import team.chain.monitor.utils.CloneUtils;

public abstract class CopyHandler<T extends Serializable> implements Handler<T> {

    @Override
    public void handle(T t) {
        T msg = CloneUtils.clone(t);

        doHandle(msg);
    }

    public abstract <T> void doHandle(T t);
}
