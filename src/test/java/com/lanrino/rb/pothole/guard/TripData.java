/*
 * Test setup that puts app data in place: a trip through RbDatabaseHelper, readings by raw SQL
 * tied to a trip id, and MediaStore items, plus small real PNG and PDF bytes to fill them. trip
 * returns the id that reading needs. media relies on data to find an item's file path before
 * growing the file. count lets a test check how many items sit under a path.
 */
package com.lanrino.rb.pothole.guard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

import app.lanbevel.RbDatabaseHelper;
import model.Trip;

/** Seeds trips, readings and media-store files the way the app writes them. */
class TripData {
    static final Uri FILES = MediaStore.Files.getContentUri("external");

    // A trip row as DetectorActivity makes it: insertTrip, then updateTrip with the coordinates
    static String trip(Context ctx, String from, String to, String date, float distance) {
        RbDatabaseHelper db = new RbDatabaseHelper(ctx);
        // insertTrip takes a Trip with a null id and returns the new id, so a second Trip carrying
        // that id is built for the update.
        String id = db.insertTrip(new Trip(null, from, to, date, distance));
        Trip trip = new Trip(id, from, to, date, distance);
        trip.setStartLatitude(12.5f);
        trip.setStartLongitude(77.5f);
        trip.setEndLatitude(12.6f);
        trip.setEndLongitude(77.6f);
        db.updateTrip(trip);
        return id;
    }

    // A TRIP_READING row in DetectorActivity's INSERT form
    static void reading(Context ctx, String tripId, String type, double lat, String image, String date) {
        // Each row gets a random UUID id and a fixed longitude of 77.55; lat is written the way
        // Java prints a double, e.g. 12.55.
        new RbDatabaseHelper(ctx).executeSql("INSERT INTO TRIP_READING (id, pothole_latitude, pothole_longitude, asset_type, image_path, trip_master_id, created_date) VALUES ('"
                + java.util.UUID.randomUUID() + "', '" + lat + "', '77.55', '" + type + "', '" + image + "', '" + tripId + "', '" + date + "')");
    }

    // A media-store item under relativePath, holding bytes and then grown (sparse) to size
    static Uri media(Context ctx, String relativePath, String name, byte[] bytes, long size) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        Uri uri = ctx.getContentResolver().insert(FILES, values);
        OutputStream out = ctx.getContentResolver().openOutputStream(uri);
        out.write(bytes);
        out.close();
        // Only a size above the written length grows the file, e.g. 100 bytes written and size
        // 1048576 give a 1 MiB file. setLength needs the file path from data because it cannot
        // work on a uri.
        if (size > bytes.length) {
            RandomAccessFile file = new RandomAccessFile(data(ctx, uri), "rw");
            file.setLength(size);
            file.close();
        }
        return uri;
    }

    static String data(Context ctx, Uri uri) {
        Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
        // Reads the item's _data file path; null when the query finds no row.
        return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("_data")) : null;
    }

    static int count(Context ctx, String relativePath) {
        // Counts every FILES item whose relative_path equals the argument exactly.
        return ctx.getContentResolver().query(FILES, null, "relative_path=?", new String[]{relativePath}, null).getCount();
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank, all-black 8x8 RGB image.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static byte[] pdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph("report"));
        document.close();
        return out.toByteArray();
    }
}
