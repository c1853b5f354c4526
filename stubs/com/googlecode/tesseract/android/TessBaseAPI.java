// Stand-in for com.googlecode.tesseract.android.TessBaseAPI (tess-two OCR, which runs only on
// Android devices): hands the image to the system's Tesseract command (Debian package tesseract-ocr)
// with the language data under the data path that init is given, and reads back one line of text.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TessBaseAPI {
    private static final String TAG = "TessBaseAPI";
    private static final long TIMEOUT_SECONDS = 60;

    private String executable;
    private String dataPath;
    private String language = "eng";
    private boolean debug;
    private File imageFile;

    public TessBaseAPI() {
    }

    /** Remembers the language; answers whether the tesseract command can be found. */
    public boolean init(String dataPath, String language) {
        // Unlike tess-two, which throws IllegalArgumentException when dataPath has no tessdata
        // folder and answers false when the language data will not load, this only looks for the
        // command; missing data shows up later as an empty getUTF8Text.
        this.dataPath = dataPath;
        if (language != null && !language.isEmpty()) {
            this.language = language;
        }
        executable = findExecutable();
        return executable != null;
    }

    private static String findExecutable() {
        File standard = new File("/usr/bin/tesseract");
        if (standard.canExecute()) {
            return standard.getPath();
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                File candidate = new File(dir, "tesseract");
                if (!dir.isEmpty() && candidate.isFile() && candidate.canExecute()) {
                    return candidate.getPath();
                }
            }
        }
        return null;
    }

    public void setDebug(boolean enabled) {
        debug = enabled;
    }

    /** Writes the bitmap to a temporary PNG file for the next getUTF8Text. */
    public void setImage(Bitmap bitmap) {
        deleteImage();
        if (bitmap == null) {
            return;
        }
        OutputStream out = null;
        try {
            File file = File.createTempFile("tess", ".png");
            out = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                imageFile = file;
            } else {
                file.delete();
                Log.e(TAG, "could not encode the image as PNG");
            }
        } catch (IOException e) {
            Log.e(TAG, "could not write the image", e);
        } finally {
            closeQuietly(out);
        }
    }

    /** Recognises the last image as a single line of text; "" when that is not possible. */
    public String getUTF8Text() {
        if (executable == null || imageFile == null) {
            return "";
        }
        try {
            String text = run(new File(dataPath, "tessdata").getPath());
            return text == null ? "" : text;
        } finally {
            // The image is deleted after one read, so calling again without a new setImage gives
            // "", whereas tess-two keeps the image set and recognises it again.
            deleteImage();
        }
    }

    /** Runs tesseract on the image; the trimmed output, or null when it failed. */
    private String run(String tessdataDir) {
        List<String> command = new ArrayList<String>();
        command.add(executable);
        command.add(imageFile.getPath());
        command.add("stdout");
        command.add("--tessdata-dir");
        command.add(tessdataDir);
        command.add("-l");
        command.add(language);
        command.add("--psm");
        // Single-line segmentation is fixed here; tess-two lets setPageSegMode choose the mode,
        // which this stub does not offer.
        command.add("7");
        if (debug) {
            Log.d(TAG, "running " + command);
        }
        File errors = null;
        Process process = null;
        try {
            errors = File.createTempFile("tess", ".err");
            process = new ProcessBuilder(command).redirectError(errors).start();
            process.getOutputStream().close();
            String output = new String(readAll(process.getInputStream()), "UTF-8");
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                Log.e(TAG, "tesseract timed out");
                return null;
            }
            if (process.exitValue() != 0) {
                Log.e(TAG, "tesseract failed (" + process.exitValue() + "): " + readText(errors));
                return null;
            }
            String messages = debug ? readText(errors).trim() : "";
            if (!messages.isEmpty()) {
                Log.d(TAG, "tesseract said: " + messages);
            }
            return output.trim();
        } catch (IOException e) {
            Log.e(TAG, "could not run tesseract", e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (errors != null) {
                errors.delete();
            }
        }
    }

    /** Frees the engine; it cannot be used afterwards. */
    public void end() {
        deleteImage();
        executable = null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String readText(File file) {
        try {
            return new String(readAll(new FileInputStream(file)), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private void deleteImage() {
        if (imageFile != null) {
            imageFile.delete();
            imageFile = null;
        }
    }

    private static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
