// Stand-in for org.tensorflow.lite.Tensor (TensorFlow Lite's Java API; the runtime behind it is
// native code this host cannot load): the shape of one of the model's tensors.
package org.tensorflow.lite;

/**
 * Holds only a shape, unlike TensorFlow Lite's Tensor, which also reports data type and byte size.
 */
public final class Tensor {
    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape;
    }

    public int[] shape() {
        return shape.clone();
    }
}
