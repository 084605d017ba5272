// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer), a PDF renderer built on
// the native pdfium library, which this host lacks. A plain view that draws nothing:
// fromUri(uri).load() opens the document through the ContentResolver and checks the "%PDF-"
// header; a missing document or one that is not a PDF fails the load. No onError listener is
// set by the app, so the failure is thrown from load() to the caller.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PDFView extends View {

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    public class Configurator {
        private final Uri uri;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        /**
         * Checks on the caller's thread and renders no pages; the library decodes on a background
         * task and reports failures to an onError listener.
         */
        public void load() {
            if (uri == null) {
                throw new IllegalArgumentException("No document uri");
            }
            byte[] header = new byte[5];
            int read = 0;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new IOException("Cannot open " + uri);
                }
                while (read < header.length) {
                    int n = in.read(header, read, header.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot open document " + uri, e);
            }
            if (read < header.length || !new String(header, StandardCharsets.US_ASCII).equals("%PDF-")) {
                throw new IllegalStateException("File not in PDF format or corrupted: " + uri);
            }
        }
    }
}
