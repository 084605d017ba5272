// Stand-in for org.tensorflow.lite.nnapi.NnApiDelegate (TensorFlow Lite's delegate to Android's
// Neural Networks API, native code). Like NNAPI's CPU reference implementation on a phone without
// an accelerator, it applies and the model runs on the CPU.
package org.tensorflow.lite.nnapi;

import org.tensorflow.lite.Delegate;

/**
 * Returns a fixed 1 rather than a native pointer, and 0 once closed.
 */
public class NnApiDelegate implements Delegate {
    private boolean closed = false;

    @Override
    public long getNativeHandle() {
        return closed ? 0 : 1;
    }

    @Override
    public void close() {
        closed = true;
    }
}
