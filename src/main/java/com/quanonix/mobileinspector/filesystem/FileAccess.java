/*
 * Opens and writes named files in the app's internal storage. Output is opened without append, so
 * writeFile replaces the whole file. readFile creates an empty file when one is missing, so
 * callers get a stream rather than an error.
 */
package com.quanonix.mobileinspector.filesystem;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileAccess {

    /**
     * These are the four file names that FileReceiver clears together.
     */
    public static final String RESULT_FILE = "functiontest_result.txt";
    public static final String CONFIGURE_FILE = "functiontest_config.txt";
    public static final String TEMP_FILE = "functiontest_temp.txt";
    public static final String EXCEPTION_FILE = "functiontest_exception.txt";

    public static FileOutputStream getOutputStream(Context context, String fileName) throws FileNotFoundException {
        return context.openFileOutput(fileName, Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);
    }

    public static void writeFile(Context context, String fileName, String str) throws Exception {
        FileOutputStream outputStream;
        outputStream = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);
        // getBytes encodes with the platform default charset.
        outputStream.write(str.getBytes());
        outputStream.close();
    }

    public static FileInputStream readFile(Context context, String fileName){
        FileInputStream inputStream;
        try {
            inputStream = context.openFileInput(fileName);
        } catch (FileNotFoundException e) {
            try {
                // Returns null only if creating or reopening the empty file fails.
                writeFile(context, fileName, "");
                inputStream = context.openFileInput(fileName);
            }catch (Exception ne){
                ne.printStackTrace();
                return null;
            }
        }
        return inputStream;
    }
}
