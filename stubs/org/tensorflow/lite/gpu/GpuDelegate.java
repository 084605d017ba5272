// Stand-in for org.tensorflow.lite.gpu.GpuDelegate (TensorFlow Lite's GPU delegate, native code on
// OpenCL / OpenGL ES). This host has no such GPU: the delegate is made, but it has no device handle,
// so the Interpreter that is given it fails as it does on a phone without a supported GPU.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

/**
 * Returns handle zero and frees nothing, unlike TensorFlow Lite's native-backed GPU delegate.
 */
public class GpuDelegate implements Delegate {

    @Override
    public long getNativeHandle() {
        // No GPU device here
        return 0;
    }

    @Override
    public void close() {
    }
}
