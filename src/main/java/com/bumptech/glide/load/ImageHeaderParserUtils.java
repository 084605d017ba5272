/*
 * Asks a list of image header parsers, in list order, for an image's orientation or type, and
 * returns the first answer that is not unknown. Each public overload turns one source kind into a
 * small callback: a file descriptor rewinder, an InputStream or a ByteBuffer. The shared loops
 * runParsers and runTypeParsers call that callback once per parser. Every callback puts its source
 * back at the start afterwards, so each parser reads the same bytes from the beginning. A null
 * stream or buffer returns the unknown value without calling any parser.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class ImageHeaderParserUtils {

  /**
   * Runs one parser against a source that the public overload captured; runTypeParsers calls it
   * once per list entry.
   */
  private interface ImageTypeParser {

    ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException;
  }

  /**
   * Same shape as ImageTypeParser, but for integer results such as orientation, looped by
   * runParsers.
   */
  private interface IntParser {

    int parse(ImageHeaderParser parser) throws IOException;
  }

  public static int getOrientation(
      List parsers,
      final ParcelFileDescriptorRewinder rewinder,
      final ArrayPool byteArrayPool)
      throws IOException {
    return runParsers(
        parsers,
        new IntParser() {
          @Override
          public int parse(ImageHeaderParser parser) throws IOException {
            RecyclableBufferedInputStream stream = null;
            try {
              // A fresh buffered stream is opened on the rewound descriptor for each parser, so no
              // parser starts where the previous one stopped reading.
              stream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
              return parser.getOrientation(stream, byteArrayPool);
            } finally {
              if (stream != null) {
                // Returns the stream's buffer to byteArrayPool; the null check covers a failure
                // while opening, before stream was assigned.
                stream.release();
              }

              // Rewinds again in finally, even when the parser throws, so the descriptor is back
              // at its start for the next parser and for later readers.
              rewinder.rewindAndGet();
            }
          }
        });
  }

  public static int getOrientation(
      List parsers,
      InputStream stream,
      final ArrayPool byteArrayPool)
      throws IOException {
    if (stream == null) {
      return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }

    // The mark and reset calls below need mark support, so a plain stream is wrapped in a buffered
    // stream whose buffer comes from the pool.
    if (!stream.markSupported()) {
      stream = new RecyclableBufferedInputStream(stream, byteArrayPool);
    }

    // A mark limit of 5,242,880 bytes (5 MiB) bounds how far a parser may read while reset can
    // still return here; past that limit the mark is not guaranteed to hold.
    stream.mark(5242880);
    // The anonymous class needs an effectively final reference, and stream may have been
    // reassigned to the wrapper above.
    final InputStream is = stream;
    return runParsers(
        parsers,
        new IntParser() {
          @Override
          public int parse(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getOrientation(is, byteArrayPool);
            } finally {
              // Reset in finally returns to the mark whether the parser returned or threw, so the
              // next parser reads from the start.
              is.reset();
            }
          }
        });
  }

  public static int getOrientation(
      List parsers,
      final ByteBuffer buffer,
      final ArrayPool byteArrayPool)
      throws IOException {
    if (buffer == null) {
      return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }

    return runParsers(
        parsers,
        new IntParser() {
          @Override
          public int parse(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getOrientation(buffer, byteArrayPool);
            } finally {
              // Rewinding after each parser restores the buffer's position, so the next parser
              // sees the whole header again.
              ByteBufferUtil.rewind(buffer);
            }
          }
        });
  }

  // Returns the first known orientation, or UNKNOWN_ORIENTATION if no parser gives one.
  private static int runParsers(List parsers,
      IntParser parser)
      throws IOException {
    // The size is read once. If the first parser answers UNKNOWN_ORIENTATION and the second
    // returns a known value, that value is returned and the third parser is never called. An empty
    // list returns UNKNOWN_ORIENTATION. An IOException from any parser ends the loop and
    // propagates to the caller.
    final int size = parsers.size();
    for (int index = 0; index < size; index++) {
      final int result =
          parser.parse((ImageHeaderParser) parsers.get(index));
      if (result != ImageHeaderParser.UNKNOWN_ORIENTATION) {
        return result;
      }
    }
    return ImageHeaderParser.UNKNOWN_ORIENTATION;
  }

  public static ImageHeaderParser.ImageType getType(
      List parsers,
      final ParcelFileDescriptorRewinder rewinder,
      final ArrayPool byteArrayPool)
      throws IOException {
    return runTypeParsers(
        parsers,
        new ImageTypeParser() {
          @Override
          public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
            RecyclableBufferedInputStream stream = null;
            try {
              // Same per-parser scheme as the descriptor orientation overload: a new pooled
              // stream, released and rewound in finally.
              stream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
              return parser.getType(stream);
            } finally {
              if (stream != null) {
                stream.release();
              }

              rewinder.rewindAndGet();
            }
          }
        });
  }

  public static ImageHeaderParser.ImageType getType(
      List parsers,
      InputStream stream,
      final ArrayPool byteArrayPool)
      throws IOException {
    if (stream == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    if (!stream.markSupported()) {
      stream = new RecyclableBufferedInputStream(stream, byteArrayPool);
    }

    // Same mark and reset scheme as the stream orientation overload, with the same 5 MiB read
    // limit.
    stream.mark(5242880);
    final InputStream is = stream;
    return runTypeParsers(
        parsers,
        new ImageTypeParser() {
          @Override
          public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getType(is);
            } finally {
              is.reset();
            }
          }
        });
  }

  /**
   * This overload takes no pool; the parser reads the buffer directly and the buffer is rewound
   * after each attempt.
   */
  public static ImageHeaderParser.ImageType getType(
      List parsers,
      final ByteBuffer buffer)
      throws IOException {
    if (buffer == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    return runTypeParsers(
        parsers,
        new ImageTypeParser() {
          @Override
          public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
            try {
              return parser.getType(buffer);
            } finally {
              ByteBufferUtil.rewind(buffer);
            }
          }
        });
  }

  /**
   * The first type other than UNKNOWN wins. An empty list, or every parser answering UNKNOWN,
   * gives UNKNOWN, and a parser's IOException stops the search.
   */
  private static ImageHeaderParser.ImageType runTypeParsers(List parsers, ImageTypeParser parser)
      throws IOException {
    final int size = parsers.size();
    for (int i = 0; i < size; i++) {
      final ImageHeaderParser.ImageType type =
          parser.getType((ImageHeaderParser) parsers.get(i));
      if (type != ImageHeaderParser.ImageType.UNKNOWN) {
        return type;
      }
    }
    return ImageHeaderParser.ImageType.UNKNOWN;
  }
}
