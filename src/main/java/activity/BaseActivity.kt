package activity

import io.flutter.embedding.android.FlutterActivity

/** The app's Flutter activity. */
open class BaseActivity : FlutterActivity()
