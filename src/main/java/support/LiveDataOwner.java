/*
 * Both fields are plain and unsynchronized. sources keeps insertion order, and activeCount starts
 * at zero.
 */
package support;

import androidx.lifecycle.MutableLiveData;
import maps.OrderedMap;

/** An observable that gathers sources, counting the observers that are active on it. */
public class LiveDataOwner extends MutableLiveData<Object> {
    public final OrderedMap sources = new OrderedMap();
    public int activeCount;
}
