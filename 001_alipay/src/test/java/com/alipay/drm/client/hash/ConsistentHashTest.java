package com.alipay.drm.client.hash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A key stays on its node while the node stays, whatever other nodes come or go.
 */
public class ConsistentHashTest {

    @Test
    public void aKeyMovesOnlyWhenItsNodeGoes() {
        List<Node> nodes = Arrays.asList(new Node("server-a:9880"), new Node("server-b:9880"),
            new Node("server-c:9880"));
        Node picked = new ConsistentHash<Node>(1000, nodes).getNodeFor("client-host");
        List<Node> others = new ArrayList<Node>(nodes);
        others.remove(picked);
        List<Node> fewer = new ArrayList<Node>(nodes);
        fewer.remove(others.get(0));
        assertEquals(picked, new ConsistentHash<Node>(1000, fewer).getNodeFor("client-host"));
        assertNull(new ConsistentHash<Node>(1000, Collections.<Node> emptyList())
            .getNodeFor("client-host"));
    }

    private static class Node implements HashNode {

        private final String name;

        Node(String name) {
            this.name = name;
        }

        @Override
        public String getNodeName() {
            return name;
        }
    }
}
