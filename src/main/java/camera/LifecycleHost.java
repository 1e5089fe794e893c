/*
 * Each host creates its StateData once and always returns that same instance.
 */
package camera;

/** Has state data that observers attach to. */
public class LifecycleHost {
    private final StateData stateData = new StateData();

    public StateData getStateData() {
        return stateData;
    }
}
