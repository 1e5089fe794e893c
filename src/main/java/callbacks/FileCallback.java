/*
 * Subclasses receive snapshots through onSnapshot; file and options are plain fields, null until
 * set.
 */
package callbacks;

import imaging.Snapshot;
import java.io.File;
import output.Options;

/** Takes captured snapshots; a saved frame goes to its file with its options. */
public abstract class FileCallback {
    public File file;
    public Options options;

    public abstract void onSnapshot(Snapshot snapshot);
}
