package com.selrinix.mapcorefilemanager;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * MapCore FileManager interface.
 * <p>
 * This component implements a fileManager for working with file system.
 */

public class MapCoreFileManager {

  private static final String LOG_TAG = MapCoreFileManager.class.getSimpleName();

  private Context context;
  private String directory;

  @SuppressWarnings("unused")
  private MapCoreFileManager() {
  }

  private MapCoreFileManager(Context context) {
    this.context = context;
  }

  private MapCoreFileManager(Context context, String directory) {
    this.context = context;
    this.directory = directory;
  }

  /**
   * Creates an instance of MapCoreFileManager for Internal Storage
   */
  public static MapCoreFileManager instance(Context context) {
    return new MapCoreFileManager(context);
  }

  /**
   * Creates an instance of MapCoreFileManager for External Storage
   */
  public static MapCoreFileManager instance(Context context, String directory) {
    return new MapCoreFileManager(context, directory);
  }

  /**
   * Saves a string to a file in the application's context storage location using MODE_PRIVATE.
   *
   * @return returns true when the file was saved successfully.
   */
  public boolean saveFile(String name, String content) {
    return saveFile(name, content, Context.MODE_PRIVATE);
  }

  /**
   * Saves a byte[] to a file in the application's context storage location using MODE_PRIVATE.
   *
   * @return returns true when the file was saved successfully.
   */

  public boolean saveFile(String name, byte[] content) {
    return saveFile(name, content, Context.MODE_PRIVATE);
  }

  /**
   * Saves a string to a file in the application's context storage location.
   *
   * @param mode    One of MODE_PRIVATE, MODE_APPEND, MODE_PRIVATE, or MODE_APPEND.
   * @return returns true when the file was saved successfully.
   */
  public boolean saveFile(String name, String content, int mode) {
    // getBytes() uses the platform default charset (UTF-8 on Android). readFileAsString decodes
    // with the same default, so text round-trips.
    return saveFile(name, content.getBytes(), mode);
  }

  /**
   * Saves a byte[] to a file in the application's context storage location.
   *
   * @param mode    One of MODE_PRIVATE, MODE_APPEND, MODE_PRIVATE, or MODE_APPEND.
   * @return returns true when the file was saved successfully.
   */
  public boolean saveFile(String name, byte[] content, int mode) {
    return saveFilesHandler(name, content, mode);
  }

  /**
   * Saves the file based on if it is external or internal storage
   *
   * @param name    Name of the file to save the data to
   * @param content File content to save
   * @param mode    One of MODE_PRIVATE, MODE_APPEND, MODE_PRIVATE, or MODE_APPEND.
   * @return returns true when the file was saved successfully.
   */
  private boolean saveFilesHandler(final String name, byte[] content, int mode) {
    // A null or empty directory selects the app's internal files; any other value writes to public
    // external storage.
    if (directory == null || directory.length() == 0) {
      return saveFileToInternalStorage(name, content, mode);
    } else {
      return saveFileToPublicStorage(name, content, mode);
    }
  }

  /**
   * Method for saving file to phone's internal context
   *
   * @param name    Name of the file to save the data to
   * @param content File content to save
   * @param mode    One of MODE_PRIVATE, MODE_APPEND, MODE_PRIVATE, or MODE_APPEND.
   * @return returns true when the file was saved successfully.
   */
  private boolean saveFileToInternalStorage(String name, byte[] content, int mode) {
    // MODE_APPEND appends to an existing file, while MODE_PRIVATE replaces its content. Any
    // exception, including a bad name, yields false.
    try (FileOutputStream fileOutputStream = context.openFileOutput(name, mode)) {
      fileOutputStream.write(content);
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Method for saving file to phone's external storage.
   * Fails when the file already exists.
   *
   * @param name    Name of the file to save the data to
   * @param content File content to save
   * @param mode    Not used for external storage.
   * @return returns true when the file was saved successfully.
   */
  private boolean saveFileToPublicStorage(final String name, byte[] content, int mode) {
    // directory is passed to getExternalStoragePublicDirectory as the public directory type. The
    // mode argument plays no part here.
    File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);

    try {
      // createNewFile returns false when the file already exists, so existing files are never
      // overwritten. A file created here but not written stays on disk.
      if (!file.createNewFile() || !file.canWrite()) {
        return false;
      }

      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(content);
      } catch (Exception e) {
        return false;
      }
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  /**
   * Loads a file saved with the given name with the internal context retrieved through an openFileInput call.
   *
   * @return the loaded string from file or null if it is not found
   */
  public String readFileAsString(String name) {
    // Read methods always use internal storage, even on an instance built with a directory, so
    // files saved to public storage are not found here and null is returned.
    try {
      FileInputStream in = context.openFileInput(name);
      return readFileAsString(in);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Loads a file saved with the given name with the internal context retrieved through an openFileInput call.
   *
   * @return the loaded byte[] from file or null if it is not found
   */
  public byte[] readFile(String name) {
    try {
      FileInputStream in = context.openFileInput(name);
      return readFileAsByteArray(in);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Loads an asset file saved with the given name.
   *
   * @return the loaded string from file or null if it is not found
   */
  public String readAssetFileAsString(String name) {
    try {
      InputStream in = context.getAssets().open(name, AssetManager.ACCESS_BUFFER);
      return readFileAsString(in);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Loads an asset file saved with the given name.
   *
   * @return the loaded byte[] from file or null if it is not found
   */
  public byte[] readAssetFile(String name) {
    try {
      InputStream in = context.getAssets().open(name);
      return readFileAsByteArray(in);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Deletes a file found with the given name
   *
   * @return true when the file was deleted successfully, false when not
   */
  public boolean deleteFile(String name) {
    try {
      // Only files in internal app storage can be deleted this way. A missing file gives false.
      return context.deleteFile(name);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the amount of free space in the partition of the application's files directory, in bytes
   *
   * @return free space in bytes, or -1 if access is denied
   */
  public long freeSpace() {
    try {
      // File.getFreeSpace returns 0 rather than throwing when the path names no partition.
      return context.getFilesDir().getFreeSpace();
    } catch (SecurityException e) {
      return -1;
    }
  }

  /**
   * Returns the total size of the partition of the application's files directory.
   *
   * @return total size in bytes, or -1 if access is denied
   */
  public long totalSpace() {
    try {
      return context.getFilesDir().getTotalSpace();
    } catch (SecurityException e) {
      return -1;
    }
  }

  /**
   * @param iStream InputStream which should be transformed into a String
   * @return String reprentation of the InputStream
   */
  private String readFileAsString(InputStream iStream) throws Exception {
    // The stream is closed here, so callers must not use it afterwards.
    byte[] buffer = new byte[iStream.available()];
    iStream.read(buffer);
    iStream.close();
    return new String(buffer);
  }

  /**
   * @param iStream InputStream which should be read into a byte[]
   * @return content of the InputStream as byte[]
   */
  private byte[] readFileAsByteArray(InputStream iStream) throws Exception {
    byte[] buffer = new byte[iStream.available()];
    iStream.read(buffer);
    iStream.close();
    return buffer;
  }

}
