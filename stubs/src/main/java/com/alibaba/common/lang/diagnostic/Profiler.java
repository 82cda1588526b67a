/* Stand-in for the outside alibaba common lang profiler (not served by any registry): each thread's tree of timed steps. */
package com.alibaba.common.lang.diagnostic;

import java.util.ArrayList;
import java.util.List;

public final class Profiler {

    private static final ThreadLocal<Entry> ROOT = new ThreadLocal<Entry>();

    /**
     * Starts a new tree on this thread, with the message as its first step.
     */
    public static void start(String message) {
        ROOT.set(new Entry(message));
    }

    /**
     * Starts a step inside the current one; nothing without a tree.
     */
    public static void enter(String message) {
        Entry current = current();
        if (current != null) {
            current.children.add(new Entry(message));
        }
    }

    /**
     * Ends the current step.
     */
    public static void release() {
        Entry current = current();
        if (current != null) {
            current.end = System.currentTimeMillis();
        }
    }

    public static void reset() {
        ROOT.remove();
    }

    /**
     * @return this thread's tree, or null
     */
    public static Entry getEntry() {
        return ROOT.get();
    }

    /**
     * @return the time of the whole tree in ms (so far, while it runs), -1 without one
     */
    public static long getDuration() {
        Entry root = ROOT.get();
        return root == null ? -1 : root.getDuration();
    }

    /**
     * @return the tree, one step a line: time, share of its parent, message
     */
    public static String dump() {
        Entry root = ROOT.get();
        StringBuilder text = new StringBuilder();
        if (root != null) {
            root.dump(text, "", root.getDuration());
        }
        return text.toString();
    }

    private static Entry current() {
        Entry entry = ROOT.get();
        if (entry == null || entry.end >= 0) {
            return null;
        }
        while (!entry.children.isEmpty() && entry.children.get(entry.children.size() - 1).end < 0) {
            entry = entry.children.get(entry.children.size() - 1);
        }
        return entry;
    }

    public static final class Entry {

        private final String      message;

        private final long        start    = System.currentTimeMillis();

        private long              end      = -1;

        private final List<Entry> children = new ArrayList<Entry>();

        Entry(String message) {
            this.message = message;
        }

        long getDuration() {
            return (end < 0 ? System.currentTimeMillis() : end) - start;
        }

        void dump(StringBuilder text, String indent, long parentDuration) {
            long duration = getDuration();
            text.append(indent).append('[').append(duration).append("ms");
            if (parentDuration > 0) {
                text.append(", ").append(duration * 100 / parentDuration).append('%');
            }
            text.append("] - ").append(message).append('\n');
            for (Entry child : children) {
                child.dump(text, indent + "  ", duration);
            }
        }
    }
}
