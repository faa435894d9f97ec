/*
 * Keeps key-value entries in insertion order as a doubly linked list of immutable nodes, and lets
 * iterators survive removals. Each iterator made by iterator, descendingIterator or headIterator
 * is registered as a weak key in a map. remove first notifies every registered iterator through
 * onRemove while the removed node still has its links, and only then unlinks the node and clears
 * its links. Lookup is a linear scan from head that subclasses can replace, as LinkedCache does
 * with a hash map, and addNode always appends at the tail without checking for an existing key.
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A double-linked list of key-value entries whose iterators stay valid
 * when entries are removed.
 */
public class NodeList implements Iterable {
    /**
     * NodeList is a double-linked list of nodes.
     */
    static class Node implements Map.Entry {
        /**
         * Links to the neighbours: prev of head and next of tail are null, and both are cleared
         * when the node is removed.
         */
        Node next;
        Node prev;
        final Object key;
        final Object value;

        //----------------------------------------------------------------------------
        Node (Object key, Object value) {
            this.key = key;
            this.value = value;
        }


        /**
         * Entries are equal when both their keys and their values are equal by equals.
         */
        @Override
        public boolean equals (Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof Node)) return false;
            Node item = (Node)obj;
            return key.equals(item.key) && value.equals(item.value);
        }


        @Override
        public Object getKey () {
            return key;
        }


        @Override
        public Object getValue () {
            return value;
        }


        /**
         * Values are fixed at creation, so an entry can change only by removing it and adding a
         * new node.
         */
        @Override
        public Object setValue (final Object object) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }


        @Override
        public String toString () {
            return key + "=" + value;
        }
    }


    /**
     * Listener of node removal from the list.
     */
    interface RemovalListener {
        /**
         * Called with the node about to be unlinked, while its prev and next still point at its
         * neighbours.
         */
        void onRemove (Node node);
    }


    //=================================================================================
    private Node head;
    private Node tail;
    /**
     * Used as a set of weak keys: only the keys are read, so an iterator no longer referenced
     * elsewhere drops out and stops getting removal notices.
     */
    private WeakHashMap iterators = new WeakHashMap();
    /**
     * Counts nodes added by addNode minus successful removals, so size needs no walk.
     */
    private int count = 0;
    //=================================================================================


    public Map.Entry getFirst () {
        // Null when the list is empty, as is getLast.
        return head;
    }


    public Iterator descendingIterator () {
        // The range runs from tail to head as they stand now, so nodes appended later lie outside
        // it and are not visited.
        Iterator itr = new ReverseIterator(tail, head);
        iterators.put(itr, false);
        return itr;
    }


    /**
     * Walks from head, testing each stored key's equals; with duplicate keys the node nearest head
     * wins, and null means no match.
     */
    protected Node findNode (Object key) {
        Node item = head;
        while (item != null && !item.key.equals(key)) item = item.next;
        return item;
    }


    @Override
    public boolean equals (Object obj) {
        if (obj == this) return true;

        if (!(obj instanceof NodeList)) return false;

        NodeList other = (NodeList)obj;
        // Lists of different length fail here without iterating; otherwise entries are compared
        // pairwise in order.
        if (this.size() != other.size()) return false;

        Iterator itr1 = this.iterator();
        Iterator itr2 = other.iterator();

        while (itr1.hasNext() && itr2.hasNext()) {
            Map.Entry item1 = (Map.Entry)itr1.next();
            Object item2 = itr2.next();
            if (item1 == null && item2 != null ||
                    item1 != null && !item1.equals(item2))
                return false;
        }

        return !(itr1.hasNext() || itr2.hasNext());
    }


    /**
     * Returns an iterator that starts at the head of the list and stays valid
     * while entries are added to or removed from the list.
     * @return head iterator instance.
     */
    public HeadIterator headIterator () {
        // Unlike the other iterators it reads head and next links live, so it also reaches entries
        // appended after it was created.
        HeadIterator iterator = new HeadIterator();
        iterators.put(iterator, false);
        return iterator;
    }


    public Map.Entry getLast () {
        return tail;
    }


    /**
     * On an empty list tail is null, so the new node becomes both head and tail; otherwise it is
     * linked after the old tail.
     */
    protected Node addNode (Object key, Object value) {
        Node node = new Node(key, value);
        count++;
        if (tail == null) {
            head = node;
        } else {
            tail.next = node;
            node.prev = tail;
        }

        tail = node;
        return node;
    }


    public Object remove (Object key) {
        Node item = findNode(key);
        if (item == null) return null;
        // Iterators are told before unlinking because they step from the removed node through its
        // still-intact links to find their new position.
        count--;

        // delegates an item removal to all iterators.
        if (!iterators.isEmpty())
            for (RemovalListener itr : (Set<RemovalListener>)iterators.keySet())
                itr.onRemove(item);

        // reconnect the neighbours of the removed item.
        Node prevItem = item.prev;
        Node nextItem = item.next;

        // Removing head or tail moves that end to the neighbour; removing the only node leaves
        // both null.
        if (prevItem != null)
            prevItem.next = nextItem;
        else
            head = nextItem;

        if (nextItem != null)
            nextItem.prev = prevItem;
        else
            tail = prevItem;

        item.next = null;
        item.prev = null;

        return item.value;
    }


    @Override
    public Iterator iterator () {
        Iterator itr = new ForwardIterator(head, tail);
        iterators.put(itr, false);
        return itr;
    }


    public int size () {
        return count;
    }


    //----------------------------------------------------------------------------
    @Override
    public String toString () {
        // Gives for example [a=1, b=2], or [] when empty; each call registers another forward
        // iterator.
        StringBuilder sb = new StringBuilder();

        sb.append("[");
        Iterator itr = iterator();
        while (itr.hasNext()) {
            Map.Entry e = (Map.Entry)itr.next();
            sb.append(e.toString());
            if (itr.hasNext())
                sb.append(", ");
        }
        sb.append("]");

        return sb.toString();
    }


    // =============================================================================
    private static abstract class NodeIterator implements Iterator, RemovalListener {
        /**
         * end is the last node to return, inclusive, and next is the node the coming next()
         * returns; next being null means the iterator is exhausted.
         */
        Node end;
        Node next;

        abstract Node stepBackward (Node node);

        abstract Node stepForward (Node node);

        //----------------------------------------------------------------------------
        NodeIterator (Node start, Node finish) {
            end = finish;
            next = start;
        }


        /**
         * For A,B,C walked forward with end C: after A comes B, after B comes C, and once next
         * equals C the result is null.
         */
        private Node computeNext () {
            // stepForward moves toward end and stepBackward away from it; end is inclusive, and
            // null follows once end has been returned.
            if (next != end && end != null) return stepForward(next);
            return null;
        }


        @Override
        public void onRemove (Node node) {
            // special case for removal all items.
            if (end == node && node == next) {
                // When the only node left to visit is removed, both become null, and the checks
                // below then do nothing.
                next = null;
                end = null;
            }
            // end moves back first so that computeNext below stops at the new end; with next B and
            // end C, removing C gives end B.
            if (end == node) end = stepBackward(end);
            // Removing the pending node skips past it: with next B and end C, removing B gives
            // next C.
            if (next == node) next = computeNext();
        }


        @Override
        public Map.Entry next () {
            // After exhaustion this returns null rather than throwing.
            Node result = next;
            next = computeNext();
            return result;
        }


        @Override
        public boolean hasNext () {
            return next != null;
        }
    }

    // =============================================================================
    static class ForwardIterator extends NodeIterator {
        ForwardIterator (Node start, Node finish) {
            super(start, finish);
        }


        @Override
        Node stepBackward (Node node) {
            return node.prev;
        }


        @Override
        Node stepForward (Node node) {
            return node.next;
        }
    }

    // =============================================================================
    private static class ReverseIterator extends NodeIterator {
        ReverseIterator (Node start, Node finish) {
            super(start, finish);
        }


        /**
         * The directions are swapped, so the shared logic walks from tail toward head.
         */
        @Override
        Node stepBackward (Node node) {
            return node.next;
        }


        @Override
        Node stepForward (Node node) {
            return node.prev;
        }
    }

    // =============================================================================
    private class HeadIterator implements Iterator, RemovalListener {
        private Node current;
        /**
         * When true, the coming next() returns head; current is the node last returned.
         */
        private boolean started = true;

        @Override
        public void onRemove (Node node) {
            // Removing the current node backs up to its predecessor, whose next is read only after
            // relinking; with no predecessor iteration restarts at the new head. For A,B,C with
            // current A, removing A makes next() return B.
            if (node == current) started = (current = current.prev) == null;
        }


        @Override
        public boolean hasNext () {
            if (started) return head != null;
            return current != null && current.next != null;
        }


        @Override
        public Map.Entry next () {
            Node node;
            if (started) {
                node = head;
                started = false;
            } else {
                // current.next is read at call time, so entries appended in the meantime are
                // reached.
                node = current != null ? current.next : null;
            }
            return current = node;
        }
    }
}
