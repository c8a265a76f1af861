// Stand-in for the Flutter embedding, which no registry serves: the engine runs no Dart code and
// only holds the messenger that the channels register with.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    val dartExecutor = DartExecutor()
}
