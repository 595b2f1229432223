/*
 * Takes one item of type T; CopyHandler implements it.
 */
package team.chain.monitor.supervisor.listener;

public interface Handler<T> {
    void handle(T t);
}
