package app.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * A NodeList with a hash index from key to node, so lookups skip the linear scan of the list.
 */
public class LinkedCache extends NodeList {

    //=============================================================================
    private HashMap entries = new HashMap();
    //=============================================================================

    public boolean contains (Object key) {
        return entries.containsKey(key);
    }


    @Override
    protected Node findNode (Object key) {
        return (Node)entries.get(key);
    }


    @Override
    public Object remove (Object key) {
        // Unlink first: the list finds the node through this map, so the key must still be mapped
        // here.
        Object value = super.remove(key);
        entries.remove(key);
        return value;
    }


    /**
     * Returns the entry that precedes the entry of the key.
     * Null if the key is absent or its entry is the first one.
     */
    public Map.Entry getEntry (Object key) {
        if (contains(key)) return ((Node)entries.get(key)).prev;
        return null;
    }


    public Object putIfAbsent (Object key, Object value) {
        // An existing key keeps its stored value; the new one is discarded.
        Node existing = findNode(key);
        if (existing != null) return existing.value;
        entries.put(key, addNode(key, value));
        return null;
    }
}
