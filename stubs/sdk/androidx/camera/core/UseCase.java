/*
 * Stand-in for CameraX: a use case bound to the camera.
 */
package androidx.camera.core;

public abstract class UseCase {
}
