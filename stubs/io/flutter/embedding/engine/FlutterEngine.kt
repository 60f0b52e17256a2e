// Stand-in for the Flutter engine's FlutterEngine: it holds only the DartExecutor whose messenger
// carries the method channels between the app and the Dart side.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Flutter's engine takes a Context and runs native code; this one takes neither.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
