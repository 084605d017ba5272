// Stand-in for org.tensorflow.lite.Delegate (TensorFlow Lite's Java API; the runtime behind it is
// native code this host cannot load). A delegate hands a model to a device other than the CPU; the
// stand-in Interpreter refuses a delegate whose handle is 0, the way the real one fails to apply a
// delegate whose device is missing.
package org.tensorflow.lite;

public interface Delegate {
    long getNativeHandle();

    void close();
}
