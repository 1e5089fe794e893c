/*
 * A static-only utility. save creates or truncates the file at path and writes all of
 * options.bytes. I/O failures are rethrown unchecked after try-with-resources has closed the
 * stream.
 */
package storage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import output.Options;

/** Writes saved frames to files. */
public final class FileStore {
    private FileStore() {}

    public static void save(String path, Options options) {
        try (FileOutputStream output = new FileOutputStream(path)) {
            output.write(options.bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
