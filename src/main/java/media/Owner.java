/*
 * One mutable LockManager reference, null until assigned.
 */
package media;

import app.tasks.LockManager;

/** Owns the lock manager. */
public class Owner {
    public LockManager lockManager;
}
