package team.chain.monitor.supervisor.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import team.chain.monitor.message.BlockMessage;

/**
 * The cases that ChainListNode.main prints, as assertions on the chains it holds.
 */
public class ChainListNodeTest {

    static BlockMessage block(String hash, String parentHash) {
        BlockMessage block = new BlockMessage();
        block.setHash(hash);
        block.setParentHash(parentHash);
        return block;
    }

    static List<String> chains(ChainListNode cln) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < cln.getHeadList().size(); i++) {
            list.add(cln.showForkChain(i));
        }
        return list;
    }

    @Test
    public void forksAndLateParentsJoinTheChains() {
        ChainListNode cln = new ChainListNode();
        assertTrue(cln.add(block("A", "O")));
        assertTrue(cln.add(block("B", "A")));
        assertTrue(cln.add(block("C", "B")));
        assertEquals(List.of("A--->B--->C--->"), chains(cln));
        // The same hash again is refused.
        assertFalse(cln.add(block("C", "B")));

        // A second child of B copies the chain up to B.
        cln.add(block("C_1", "B"));
        assertEquals(List.of("A--->B--->C--->", "A--->B--->C_1--->"), chains(cln));

        // E's parent D has not come yet: E starts a chain of its own, and F_1 forks it.
        cln.add(block("E", "D"));
        cln.add(block("F", "E"));
        cln.add(block("F_1", "E"));
        assertEquals(4, cln.getHeadList().size());

        // D comes late: both chains waiting on it are joined, each to a copy of A-B-C-D.
        cln.add(block("D", "C"));
        assertEquals(List.of("A--->B--->C--->D--->E--->F--->", "A--->B--->C--->D--->E--->F_1--->", "A--->B--->C_1--->"),
                chains(cln).stream().sorted().collect(Collectors.toList()));
        assertEquals(6, cln.findLongestList(null).size());
        // Only chains whose root hangs on the given hash count.
        assertTrue(cln.findLongestList("X").isEmpty());

        // Removing the confirmed root moves every chain that starts with it on to the next block.
        cln.remove(block("A", "O"));
        assertTrue(chains(cln).stream().allMatch(c -> c.startsWith("B--->")));
        assertEquals(5, cln.findLongestList("A").size());
    }

    @Test
    public void chainsWaitingOnALateParentAndRemovedHeads() {
        ChainListNode cln = new ChainListNode();
        // Two children of X come first, then X, whose own parent P is late too.
        cln.add(block("Y1", "X"));
        cln.add(block("Y2", "X"));
        cln.add(block("X", "P"));
        cln.add(block("P", "O"));
        assertEquals(List.of("P--->X--->Y1--->", "P--->X--->Y2--->"), chains(cln).stream().sorted().collect(Collectors.toList()));

        // A chain of one block that is removed is dropped.
        cln.add(block("Z", "N"));
        cln.remove(block("Z", "N"));
        assertEquals(2, cln.getHeadList().size());

        // A child of a removed head starts a chain of its own.
        cln.remove(block("P", "O"));
        assertTrue(cln.add(block("X_1", "P")));
        assertEquals(List.of("X--->Y1--->", "X--->Y2--->", "X_1--->"), chains(cln).stream().sorted().collect(Collectors.toList()));
        assertEquals(2, cln.findLongestList("P").size());
    }
}
