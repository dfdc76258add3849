/*
 * Stand-in for Flutter's embedding (not served here): holds the messenger between native and Dart.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
