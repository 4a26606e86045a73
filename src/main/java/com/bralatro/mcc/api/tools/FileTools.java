package com.bralatro.mcc.api.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;

/**
 * Helpers for the app's private files (Context.openFileInput/openFileOutput), its assets, and
 * files under the logger's external files directory.
 */
public class FileTools {

    public static boolean privateFileExists(Context context, String filename) {
        return context.getFileStreamPath(filename).exists();
    }

    public static boolean deletePrivateFile(Context context, String filename) {
        return context.deleteFile(filename);
    }

    /**
     * Reads an object written by saveObjectToPrivateFile. Objects stored under the old class names
     * are read through LegacyObjectInputStream.
     */
    public static Object loadObjectFromPrivateFile(Context context, String filename) throws IOException, ClassNotFoundException {
        FileInputStream fis = context.openFileInput(filename);
        LegacyObjectInputStream ois;
        try {
            ois = new LegacyObjectInputStream(fis);
        } catch (IOException e) {
            fis.close();
            throw e;
        }
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }

    /**
     * Serialises the object into a private file. With safeWrite the data goes to a temporary file
     * that then replaces the old one, so a failed write leaves the previous file intact.
     */
    public static void saveObjectToPrivateFile(Context context, String filename, Object object, boolean safeWrite) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        oos.close();
        saveBytesToPrivateFile(context, filename, baos.toByteArray(), safeWrite);
    }

    public static void saveStorableToPrivateFile(Context context, String filename, BralatroStorable storable, boolean safeWrite) throws IOException {
        saveBytesToPrivateFile(context, filename, storable.toByteArray(), safeWrite);
    }

    public static byte[] loadBytesFromPrivateFile(Context context, String filename) throws IOException {
        InputStream is = context.openFileInput(filename);
        try {
            return readAll(is);
        } finally {
            is.close();
        }
    }

    /**
     * @return the asset's text (UTF-8), or null if it cannot be read
     */
    public static String loadAsset(Context context, String filename) {
        try {
            InputStream is = context.getAssets().open(filename);
            try {
                return new String(readAll(is), "UTF-8");
            } finally {
                is.close();
            }
        } catch (IOException e) {
            BralatroTools.logException("FileTools.loadAsset", e);
            return null;
        }
    }

    /**
     * Writes bytes to subdir/filename under the external files directory (see SdCardTools),
     * appending or overwriting.
     *
     * @return absolute path of the file, or null if it could not be resolved
     */
    public static String savesBytesToFile(Context context, String subdir, String filename, byte[] bytes, boolean append) throws IOException {
        String absolutePath = SdCardTools.getAbsolutePath(subdir, filename, true);
        if (absolutePath == null) return null;

        FileOutputStream fos = new FileOutputStream(absolutePath, append);
        try {
            fos.write(bytes);
            fos.flush();
        } finally {
            fos.close();
        }
        return absolutePath;
    }

    /**
     * Asks the media scanner to index subdir/filename under the external files directory.
     */
    public static void registerFile(Context context, String subdir, String filename) {
        SdCardTools.registerFile(context, subdir, filename);
    }

    private static void saveBytesToPrivateFile(Context context, String filename, byte[] bytes, boolean safeWrite) throws IOException {
        String target = safeWrite ? filename + ".tmp" : filename;
        FileOutputStream fos = context.openFileOutput(target, Context.MODE_PRIVATE);
        try {
            fos.write(bytes);
            fos.flush();
        } finally {
            fos.close();
        }
        if (safeWrite) {
            File tmp = context.getFileStreamPath(target);
            if (!tmp.renameTo(context.getFileStreamPath(filename))) {
                tmp.delete();
                throw new IOException("Unable to replace private file " + filename);
            }
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8096];
        int read;
        while ((read = is.read(buffer)) != -1) {
            baos.write(buffer, 0, read);
        }
        return baos.toByteArray();
    }
}
