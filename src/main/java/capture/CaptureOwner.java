/*
 * A HashSet, so a request appears once; CaptureRequest keeps identity equality.
 */
package capture;

import java.util.HashSet;
import java.util.Set;

/** Owns the capture requests that are in flight. */
public class CaptureOwner {
    public final Set<CaptureRequest> captures = new HashSet<>();
}
