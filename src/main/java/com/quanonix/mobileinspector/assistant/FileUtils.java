/*
 * File helpers that delete a directory tree depth-first, log every file under the app cache
 * directory, and read a stream into one string. They share no state, and each call works only on
 * the path, context or stream passed in.
 */
package com.quanonix.mobileinspector.assistant;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Deletes the children depth-first and then the folder itself. A missing path returns true.
     * Otherwise only the final delete decides the result, so a child that cannot be deleted shows
     * up as that folder delete failing.
     */
    public static boolean deleteFolders(String filePath) {
        boolean flag = true;
        File file = new File(filePath);
        if (file.exists()) {

            File[] files = file.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteFolders(files[i].getPath());

                } else {
                    files[i].delete();
                }
            } flag = file.delete();
        }

        return flag;
    }

    /**
     * Walks the tree depth-first and logs only regular files, not directories.
     */
    private static void listDir(File f) {
        File[] files = f.listFiles();

        for (File file : files) {
            if (file.isDirectory()) {
                listDir(file);
            } else {
                Logger.d(TAG,"Debugging cache: " + file.getAbsolutePath());
            }

        }
    }

    public static void debugCacheFolders(Context context){
        listDir(context.getCacheDir());
    }

    /**
     * Joins lines without line breaks, so "a\nb" becomes "ab". The stream is closed even after a
     * read error, and the text read so far is returned.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
