/*
 * A single entry point that turns a model asset name into a Detector, always paired with the
 * labelmap.txt label asset.
 */
package detection;

import android.content.res.AssetManager;

import java.io.IOException;

/**
 * Builds the detector for a model file in the assets.
 */
public class DetectorFactory {
    private static final String LABEL_FILENAME = "labelmap.txt";

    // config and options are the stored initializer that MainActivity hands on (initialiseK,
    // initialiseI). The placeholder model in the assets is plain, so nothing here reads them.
    public static Detector create(AssetManager assetManager, String modelFilename, String config, String options) throws IOException {
        // Errors from reading the assets or loading the model reach the caller as an IOException.
        return TFLiteObjectDetectionAPIModel.create(assetManager, modelFilename, LABEL_FILENAME);
    }
}
