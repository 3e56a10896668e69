package jp.co.fenritia.hibiki.smartdb.docsearch;

import org.apache.commons.lang.StringUtils;

/**
 * Values: - earch character is between "0" and "9" (10 valued) - earch character is between "A" and "Z" (26 valued)
 * - earch character is between "a" and "z" (26 valued) => 62 values
 * A sort level is 2 character.
 * Example: 'X0Z'
 */
public class TreeSortLevel {

    private static final int BASE = 62;
    /**
     * 3843, the value of "zz".
     */
    private static final int MAX = 62 * 62 - 1;

    private int toInt(char code) {
        assert code >= '0' && code <= 'z';
        // For example, 'B' gives 11 and 'b' gives 37.
        if (code < 'A') {
            // [0..9]
            return code - '0';
        } else if (code < 'a') {
            // [A..Z]
            return code + 10 - 'A';
        } else {
            // [a..z]
            return code + 10 + 26 - 'a';
        }
    }

    private int toInt(String code) {
        assert code.length() == 2;
        // For example, "aa" gives 36 * 62 + 36 = 2268.
        return toInt(code.charAt(0)) * BASE + toInt(code.charAt(1));
    }

    private char toChar(byte value) {
        assert value >= 0 && value < BASE;
        if (value < 10) {
            // [0..9]
            return (char)('0' + value);
        } else if (value < 10 + 26) {
            // [A..Z]
            return (char)('A' + value - 10);
        } else {
            // [a..z]
            return (char)('a' + value - 10 - 26);
        }
    }

    private String toString(String prefix, int value) {
        assert value >= 0 && value <= MAX;
        if (prefix == null) {
            // null prefix means a top-level level.
            prefix = "X";
        }
        StringBuilder sb = new StringBuilder(prefix);
        // For example, 2268 gives high 36 and low 36, which is "aa". Both are below 62, so they
        // fit in a byte.
        byte high = (byte) (value / BASE);
        byte low = (byte) (value % BASE);
        sb.append(toChar(high));
        sb.append(toChar(low));
        return sb.toString();
    }

    /**
     * Get the parent of the current node or null if it's a top-level node
     */
    String getParent(String node) {
        if (node == null) {
            return null;
        }
        if (node.startsWith("X") == false) {
            throw new IllegalArgumentException("Invalid sort level (does not start with an X): " + node);
        }
        int l = node.length();
        // Length 3 ("X" plus one pair) is top-level. Otherwise the last pair is dropped.
        if (l == 3) {
            return null;
        } else {
            return node.substring(0, l - 2);
        }
    }

    /**
     * Ask the SortLevel manager for a sort level half way between the two nodes.
     * @return the new sort level, or null if there is no room left between the two nodes
     */
    public String getMiddle(String nodeA,
                            String nodeB) {
        if (nodeA == null && nodeB == null) {
            throw new IllegalArgumentException("cannot work with null nodes");
        }
        String parent = getParent(nodeA != null ? nodeA : nodeB);
        if (nodeB != null && nodeA != null && StringUtils.equals(parent,
                                                                 getParent(nodeB)) == false) {
            throw new IllegalArgumentException("The two nodes are not siblings: " + nodeA + " / " + nodeB);
        }
        String extA;
        // A null side is an open end. "00" (0) and "zz" (3843) act as virtual bounds.
        if (nodeA == null) {
            extA = "00";
        } else {
            int l = nodeA.length();
            extA = nodeA.substring(l - 2, l);
        }
        String extB;
        if (nodeB == null) {
            extB = "zz";
        } else {
            int l = nodeB.length();
            extB = nodeB.substring(l - 2, l);
        }
        int a = toInt(extA);
        int b = toInt(extB);
        if (a > b) {
            throw new IllegalArgumentException("The two nodes are in the wrong order :" + nodeA + " / " + nodeB);
        }
        // Rounds down. For example, a = 2268 and b = 2270 give 2269.
        int middle = (a + b) / 2;
        // When appending after the last node and the gap to "zz" is at most 1, "zz" itself is
        // used, since no real node holds it.
        if (nodeB == null && middle == a) {
            middle = b;
        }
        // No free value lies strictly between two real neighbours. null tells the caller to
        // rehash.
        if (middle == a && nodeA != null) {
            return null;
        } else if (middle == b && nodeB != null) {
            return null;
        }
        return toString(parent, middle);
    }

    /**
     * Ask the SortLevel manager for a sort level located between the nodes that are at position 'position' - 1 and 'position' (1-based).
     * The array of nodes must not be empty.
     * @return the new sort level, or null if a re-hashing is needed
     */
    public String getPosition(String[] nodes,
                              int position) {
        if (nodes == null || nodes.length == 0) {
            throw new IllegalArgumentException("cannot calculate the sort level relative to an empty array. Use 'getSortLevelForFirstNode'");
        }
        String before, after;
        // position is 1-based. Values below 2 insert at the front, and values past the end append.
        if (position < 2) {
            // In first position
            position = 1;
            before = null;
            after = nodes[0];
        } else if (position > nodes.length) {
            // In last position
            position = nodes.length + 1;
            before = nodes[nodes.length - 1];
            after = null;
        } else {
            before = nodes[position - 2];
            after = nodes[position - 1];
        }
        return getMiddle(before,
                         after);
    }

    /**
     * Creates the first sort level of the children for a new parent
     */
    public String getSortLevelForFirstNode(String parent) {
        if (parent == null) {
            // "aa" is 2268, which leaves room on both sides for later inserts.
            return "Xaa";
        } else {
            return parent + "aa";
        }
    }

    /**
     * Generate new sort levels for the set of nodes, ensuring that there is as much room as possible between 2 consecutive sort levels
     */
    public String[] rehash(String[] nodes) {
        if (nodes == null || nodes.length == 0) {
            return nodes;
        }
        // Construct the new keys
        String[] newHashes;
        // All nodes are taken as siblings of the first. Only their count is used, not their
        // current keys.
        String prefix = nodes[0].substring(0, nodes[0].length() - 2);
        {
            newHashes = completeRehash(prefix, nodes.length);
            return newHashes;
        }
    }

    private String[] completeRehash(String prefix,
                                    int nodes) {
        if (nodes > MAX) {
            throw new IllegalArgumentException("too many nodes, can only support " + MAX + ", not " + nodes);
        }
        String[] result = new String[nodes];
        // Compute the step to keep room in between two soon-to-be neighboor nodes (this is to keep space when inserting nodes later on)
        int incr = (MAX + 1) / (nodes + 1);
        int value = incr;
        for (int i = 0; i < result.length; i++, value += incr) {
            result[i] = toString(prefix, value);
        }
        return result;
    }

    public String getNextSortLevel(String current) {
        if (current == null) {
            return null;
        }
        int l = current.length();
        if (l == 1) {
            return null;
        }
        String prefix = getParent(current);
        // A top-level node has no parent, so "X" is used as the prefix.
        if (prefix == null) {
            prefix = "X";
        }
        current = current.substring(l - 2, l);
        int c = toInt(current);
        // At "zz", the carry moves to the parent, so "Xa0zz" gives "Xa1". For "Xzz", the recursion
        // reaches "X" and returns null.
        if (c == MAX) {
            return getNextSortLevel(prefix);
        } else {
            return toString(prefix, c + 1);
        }
    }

}
