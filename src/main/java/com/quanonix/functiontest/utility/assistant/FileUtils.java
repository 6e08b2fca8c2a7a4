/*
 * Deletes directory trees recursively, logs every file under the app cache directory at debug
 * level, and reads an input stream into one string. The delete and listing methods recurse into
 * each subdirectory they find.
 */
package com.quanonix.functiontest.utility.assistant;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**deleteFolders
     *
     * @param folders File folder name
     * @return boolean, if delete the folder successfully return true
     */
    public static boolean deleteFolders(String folders) {

        boolean result = true;
        File folder = new File(folders);

        if (folder.exists()) {
            File[] files = folder.listFiles();
            // listFiles gives null when the path is not a listable directory, so the empty array
            // lets a plain file fall through to folder.delete().
            for (File file : files != null ? files : new File[0]) {
                if (file.isDirectory()) {
                    // Child results are ignored; only the final folder.delete() sets the result,
                    // and it fails if anything remained inside.
                    FileUtils.deleteFolders(file.getPath());
                } else {
                    file.delete();
                }
            }
            result = folder.delete();
        }

        // A path that does not exist returns true.
        return result;
    }

    private static void listDir(File path) {
        for(File file: path.listFiles()) {
            if (file.isDirectory()) {
                listDir(file);
            }
            else {
                Logger.d(TAG, "Debugging cache: "+file.getAbsolutePath());
            }
        }
    }

    public static void debugCacheFolders(Context context){
        File cache = context.getCacheDir();
        listDir(cache);
    }

    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so "a\nb" comes back as "ab".
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing in finally closes the stream even after a read error.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
