/*
 * An immutable reference to one LifecycleHost; several holders may share the same host.
 */
package camera;

/** Holds a lifecycle host. */
public class OwnerHolder {
    private final LifecycleHost info;

    public OwnerHolder(LifecycleHost info) {
        this.info = info;
    }

    public LifecycleHost getInfo() {
        return info;
    }
}
