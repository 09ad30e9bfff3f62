/*
 * Stand-in for CameraX's ProcessCameraProvider, over the platform camera (android.hardware.Camera):
 * bindToLifecycle opens the camera facing the selector's side, feeds its preview frames to the
 * bound ImageAnalysis, lends it to the bound ImageCapture, and lets it go when the owner is
 * destroyed or on unbindAll. No such camera throws IllegalArgumentException.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private android.hardware.Camera device;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return INSTANCE;
            }
        };
    }

    public synchronized void unbindAll() {
        if (device != null) {
            device.setPreviewCallback(null);
            device.stopPreview();
            device.release();
            device = null;
        }
    }

    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        // Each bind first releases the camera bound before, unlike CameraX, where earlier bindings
        // stay until unbound.
        unbindAll();
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        int id = -1;
        for (int i = 0; i < android.hardware.Camera.getNumberOfCameras() && id < 0; i++) {
            android.hardware.Camera.getCameraInfo(i, info);
            id = info.facing == selector.getFacing() ? i : -1;
        }
        if (id < 0) {
            throw new IllegalArgumentException("No available camera can be found");
        }
        android.hardware.Camera opened = android.hardware.Camera.open(id);
        // Frames report only the sensor's mounting orientation, whereas CameraX also allows for
        // the target rotation, by default the display's.
        int rotation = info.orientation;
        device = opened;
        // Only ImageCapture and ImageAnalysis are served; a Preview gets no frames, though CameraX
        // would draw it.
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageCapture) {
                ((ImageCapture) useCase).attach(opened);
            }
        }
        opened.setPreviewCallback((frame, camera) -> {
            android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
            for (UseCase useCase : useCases) {
                if (useCase instanceof ImageAnalysis) {
                    ((ImageAnalysis) useCase).deliver(frame, size.width, size.height, rotation);
                }
            }
        });
        opened.startPreview();
        // The camera runs from binding until the owner is destroyed, whatever its state, whereas
        // CameraX runs it only while the owner is started.
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbindAll();
            }
        });
        return new Camera() {
            @Override
            public CameraControl getCameraControl() {
                return torch -> {
                    android.hardware.Camera.Parameters parameters = opened.getParameters();
                    parameters.setFlashMode(torch ? android.hardware.Camera.Parameters.FLASH_MODE_TORCH
                            : android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                    opened.setParameters(parameters);
                };
            }

            @Override
            public CameraInfo getCameraInfo() {
                return () -> {
                    List<String> modes = opened.getParameters().getSupportedFlashModes();
                    return modes != null && modes.contains(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
                };
            }
        };
    }
}
