/*
 * Gathers static helpers: a Gson set up for the server's JSON, hiding the soft keyboard, turning
 * camera pictures upright, and choosing a sample size for decoding large pictures. The
 * one-argument setCameraPicOrientation reads the rotation with getImageRotation and hands it to
 * the two-argument form, which rewrites the file in place.
 */
package com.torvevia.fmconwayrl.Core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {

    /** Gson for the server's data: its date format, and byte arrays as Base64 text. */
    public static Gson getGson() {
        // A new Gson is built on every call. The date pattern carries no zone, so dates are read
        // and written in the device's default time zone.
        return new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
                    @Override
                    public void write(JsonWriter out, byte[] value) throws IOException {
                        // Null arrays become JSON null and others Base64 text on one line; read
                        // mirrors this, so null survives a round trip as null.
                        if (value == null)
                            out.nullValue();
                        else
                            out.value(Base64.encodeToString(value, Base64.NO_WRAP));
                    }

                    @Override
                    public byte[] read(JsonReader in) throws IOException {
                        if (in.peek() == JsonToken.NULL) {
                            in.nextNull();
                            return null;
                        }
                        return Base64.decode(in.nextString(), Base64.DEFAULT);
                    }
                })
                .create();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, a new View is made so there is still an object to ask for a window
        // token.
        if (view == null)
            view = new View(activity);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The rotation in degrees that the picture's EXIF orientation asks for. */
    public static int getImageRotation(String path) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL. That value, the flipped orientations and
            // any other value give 0, and so does a file that cannot be read.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** Turns the picture upright as its own EXIF orientation says. */
    public static void setCameraPicOrientation(String path) {
        setCameraPicOrientation(path, getImageRotation(path));
    }

    /** Rotates the picture file by the given degrees, in place. */
    public static void setCameraPicOrientation(String path, int rotation) {
        // A zero rotation returns before decoding, so an upright picture's file is never
        // rewritten.
        if (rotation == 0)
            return;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A file that cannot be decoded as a picture is left as it is.
        if (bitmap == null)
            return;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The rotated picture replaces the file at the same path as PNG, whatever its former
            // format, and the quality value has no effect for PNG.
            rotated.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException ignored) {
        }
    }

    /** The largest power of two that keeps the decoded picture at least the asked size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // Doubles while both halved sides still cover the request. For a 4000x3000 picture asked
        // at 1000x750, the halves are 2000 and 1500. The test holds at 1 and at 2, but at 4 it
        // gives 500 and 375, so the result is 4 and the decode is 1000x750.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
            inSampleSize *= 2;
        return inSampleSize;
    }
}
