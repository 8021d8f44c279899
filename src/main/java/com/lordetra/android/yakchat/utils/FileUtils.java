package com.lordetra.android.yakchat.utils;

import android.content.Context;
import android.util.Log;

import com.lordetra.android.yakchat.cache.file.FileCacheManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The set of file helpers that ignore exceptions 
 */
public class FileUtils {
  
  /**
   * Runs cleaning of FileCache
   *  
   * @param context context for getting paths
   * @param appStart the start of applications flag. otherwise nonstart cleaning
   */
  public static void runFileCacheCleaningThread(Context context, boolean appStart){
      // Runs on its own thread so cache clearing does not block the caller.
      new FileCacheCleaningThread(context, appStart).start();
  }
 
  
  /**
   * Deletes all files. Ignores non-exist file
   * 
   * @param files list of files
   */
  public static void deleteFiles(List<File> files){
    // Throws NullPointerException if the list or an element is null. Failed deletes are ignored.
    for (File file : files) {
      file.delete();
    }
  }

  /**
   * Deletes file quietly. 
   * Method deletes file. If file doesn't exist - return false. In case of any failure -
   *  log exception and returns false
   * @param file file to delete
   * @return true if file was deleted. otherwise - false
   */
  public static boolean deleteFileQuietly(File file){
    boolean result = false;
    try {
      if (file != null){
        result = file.delete();
      }
    } catch (Exception e) {   
      Log.e(Constants.LOG_TAG, "Failed to delete file", e);
    } 
    
    return result;
  }
  
  /**
   * Deletes files quietly and clears the list
   * @param files list of files
   */  
  public static void deleteFilesQuietly(ArrayList<File> files){
    // A null list is a no-op. The list is emptied even when some deletes fail.
    if (files != null){
      for (File file : files) {
        deleteFileQuietly(file);
      }
      files.clear();
    }
  }
  
  /**
   * Removes whole tree of files including directories
   * 
   * @param directory root directory
   * @return how many files were deleted
   */
  public static int deleteTreeQuietly(File directory){
    return deleteTreeQuietly(directory, null);
  }
  
  /**
   * Removes whole tree of files including directories
   * 
   * @param directory root directory
   * @param deleteCondition condition upon which file should be deleted
   * @return how many files were deleted
   */
  public static int deleteTreeQuietly(File directory, DeleteFileCondition deleteCondition){
    
    int deletedFilesCount = 0;    
    if (directory != null && directory.isDirectory()){
      // listFiles() can return null on an I/O error, and that would throw here.
      for (File f : directory.listFiles()) {
        if (f.isDirectory()){
          // The condition applies at every level; a subdirectory that keeps files stays.
          deletedFilesCount += deleteTreeQuietly(f, deleteCondition);
        } else {
          if (deleteCondition == null || deleteCondition.isToDelete(f)){
            deletedFilesCount += deleteFileQuietly(f)?1:0;
          }
        }
      }
      
      // This only succeeds if the directory is now empty, which may not be true when the condition
      // kept some files.
      if (deleteFileQuietly(directory)){
        deletedFilesCount++;
      }
    }
    return deletedFilesCount;
  }
  
  /**
   * Clears the file cache in the background. It drops its context reference after the run so the
   * context is not held longer than needed.
   */
  private static class FileCacheCleaningThread extends Thread {

    private final boolean appStart;
    private Context applicationContext;

    public FileCacheCleaningThread(Context applicationContext, boolean appStart) {
      this.applicationContext = applicationContext;
      this.appStart = appStart;
    }
    
    public void run() {       
      FileCacheManager.clearCache(applicationContext, appStart);
      // Released after use so this thread no longer holds the context.
      applicationContext = null;
    }
    
  }
  
  /**
   * This interface determines by implementation of {@link #isToDelete(File)} when a file should be deleted
   */
  public interface DeleteFileCondition{
    /**
     * @param file
     * @return true - if the file should be deleted, otherwise - false
     */
    boolean isToDelete(File file);
  }
}
