// Stand-in for CameraX (androidx.camera, not served here; no camera under Robolectric).
// One camera per process. Frames come from an image the run supplies: supplyFrame(bitmap), or
// the image file named by the system property "camerax.frame", which is handed to the analyzers
// when they are bound. Binding also ends when the lifecycle owner is destroyed.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import androidx.camera.core.ImmediateFuture;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();
    private Bitmap frame;

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ImmediateFuture<>(INSTANCE);
    }

    /** Sets the picture the camera sees and hands it to every bound analyzer. */
    public static void supplyFrame(Bitmap bitmap) {
        synchronized (INSTANCE) {
            INSTANCE.frame = bitmap;
        }
        INSTANCE.deliverFrame();
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, final UseCase... useCases) {
        owner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) unbind(useCases);
            }
        });
        synchronized (this) {
            for (UseCase u : useCases) {
                if (!bound.contains(u)) bound.add(u);
            }
            if (frame == null) {
                String path = System.getProperty("camerax.frame");
                if (path != null && !path.isEmpty()) {
                    frame = BitmapFactory.decodeFile(path);
                }
            }
        }
        deliverFrame();
        return new Camera();
    }

    public synchronized void unbind(UseCase... useCases) {
        for (UseCase u : useCases) bound.remove(u);
    }

    public synchronized void unbindAll() {
        bound.clear();
    }

    public synchronized boolean isBound(UseCase useCase) {
        return bound.contains(useCase);
    }

    private void deliverFrame() {
        List<UseCase> cases;
        Bitmap f;
        synchronized (this) {
            cases = new ArrayList<>(bound);
            f = frame;
        }
        if (f == null) return;
        for (UseCase u : cases) {
            if (u instanceof ImageAnalysis) ((ImageAnalysis) u).deliver(new ImageProxy(f));
        }
    }
}
