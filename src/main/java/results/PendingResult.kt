package results

import io.flutter.plugin.common.MethodChannel

/** A channel result kept until the activity can answer it. */
typealias PendingResult = MethodChannel.Result
