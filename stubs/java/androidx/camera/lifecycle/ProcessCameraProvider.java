// Stand-in for CameraX (androidx.camera, not served here; no camera under Robolectric).
// One camera per process, held (as in CameraX) by the lifecycle owner that bound or started last:
// frames go only to that owner's analyzers. Frames come from an image the run supplies: supplyFrame(bitmap)
// hands one frame to the analyzers bound at that moment (it is not kept, so a later screen does
// not see an earlier screen's picture), or the image file named by the system property
// "camerax.frame", which is handed to the analyzers when they are bound. Binding also ends when
// the lifecycle owner is destroyed.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();
    private final Map<UseCase, LifecycleOwner> owners = new HashMap<>();
    private LifecycleOwner active;

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // Completes at once, whereas the future from CameraX may complete later.
        return new ImmediateFuture<>(INSTANCE);
    }

    /** The camera sees this picture now: one frame to every analyzer bound at this moment. */
    public static void supplyFrame(Bitmap bitmap) {
        INSTANCE.deliverFrame(bitmap);
    }

    /**
     * The selector is ignored and each call returns a new Camera; a use case already bound to
     * another owner is quietly moved to this one, where CameraX throws IllegalArgumentException.
     */
    public Camera bindToLifecycle(final LifecycleOwner owner, CameraSelector selector, final UseCase... useCases) {
        owner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_START) {
                    // the owner started last holds the camera again
                    synchronized (ProcessCameraProvider.this) {
                        if (owners.containsValue(owner)) active = owner;
                    }
                } else if (event == Lifecycle.Event.ON_DESTROY) {
                    unbind(useCases);
                    synchronized (ProcessCameraProvider.this) {
                        if (active == owner) active = null;
                    }
                }
            }
        });
        synchronized (this) {
            active = owner;
            for (UseCase u : useCases) {
                if (!bound.contains(u)) bound.add(u);
                owners.put(u, owner);
            }
        }
        String path = System.getProperty("camerax.frame");
        if (path != null && !path.isEmpty()) {
            deliverFrame(BitmapFactory.decodeFile(path));
        }
        return new Camera();
    }

    public synchronized void unbind(UseCase... useCases) {
        for (UseCase u : useCases) {
            bound.remove(u);
            owners.remove(u);
        }
    }

    public synchronized void unbindAll() {
        bound.clear();
        owners.clear();
    }

    public synchronized boolean isBound(UseCase useCase) {
        return bound.contains(useCase);
    }

    private void deliverFrame(Bitmap f) {
        List<UseCase> cases = new ArrayList<>();
        synchronized (this) {
            for (UseCase u : bound) {
                if (owners.get(u) == active) cases.add(u);
            }
        }
        if (f == null) return;
        for (UseCase u : cases) {
            // Only ImageAnalysis use cases receive frames; a bound Preview gets nothing, unlike
            // CameraX, which draws into its surface.
            if (u instanceof ImageAnalysis) ((ImageAnalysis) u).deliver(new ImageProxy(f));
        }
    }
}
