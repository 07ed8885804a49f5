package app.sip.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Prefix tree from number prefixes to SIP server names. A node that ends an added prefix is
 * terminal and holds that prefix's server.
 */
public class DnsTree {

    public static class DnsTreeNode {
        public final Map<Character, DnsTreeNode> children = new HashMap<Character, DnsTreeNode>();
        public DnsTreeNode parent;
        public boolean terminal;
        public String value;
    }

    public final DnsTreeNode root = new DnsTreeNode();

    /** Adding the same prefix again replaces its server. */
    public void add(String prefix, String dns) {
        DnsTreeNode node = root;
        for (int i = 0; i < prefix.length(); i++) {
            char c = prefix.charAt(i);
            DnsTreeNode child = node.children.get(c);
            if (child == null) {
                child = new DnsTreeNode();
                child.parent = node;
                node.children.put(c, child);
            }
            node = child;
        }
        node.terminal = true;
        node.value = dns;
    }
}
