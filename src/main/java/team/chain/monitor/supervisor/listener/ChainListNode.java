/*
 * Keeps every block that arrives, in any order, on chains of doubly linked nodes, each running
 * from a head in headList down to a tail. add hangs a block below its parent when the parent is on
 * a chain, or else starts a new head. When the parent already has a successor, the path from that
 * chain's head down to the parent is copied, so each branch becomes a chain of its own. Heads
 * whose parent has not arrived are counted in headParent by parent hash, so that when that parent
 * is added, add can join them below it, copying its path once for each extra waiting head. set
 * holds every hash ever added and decides duplicates, while findLongestList and showForkChain only
 * read the chains.
 */
package team.chain.monitor.supervisor.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import team.chain.monitor.exceptions.BaseException;
import team.chain.monitor.message.BlockMessage;

/**
 * 通用链结构,强顺序链结构(并不代表该结构完全正确,但是满足强顺序结构限制)
 *      当插入一条数据(通用描述为Node)时，首先检查set中是否包含了该节点，如果包含则插入失败，
 *                                      不包含的情况下 ，检查是否包含了该节点的parent节点，
 *                                      如果包含 则将新Node接到parentNode上；
 *                                      不包含(说明parent还没有被接入到链上) 则将Node接到头链上，
 *                                      重置头链的前驱指针(因为之前并不存在所以可以不拷贝一份独立的新链而是直接在头链上构建)
 *
 */
public class ChainListNode {
    private final static Logger logger = LoggerFactory.getLogger(ChainListNode.class);
    //使用hashSet来保存插入的hash 作为排重依据 判断链是否包含某一条记录的依据
    private Set<String> set = new HashSet<>();
    //增加头节点链表 作为入口 头节点的值用于作为hash链表的上一级节点的排重判断
    private List<Node> headList = new ArrayList<>();
    // 使用Map结构来维护头节点列表的父节点(目的是快速查询一个节点下游接了多少链,以便于父节点出现链接节点时的拷贝准备),
    // <parentHash,child size>
    private Map<String, Integer> headParent = new HashMap<>();

    /**
     * Counts successful add calls; remove does not lower it, and branch copies add nodes without
     * raising it. After the eight blocks in main it is 8.
     */
    private int size;

    //强顺序数据插入
    /**
     * 当插入一个newNode描述的数据时,如果不是第一条数据，说明与它的parentNode存在关系
     * 当存在一种分支分裂的情况时，拷贝分裂前的所有链再注入新的节点即可
     *
     * @param data
     */
    public boolean add(BlockMessage data) {
        // A hash seen before returns false with nothing changed, even if remove has since cut its
        // node off a chain, because set keeps every hash.
        String pHash = data.getParentHash();
        String hash = data.getHash();
        //根据hash判断数据是否存在,避免重复插入
        if (set.contains(hash)) {
            return false;
        }

        // 当数据开始插入
        Node newNode = null;

        // A parent that remove() cut off stays in set but is on no chain, so its child starts a
        // chain of its own below, like one whose parent has not come yet.
        if (set.contains(pHash) && findParentNode(pHash) != null) {
            /**
             * 当数据的父节点存在set中时，说明这个节点应该接入某个节点的下游
             * 因此将该newNode接入prevNode即可
             **/
            Node pNode = findParentNode(pHash);
            // Not reached: the condition above has found the parent on a chain.
            if (pNode == null) {
                throw new BaseException("\u4e0d\u5e94\u8be5\u51fa\u73b0");
            }

            /**
             * 当父节点存在并且已经存在下游时，则出现分支，
             * 所以新节点应该被接到从该父节点出发点拷贝的新的链的末节点上。
             * 每次出现新链的时候对headParent进行计数维护
             *
             **/

            if (pNode.next != null) {
                //拷贝
                Node start = dupNodeList(pNode);
                // The copy ends at the copy of pNode, because dupNodeList copies nothing past it.
                // Example: with chain A-B-C, a new C_1 whose parent is B gets a copy A'-B' and
                // goes after B', while A-B-C stays as it was.
                Node i = start;
                //找到拷贝链的末尾
                while (i.next != null) {
                    i = i.next;
                }
                //新增节点newNode
                newNode = new Node(i, data, null);
                //将之前找到的末尾节点串联到已存在的链上
                i.next = newNode;
                //维护 链map结构
                headList.add(start);
                // The copy's head has the same parent hash as the original chain's head, so the
                // count for that parent hash rises by one; in main, adding C_1 moves the count for
                // O from 1 to 2.
                if (headParent.containsKey(start.data.getParentHash())) {
                    Integer child = headParent.get(start.data.getParentHash()) + 1;
                    headParent.put(start.data.getParentHash(), child);
                } else {
                    headParent.put(start.data.getParentHash(), 1);
                }
            } else {
                //创建新的节点
                newNode = new Node(pNode, data, null);
                // pNode was a tail, so the chain just grows and no head or count changes.
                pNode.next = newNode;
            }
        } else {
            /**
             * 对于并不存在于set中的元素，说明其父节点尚未接入链中
             * 用headParent保存这种父节点 以便于实现子节点接入时，判断当前链一共产生多少分叉了
             *      <parent,number>
             *
             * */
            //作为新的头节点加入headList 在插入上游节点时筛选适合条件的链接入
            newNode = new Node(null, data, null);

            // The very first block, or any block whose parent is not on a chain, becomes a
            // one-node chain, and its parent hash is counted so that a later add of that parent
            // can find it.
            headList.add(newNode);

            // Example from main: E with absent parent D records D:1, and the later F_1, which
            // branches off E by copying it, raises this to D:2.
            if (headParent.containsKey(data.getParentHash())) {
                Integer child = headParent.get(data.getParentHash()) + 1;
                headParent.put(data.getParentHash(), child);
            } else {
                headParent.put(data.getParentHash(), 1);
            }
        }


        //将该节点加入到set集合中去
        set.add(hash);

        /**
         * 这里的逻辑部分是实现新插入的这条数据所在的链是被哪些节点接入了,
         *  a.如果接入的那个节点数量为1 则直接串联接入不涉及链拷贝的问题,
         *  b.如果节点数>1 则需要以新增的这个节点为拷贝的path,大于1 即前面存在上多条链接入这里 拓展分叉
         * */

        if (headParent.containsKey(hash)) {
            // count is the number of heads recorded for this hash as their parent. It is not
            // recounted from headList.
            Integer count = headParent.get(hash);

            // With one waiting head, that chain is hung directly below newNode and leaves
            // headList. The loop runs from the end, so removing entry i does not shift the entries
            // still to be visited.
            if (count == 1) {
                //则直接串联接入(不需要扩展重复链)
                for (int i = headList.size() - 1; i >= 0; i--) {
                    Node child = headList.get(i);
                    if (child.data.getParentHash().equals(hash)) {
                        newNode.next = child;
                        newNode.next.prev = newNode;
                        // remove(Object) matches by identity here, since Node does not override
                        // equals.
                        headList.remove(child);
                    }
                }
            } else {
                //如果存在多个以新增节点为父节点的子节点时，则需要对当前链进行扩展,每个子链接在一份拷贝上
                for (int i = headList.size() - 1; i >= 0; i--) {
                    Node child = headList.get(i);
                    if (child.data.getParentHash().equals(hash)) {

                        // Every matching head except the last gets its own copy of the path from
                        // newNode's chain head down to newNode; the last one hangs on newNode
                        // itself. Example from main: adding D while E-F and E'-F_1 wait (count 2)
                        // first meets E'-F_1 and puts it under a copy A''-B''-C''-D'', then meets
                        // E-F with count 1 and puts it under D, leaving three heads.
                        if (count > 1) {
                            //拷贝一份新的链
                            Node start = dupNodeList(newNode);
                            Node tmp = start;
                            //同时接入一个child的节点
                            while (tmp.next != null) {
                                tmp = tmp.next;
                            }
                            tmp.next = child;
                            tmp.next.prev = tmp;

                            count--;

                            // The copy is appended past index i, so this backward loop never
                            // visits it.
                            headList.add(start);
                            headList.remove(child);
                            // The copy's root waits on the same parent as newNode's root.
                            headParent.merge(start.data.getParentHash(), 1, Integer::sum);
                        } else {
                            //最后一个子链直接原地接入
                            newNode.next = child;
                            newNode.next.prev = newNode;
                            headList.remove(child);
                        }
                    }
                }
            }
            //维护 分叉map
            headParent.remove(hash);
        }

        size++;
        return true;
    }

    /**
     * Matches heads only; a node further down a chain is never matched. A matching head is cut off
     * and its successor becomes the head, or the chain is dropped when it holds nothing else. set
     * and headParent keep the hash, and the result is always true.
     */
    public boolean remove(BlockMessage data) {
        //找到hash与data相同的头节点, 用其next替换headList中的该头节点
        for (int i = 0; i < headList.size(); i++) {
            Node node = headList.get(i);
            if (node.data.getHash().equals(data.getHash())) {
                if (node.next == null) {
                    // i-- keeps the next entry, which shifts into slot i, from being skipped.
                    headList.remove(i--);
                    continue;
                }
                // Clearing prev makes the successor a real head, so a later dupNodeList walking
                // prev from it stops there.
                node.next.prev = null;
                headList.set(i, node.next);
            }
        }
        //不影响原有插入的set<hash>,headParent
        return true;
    }


    /**
     * Builds new nodes for pNode and for every node reached from it through prev, linked in the
     * same order, and returns the copy of the topmost one. The copies share the BlockMessage
     * objects, and nothing after pNode is copied. Example: on chain A-B-C, dupNodeList(B) returns
     * a separate A'-B' whose B' has next null.
     */
    public Node dupNodeList(Node pNode) {
        Node start = new Node(null, pNode.data, null);
        //从父节点出发 向前寻找所有的parent链产生一条新的链
        Node next = pNode.prev;
        while (next != null) {
            Node newNode = new Node(null, next.data, null);
            // Each new node is linked in front of the copy built so far, so the copy grows upward
            // from pNode's copy.
            start.prev = newNode;
            start.prev.next = start;
            start = newNode;
            next = next.prev;
        }
        return start;
    }

    /**
     * Scans the chains in headList order, each from head to tail, and returns the first node with
     * the hash, or null. A hash copied onto several chains therefore resolves to its node on the
     * earliest chain, and add branches from that node. The cost grows with the total number of
     * nodes.
     */
    public Node findParentNode(String hash) {
        //并没有方式来定位具体的链，所以只能从头节点 把其中的所有链都遍历 遇到hash相同的就返回
        //目的是找出拷贝起始节点
        for (Node headNode : headList) {
            while (headNode != null) {
                if (headNode.data.getHash().equals(hash)) {
                    return headNode;
                }
                headNode = headNode.next;
            }
        }
        return null;
    }

    /**
     * Collects the data of each chain whose head's parent hash equals confirmedHash, or of every
     * chain when it is null, and returns the longest. Ties go to the earlier chain because the
     * test is strictly greater, and with no match the result is empty. Example: after main, "O"
     * gives A-B-C-D-E-F rather than the equally long copy ending at F_1.
     */
    public List<BlockMessage> findLongestList(String confirmedHash) {
        List<BlockMessage> longest = new ArrayList<>();
        List<BlockMessage> tmp = new ArrayList<>();
        for (Node node : headList) {
            if (confirmedHash == null || node.data.getParentHash().equals(confirmedHash)) {
                while (true) {
                    tmp.add(node.data);

                    node = node.next;
                    if (node == null) {
                        break;
                    }
                }
            }

            if (tmp.size() > longest.size()) {
                longest = tmp;
            }
            // A new list is made rather than clearing tmp, because longest may now be that same
            // list.
            tmp = new ArrayList<>();
        }
        return longest;
    }


    //打印第n条链
    public String showForkChain(int i) {
        // Shows chain i as the first seven characters of each hash, each followed by "--->", so
        // chain A-B gives "A--->B--->". An i outside headList throws IndexOutOfBoundsException.
        StringBuilder sb = new StringBuilder();
        Node head = headList.get(i);
        while (head != null) {
            String hash = head.data.getHash();
            sb.append(hash.substring(0, Math.min(7, hash.length())) + "--->");
            head = head.next;
        }
        return sb.toString();
    }

    /**
     * One link of a chain. As an inner class, each instance refers to its ChainListNode. After
     * copying, one BlockMessage can sit in several Nodes, but each Node belongs to one chain.
     */
    public class Node {
        private BlockMessage data;
        private Node prev;
        private Node next;

        public Node(Node prev, BlockMessage data, Node next) {
            this.prev = prev;
            this.data = data;
            this.next = next;
        }
    }


    /**
     * Adds eight blocks out of order, with two branches and with E, F and F_1 waiting on D, and
     * prints true for each expected state of headList, headParent, set and size. The chain strings
     * are built but not printed.
     */
    public static void main(String[] args) {
        ChainListNode cln = new ChainListNode();

        BlockMessage b1 = new BlockMessage();
        b1.setHash("A");
        b1.setParentHash("O");
        cln.add(b1);
        System.out.println(cln.headList.get(0).data == b1);
        System.out.println(cln.headList.get(0).prev == null);
        System.out.println(cln.headList.get(0).next == null);
        System.out.println(cln.headParent.get(b1.getParentHash()) == 1);
        System.out.println(cln.headParent.containsKey("O"));
        System.out.println(cln.set.contains(b1.hash));


        BlockMessage b2 = new BlockMessage();
        b2.setHash("B");
        b2.setParentHash("A");
        cln.add(b2);
        System.out.println(cln.headList.get(0).data == b1);
        System.out.println(cln.headList.get(0).next.data == b2);
        System.out.println(cln.headList.get(0).next.prev.data == b1);
        System.out.println(cln.headList.size() == 1);
        System.out.println(cln.set.contains(b2.hash));
        System.out.println(!cln.headParent.containsKey(b2.getParentHash()));
        System.out.println(cln.headParent.size() == 1);


        BlockMessage b3 = new BlockMessage();
        b3.setHash("C");
        b3.setParentHash("B");
        cln.add(b3);
        System.out.println(cln.headList.get(0).next.next.data == b3);
        System.out.println(cln.headList.get(0).next.next.prev.data == b2);
        System.out.println(cln.headList.size() == 1);
        System.out.println(cln.set.contains(b3.hash));
        System.out.println(!cln.headParent.containsKey(b3.getParentHash()));
        System.out.println(cln.headParent.size() == 1);


        BlockMessage b3_1 = new BlockMessage();
        b3_1.setHash("C_1");
        b3_1.setParentHash("B");
        cln.add(b3_1);
        System.out.println(cln.headList.size() == 2);
        System.out.println(cln.headList.get(0).data == b1);
        System.out.println(cln.headList.get(1).data == b1);
        System.out.println(cln.headList.get(0) != cln.headList.get(1));
        System.out.println(cln.headList.get(0).next != cln.headList.get(1).next);
        System.out.println(cln.headList.get(0).next.next != cln.headList.get(1).next.next);
        System.out.println(cln.set.contains(b3_1.hash));
        System.out.println(cln.headParent.size() == 1);


        BlockMessage b5 = new BlockMessage();
        b5.setHash("E");
        b5.setParentHash("D");
        cln.add(b5);
        System.out.println(cln.headParent.size() == 2);
        System.out.println(cln.headParent.containsKey("D"));
        System.out.println(cln.headParent.get("D") == 1);
        System.out.println(cln.headList.size() == 3);
        System.out.println(cln.set.contains(b5.hash));


        BlockMessage b6 = new BlockMessage();
        b6.setHash("F");
        b6.setParentHash("E");
        cln.add(b6);

        BlockMessage b6_1 = new BlockMessage();
        b6_1.setHash("F_1");
        b6_1.setParentHash("E");
        cln.add(b6_1);
        System.out.println(cln.headList.size() == 4);

        BlockMessage b4 = new BlockMessage();
        b4.setHash("D");
        b4.setParentHash("C");
        // D joins both heads waiting on it, as traced in add, which leaves three chains.
        cln.add(b4);

        System.out.println(cln.headList.size() == 3);
        System.out.println(!cln.headParent.containsKey("D"));
        System.out.println(cln.size == 8);

        for (int i = 0; i < cln.headList.size(); i++) {
            cln.showForkChain(i);
        }
    }

    /**
     * Returns the live list, so a caller's changes alter these chains.
     */
    public List<Node> getHeadList() {
        return headList;
    }

}
