/*
 * A doubly linked node. The key is final, while value and both links change in place.
 */
package maps;

/** An OrderedMap's entry, linked to the ones before and after it. */
public class MapEntry {
    public final Object key;
    public Object value;
    public MapEntry next;
    public MapEntry previous;

    public MapEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
