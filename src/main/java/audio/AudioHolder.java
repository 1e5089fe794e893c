/*
 * A static, process-wide slot that starts null; the private constructor prevents instances.
 */
package audio;

import android.media.AudioManager;

/** The audio manager, once it has been taken. */
public final class AudioHolder {
    public static AudioManager audioManager;

    private AudioHolder() {}
}
