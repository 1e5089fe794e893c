/*
 * Members sit in a HashSet and compare by identity, since OwnerHolder keeps Object's equals.
 * completer and future start null.
 */
package camera;

import futures.Completer;
import futures.PendingFuture;
import java.util.HashSet;
import java.util.Set;

/** Members sharing a session; the completer is resolved when the last one leaves. */
public class SessionGroup {
    public final Object lock = new Object();
    public final Set<OwnerHolder> members = new HashSet<>();
    public Completer completer;
    public PendingFuture future;
}
