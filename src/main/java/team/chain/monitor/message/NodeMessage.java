/*
 * Common parent for per-node messages. It adds nothing to AbstractMessage beyond calling its
 * constructor.
 */
package team.chain.monitor.message;

public class NodeMessage extends AbstractMessage {
    public NodeMessage() {
        super();
    }
}
