/*
 * Stand-in for androidx.camera:camera-mlkit-vision, which no registry here serves. Written from
 * what CaCameraFragment calls: it runs the given ML Kit detectors on each camera frame and hands
 * their results to the consumer on the given executor.
 */
package androidx.camera.mlkit.vision;

import android.graphics.Matrix;
import android.media.Image;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.core.util.Consumer;

import com.google.mlkit.vision.interfaces.Detector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class MlKitAnalyzer implements ImageAnalysis.Analyzer {

    private final List<? extends Detector<?>> detectors;
    private final int targetCoordinateSystem;
    private final Executor executor;
    private final Consumer<Result> consumer;
    private Matrix sensorToTarget;

    public MlKitAnalyzer(List<? extends Detector<?>> detectors, int targetCoordinateSystem,
            Executor executor, Consumer<Result> consumer) {
        this.detectors = detectors;
        this.targetCoordinateSystem = targetCoordinateSystem;
        this.executor = executor;
        this.consumer = consumer;
    }

    @Override
    @androidx.camera.core.ExperimentalGetImage
    public void analyze(ImageProxy imageProxy) {
        Image image = imageProxy.getImage();
        if (image == null || detectors.isEmpty()) {
            imageProxy.close();
            return;
        }
        // Frame coordinates to the target's: back to the sensor, then on to the target.
        Matrix matrix = new Matrix();
        if (targetCoordinateSystem != ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL && sensorToTarget != null) {
            imageProxy.getImageInfo().getSensorToBufferTransformMatrix().invert(matrix);
            matrix.postConcat(sensorToTarget);
        }
        int rotation = imageProxy.getImageInfo().getRotationDegrees();
        Map<Detector<?>, Object> values = new HashMap<>();
        int[] pending = {detectors.size()};
        for (Detector<?> detector : detectors) {
            detector.process(image, rotation, matrix).addOnCompleteListener(executor, task -> {
                values.put(detector, task.isSuccessful() ? task.getResult() : null);
                if (--pending[0] == 0) {
                    imageProxy.close();
                    consumer.accept(new Result(values));
                }
            });
        }
    }

    @Override
    public int getTargetCoordinateSystem() {
        return targetCoordinateSystem;
    }

    @Override
    public void updateTransform(Matrix matrix) {
        sensorToTarget = matrix == null ? null : new Matrix(matrix);
    }

    /**
     * The detectors' values for one frame.
     */
    public static final class Result {
        private final Map<Detector<?>, Object> values;

        public Result(Map<Detector<?>, Object> values) {
            this.values = values;
        }

        /**
         * @return the detector's value, null where it failed
         */
        @SuppressWarnings("unchecked")
        public <T> T getValue(Detector<T> detector) {
            return (T) values.get(detector);
        }
    }
}
