/*
 * Wraps a TensorFlow Lite interpreter for an object-detection model whose labels come from a text
 * asset. create reads the labels and the model once and sizes the input and output buffers from
 * the model's input tensor. recognizeImage refills those same buffers on every call, so one
 * instance must not run two images at once. Switching to CPU, GPU or NNAPI, or changing the thread
 * count, closes the interpreter and builds a new one from the kept model bytes.
 */
package detection;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import org.tensorflow.lite.Delegate;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.nnapi.NnApiDelegate;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A detector on a TensorFlow Object Detection API model run by TensorFlow Lite. The model takes
 * one square RGB image, a byte a channel, and gives up to NUM_DETECTIONS boxes (normalised
 * top, left, bottom, right), class indices into the label file, scores and the number found.
 */
public class TFLiteObjectDetectionAPIModel implements Detector {
    private static final String TAG = "TFLiteObjectDetectionAPIModel";

    // The most detections the model gives for one image
    private static final int NUM_DETECTIONS = 10;

    /**
     * Class indices from the model select entries here, so the line order of the label file has to
     * match the model. Blank lines are skipped and take no index.
     */
    private final ArrayList labels = new ArrayList();
    /**
     * Kept so that the interpreter can be rebuilt whenever its options change.
     */
    private ByteBuffer modelBuffer;
    private int inputSize;
    /**
     * Holds inputSize squared pixels, so recognizeImage expects a bitmap exactly inputSize on each
     * side.
     */
    private int[] intValues;
    /**
     * Three bytes per pixel, one for each channel, for a model that takes byte input.
     */
    private ByteBuffer imgData;

    /**
     * Allocated once and overwritten by each run; the results are copied into Recognition objects
     * before recognizeImage returns.
     */
    private float[][][] outputLocations;
    private float[][] outputClasses;
    private float[][] outputScores;
    private float[] numDetections;

    /**
     * -1 leaves the thread count to the runtime.
     */
    private int numThreads = -1;
    private Delegate delegate;
    private Interpreter tfLite;

    private TFLiteObjectDetectionAPIModel() {
    }

    public static Detector create(AssetManager assetManager, String modelFilename, String labelFilename) throws IOException {
        TFLiteObjectDetectionAPIModel d = new TFLiteObjectDetectionAPIModel();

        InputStream labelsInput = assetManager.open(labelFilename);
        BufferedReader reader = new BufferedReader(new InputStreamReader(labelsInput));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().length() > 0) {
                d.labels.add(line.trim());
            }
        }
        reader.close();

        d.modelBuffer = loadModelFile(assetManager, modelFilename);
        try {
            // Default options mean the CPU and no delegate, until a use call or setNumThreads
            // rebuilds the interpreter.
            d.tfLite = new Interpreter(d.modelBuffer, new Interpreter.Options());
        } catch (IllegalArgumentException e) {
            throw new IOException("Model " + modelFilename + " could not be loaded: " + e.getMessage());
        }

        // Input shape: batch, height, width, channels
        d.inputSize = d.tfLite.getInputTensor(0).shape()[1];
        d.intValues = new int[d.inputSize * d.inputSize];
        d.imgData = ByteBuffer.allocateDirect(d.inputSize * d.inputSize * 3);
        d.imgData.order(ByteOrder.nativeOrder());

        d.outputLocations = new float[1][NUM_DETECTIONS][4];
        d.outputClasses = new float[1][NUM_DETECTIONS];
        d.outputScores = new float[1][NUM_DETECTIONS];
        d.numDetections = new float[1];
        return d;
    }

    // The model file in a direct buffer, as the interpreter takes it
    private static ByteBuffer loadModelFile(AssetManager assets, String modelFilename) throws IOException {
        // The whole file is read into memory in 8192-byte chunks and then copied into a direct
        // buffer in native byte order.
        InputStream input = assets.open(modelFilename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = input.read(chunk)) != -1) {
            bytes.write(chunk, 0, read);
        }
        input.close();
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.size());
        buffer.order(ByteOrder.nativeOrder());
        buffer.put(bytes.toByteArray());
        return buffer;
    }

    @Override
    public List<Recognition> recognizeImage(final Bitmap bitmap) {
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Rewound so that each call writes from the start of the same buffer.
        imgData.rewind();
        for (int i = 0; i < intValues.length; i++) {
            int pixel = intValues[i];
            // Alpha is dropped, and red, green and blue are written in that order; 0xFF336699, for
            // example, becomes 0x33, 0x66, 0x99.
            imgData.put((byte) ((pixel >> 16) & 0xFF));
            imgData.put((byte) ((pixel >> 8) & 0xFF));
            imgData.put((byte) (pixel & 0xFF));
        }

        Object[] inputArray = {imgData};
        Map<Integer, Object> outputMap = new HashMap<Integer, Object>();
        // The output indices follow the model's tensor order: boxes, classes, scores, then count.
        outputMap.put(0, outputLocations);
        outputMap.put(1, outputClasses);
        outputMap.put(2, outputScores);
        outputMap.put(3, numDetections);
        tfLite.runForMultipleInputsOutputs(inputArray, outputMap);

        // The reported count is clamped so it never goes past the arrays' ten rows.
        int count = Math.min(NUM_DETECTIONS, (int) numDetections[0]);
        ArrayList<Recognition> recognitions = new ArrayList<Recognition>(count);
        for (int i = 0; i < count; i++) {
            // Boxes come as top, left, bottom, right in 0..1 of the input
            RectF detection = new RectF(
                    outputLocations[0][i][1] * inputSize,
                    outputLocations[0][i][0] * inputSize,
                    outputLocations[0][i][3] * inputSize,
                    outputLocations[0][i][2] * inputSize);
            // The class comes as a float and is truncated to an int index into labels.
            String title = (String) labels.get((int) outputClasses[0][i]);
            // For inputSize 300, a box of 0.1, 0.2, 0.5, 0.6 becomes left 60, top 30, right 180,
            // bottom 150 in input pixels; the id is the row index as a string.
            recognitions.add(new Recognition("" + i, title, outputScores[0][i], detection));
        }
        return recognitions;
    }

    @Override
    public int getInputSize() {
        return inputSize;
    }

    @Override
    public float computeOverlap(RectF a, RectF b) {
        // For example, boxes from 0,0 to 10,10 and from 5,5 to 15,15 overlap 5 by 5, so the result
        // is 25 over 100 plus 100 minus 25, about 0.143.
        float width = Math.min(a.right, b.right) - Math.max(a.left, b.left);
        float height = Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top);
        // Boxes that only touch or do not meet have a side of zero or less and return 0 before any
        // division.
        if (width <= 0 || height <= 0) {
            return 0f;
        }
        float intersection = width * height;
        float union = a.width() * a.height() + b.width() * b.height() - intersection;
        return intersection / union;
    }

    @Override
    public void useCpu() {
        // Null removes any delegate, so the rebuilt interpreter runs on the CPU.
        setDelegate(null);
    }

    @Override
    public void useGpu() {
        setDelegate(new GpuDelegate());
    }

    @Override
    public void useNnapi() {
        setDelegate(new NnApiDelegate());
    }

    @Override
    public void setNumThreads(int numThreads) {
        this.numThreads = numThreads;
        recreateInterpreter();
    }

    private void setDelegate(Delegate newDelegate) {
        // The previous delegate is closed when it is replaced.
        if (delegate != null) {
            delegate.close();
        }
        delegate = newDelegate;
        recreateInterpreter();
    }

    // Options apply when the interpreter is made, so each change makes it again
    private void recreateInterpreter() {
        if (tfLite != null) {
            tfLite.close();
            tfLite = null;
        }
        Interpreter.Options options = new Interpreter.Options().setNumThreads(numThreads);
        if (delegate != null) {
            options.addDelegate(delegate);
        }
        tfLite = new Interpreter(modelBuffer, options);
        Log.d(TAG, "recreateInterpreter: threads " + numThreads + ", delegate " + (delegate == null ? "none" : delegate.getClass().getSimpleName()));
    }

    @Override
    public void close() {
        // After close both fields are null; a later setNumThreads or use call would build a new
        // interpreter.
        if (tfLite != null) {
            tfLite.close();
            tfLite = null;
        }
        if (delegate != null) {
            delegate.close();
            delegate = null;
        }
    }
}
