/*
 * A single no-argument method, so a lambda can act as one.
 */
package media;

/** Something that is brought up to date. */
public interface Updatable {
    void update();
}
