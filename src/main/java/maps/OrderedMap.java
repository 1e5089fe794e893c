/*
 * Entries form a doubly linked list from head to tail. get scans it from head with the stored
 * key's equals and returns null on a miss.
 */
package maps;

/** A map whose entries are linked in the order they were added. */
public class OrderedMap {
    public MapEntry head;
    public MapEntry tail;
    public int size;

    public MapEntry get(Object key) {
        for (MapEntry entry = head; entry != null; entry = entry.next) {
            if (entry.key.equals(key)) return entry;
        }
        return null;
    }
}
