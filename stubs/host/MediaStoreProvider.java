// Stand-in for the device's media store (MediaStore, served on a phone by the media provider
// program): a ContentProvider for authority "media". It keeps its rows (_id, _display_name,
// mime_type, relative_path, _size, _data) in memory and each file under <files dir>/media-store/
// <relative_path><_display_name>. Every collection (external/file, external/images/media, ...)
// shares one table; an item uri is a collection uri with the row id appended. Selections are
// "column=?" or "column=value" terms joined by AND. Thumbnails are not kept: their queries find
// nothing. The host's part registers it with Robolectric.setupContentProvider.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "_display_name", "mime_type", "relative_path", "_size", "_data"};
    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*=\\s*(\\?|'([^']*)'|\\S+)\\s*");

    private final ArrayList<Map<String, Object>> rows = new ArrayList<>();
    private long nextId = 1;
    private File root;

    @Override
    public boolean onCreate() {
        root = new File(getContext().getFilesDir(), "media-store");
        return root.isDirectory() || root.mkdirs();
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String relativePath = values.getAsString("relative_path");
        if (relativePath == null) {
            relativePath = "Download/";
        } else if (!relativePath.endsWith("/")) {
            relativePath = relativePath + "/";
        }
        long id = nextId++;
        String displayName = values.getAsString("_display_name");
        if (displayName == null) {
            displayName = String.valueOf(id);
        }
        displayName = uniqueName(relativePath, displayName);
        File file = new File(root, relativePath + displayName);
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("_id", id);
        row.put("_display_name", displayName);
        row.put("mime_type", values.getAsString("mime_type"));
        row.put("relative_path", relativePath);
        row.put("_size", 0L);
        row.put("_data", file.getAbsolutePath());
        rows.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    // As on a phone, a name already taken in the folder gets " (1)", " (2)"... before its extension
    private String uniqueName(String relativePath, String displayName) {
        int dot = displayName.lastIndexOf('.');
        String base = dot > 0 ? displayName.substring(0, dot) : displayName;
        String extension = dot > 0 ? displayName.substring(dot) : "";
        String name = displayName;
        for (int n = 1; nameTaken(relativePath, name); n++) {
            name = base + " (" + n + ")" + extension;
        }
        return name;
    }

    private boolean nameTaken(String relativePath, String name) {
        for (Map<String, Object> row : rows) {
            if (relativePath.equals(row.get("relative_path")) && name.equals(row.get("_display_name"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        if (uri.getPath() != null && uri.getPath().contains("thumbnails")) {
            return cursor;
        }
        for (Map<String, Object> row : matching(uri, selection, selectionArgs)) {
            row.put("_size", new File((String) row.get("_data")).length());
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Map<String, Object>> found = matching(uri, selection, selectionArgs);
        for (Map<String, Object> row : found) {
            new File((String) row.get("_data")).delete();
            rows.remove(row);
        }
        return found.size();
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<Map<String, Object>> found = itemId(uri) >= 0 ? matching(uri, null, null) : new ArrayList<Map<String, Object>>();
        if (found.isEmpty()) {
            throw new FileNotFoundException("No item at " + uri);
        }
        File file = new File((String) found.get(0).get("_data"));
        if (mode.contains("w")) {
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized String getType(Uri uri) {
        List<Map<String, Object>> found = itemId(uri) >= 0 ? matching(uri, null, null) : new ArrayList<Map<String, Object>>();
        return found.isEmpty() ? null : (String) found.get(0).get("mime_type");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not kept by this media store stand-in");
    }

    // The row id of an item uri, or -1 for a collection
    private long itemId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    // Rows of the item (when uri names one) that satisfy every "column=?" / "column=value" term
    private List<Map<String, Object>> matching(Uri uri, String selection, String[] selectionArgs) {
        ArrayList<String[]> terms = new ArrayList<>();
        int argIndex = 0;
        if (selection != null && selection.trim().length() > 0) {
            for (String term : selection.split("(?i)\\s+AND\\s+")) {
                Matcher m = TERM.matcher(term);
                if (!m.matches()) {
                    throw new IllegalArgumentException("Unsupported selection: " + selection);
                }
                String value = m.group(2).equals("?") ? selectionArgs[argIndex++] : (m.group(3) != null ? m.group(3) : m.group(2));
                terms.add(new String[]{m.group(1), value});
            }
        }
        long id = itemId(uri);
        ArrayList<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            boolean match = id < 0 || row.get("_id").equals(id);
            for (String[] term : terms) {
                match = match && term[1].equals(String.valueOf(row.get(term[0])));
            }
            if (match) {
                found.add(row);
            }
        }
        return found;
    }
}
