package camera;

/** Observes a host's lifecycle. */
public interface LifecycleObserver {}
