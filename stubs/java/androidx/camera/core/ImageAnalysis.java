// Stand-in for CameraX (androidx.camera, not served here; no camera under Robolectric).
// The analysis use case: the frames of the bound camera go to its analyzer on its executor.
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        executor = null;
        analyzer = null;
    }

    /** Hands one frame to the analyzer, if one is set. */
    public void deliver(final ImageProxy frame) {
        final Analyzer a = analyzer;
        Executor e = executor;
        if (a == null || e == null) {
            return;
        }
        e.execute(new Runnable() {
            @Override
            public void run() {
                a.analyze(frame);
            }
        });
    }

    public static final class Builder {
        /**
         * Both settings are ignored here; CameraX applies the aspect ratio and the backpressure
         * strategy to its frames.
         */
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
