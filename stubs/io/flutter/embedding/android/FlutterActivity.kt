// Stand-in for the Flutter embedding, which no registry serves: an Activity that makes its engine
// on create and hands it to configureFlutterEngine. It renders nothing.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

enum class RenderMode { texture }

open class FlutterActivity : Activity() {
    /** The engine made on create; callers reach the registered handlers through its messenger. */
    var flutterEngine: FlutterEngine? = null
        private set

    open fun getRenderMode(): RenderMode = RenderMode.texture

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }
}
