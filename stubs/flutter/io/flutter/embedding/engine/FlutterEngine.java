// Stand-in for Flutter's embedding (io.flutter.embedding.engine.FlutterEngine): it only holds the
// DartExecutor through which channels talk.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
