// Stand-in for org.tensorflow.lite.Interpreter (TensorFlow Lite's Java API; its runtime is native
// code this host cannot load). It runs no network: it reads the input shape from the model and
// fills the outputs of an object detection model (TensorFlow Object Detection API layout) from the
// input pixels by this plain rule:
// - model: a real .tflite file is a FlatBuffer graph; the placeholder model holds one text line
//   "input=1,H,W,3" naming its input shape. A buffer without it is refused as not a model.
// - input 0: H x W x 3 bytes, RGB, one byte each (uint8).
// - luminance of a pixel Y = (299 R + 587 G + 114 B) / 1000; M = mean Y of the frame.
// - a pixel is dark when Y < M / 2 (a uniform frame, black included, has no dark pixel).
// - each 4-connected region of dark pixels covering at least 1% of the frame is one detection:
//   box = its bounding box, normalised [top, left, bottom, right] (bottom/right exclusive);
//   class by size, the region's share of the frame: under 4% -> 0, under 12% -> 1, else -> 2;
//   score by darkness: 1 - (mean Y of the region) / M, so between 0.5 and 1.
// - detections are sorted by score, highest first; as many as the outputs hold are written.
// Outputs: 0 boxes float[1][N][4], 1 classes float[1][N], 2 scores float[1][N], 3 count float[1].
// Options take the thread count (the stand-in runs on the calling thread) and delegates; a
// delegate without a device handle makes the constructor fail as the real one does.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Interpreter implements AutoCloseable {
    private static final Pattern INPUT = Pattern.compile("input=(\\d+),(\\d+),(\\d+),(\\d+)");

    private final int[] inputShape;
    private boolean closed = false;

    public Interpreter(ByteBuffer byteBuffer, Options options) {
        byte[] bytes = new byte[byteBuffer.capacity()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = byteBuffer.get(i);
        }
        Matcher m = INPUT.matcher(new String(bytes, Charset.forName("UTF-8")));
        if (!m.find()) {
            throw new IllegalArgumentException("The model is not a valid Flatbuffer buffer");
        }
        inputShape = new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))};
        if (options != null) {
            for (Delegate delegate : options.delegates) {
                if (delegate.getNativeHandle() == 0) {
                    throw new IllegalArgumentException("Internal error: Failed to apply delegate: no device for " + delegate.getClass().getSimpleName());
                }
            }
        }
    }

    public Tensor getInputTensor(int inputIndex) {
        checkOpen();
        if (inputIndex != 0) {
            throw new IllegalArgumentException("Invalid input Tensor index: " + inputIndex);
        }
        return new Tensor(inputShape);
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        checkOpen();
        int height = inputShape[1];
        int width = inputShape[2];
        ByteBuffer input = (ByteBuffer) inputs[0];
        if (input.capacity() != height * width * inputShape[3]) {
            throw new IllegalArgumentException("Cannot copy to a TensorFlowLite tensor with " + height * width * inputShape[3] + " bytes from a Java Buffer with " + input.capacity() + " bytes.");
        }
        int pixels = height * width;
        int[] luma = new int[pixels];
        long sum = 0;
        for (int i = 0; i < pixels; i++) {
            int r = input.get(3 * i) & 0xff;
            int g = input.get(3 * i + 1) & 0xff;
            int b = input.get(3 * i + 2) & 0xff;
            luma[i] = (299 * r + 587 * g + 114 * b) / 1000;
            sum += luma[i];
        }
        float mean = sum / (float) pixels;

        // Each region: top, left, bottom, right, area, luminance sum
        List<long[]> regions = new ArrayList<long[]>();
        boolean[] seen = new boolean[pixels];
        int[] stack = new int[pixels];
        for (int start = 0; start < pixels; start++) {
            if (seen[start] || luma[start] >= mean / 2) {
                continue;
            }
            long[] region = {height, width, -1, -1, 0, 0};
            int top = 0;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int p = stack[--top];
                int y = p / width;
                int x = p % width;
                region[0] = Math.min(region[0], y);
                region[1] = Math.min(region[1], x);
                region[2] = Math.max(region[2], y);
                region[3] = Math.max(region[3], x);
                region[4]++;
                region[5] += luma[p];
                int[] next = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && luma[n] < mean / 2) {
                        seen[n] = true;
                        stack[top++] = n;
                    }
                }
            }
            if (region[4] * 100 >= pixels) {
                regions.add(region);
            }
        }

        final float frameMean = mean;
        Collections.sort(regions, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                return Float.compare(score(b, frameMean), score(a, frameMean));
            }
        });

        float[][][] boxes = (float[][][]) outputs.get(0);
        float[][] classes = (float[][]) outputs.get(1);
        float[][] scores = (float[][]) outputs.get(2);
        float[] count = (float[]) outputs.get(3);
        int written = Math.min(regions.size(), boxes[0].length);
        for (int i = 0; i < written; i++) {
            long[] region = regions.get(i);
            boxes[0][i][0] = region[0] / (float) height;
            boxes[0][i][1] = region[1] / (float) width;
            boxes[0][i][2] = (region[2] + 1) / (float) height;
            boxes[0][i][3] = (region[3] + 1) / (float) width;
            classes[0][i] = region[4] * 100 < 4L * pixels ? 0 : region[4] * 100 < 12L * pixels ? 1 : 2;
            scores[0][i] = score(region, frameMean);
        }
        count[0] = written;
    }

    private static float score(long[] region, float frameMean) {
        return 1 - (region[5] / (float) region[4]) / frameMean;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    public static class Options {
        int numThreads = -1;
        final List<Delegate> delegates = new ArrayList<Delegate>();

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            delegates.add(delegate);
            return this;
        }
    }
}
