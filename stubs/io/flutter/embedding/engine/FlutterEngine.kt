/*
 * Stand-in for Flutter's embedding (not served here): the engine only carries the Dart executor.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
