package support;

import androidx.lifecycle.y_2;
import maps.OrderedMap;

/** An observable that gathers sources, counting the observers that are active on it. */
public class LiveDataOwner extends y_2 {
    public final OrderedMap sources = new OrderedMap();
    public int activeCount;
}
