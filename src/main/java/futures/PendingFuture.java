package futures;

import java.util.concurrent.CompletableFuture;

/** A future that is resolved later, or cancelled. */
public class PendingFuture extends CompletableFuture<Object> {}
