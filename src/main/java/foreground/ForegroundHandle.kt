package foreground

import android.app.Activity

/** Marks an activity that is in the foreground. */
class ForegroundHandle(val kind: Int, val activity: Activity)
