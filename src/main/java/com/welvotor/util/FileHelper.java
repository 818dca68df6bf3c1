package com.welvotor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple collection of static file helper functions
 *
 */
public class FileHelper {
    
    /**
     * Function to recursively delete all files contained in file
     * @param file
     */
    public static void recursiveDeleteFile(File file) {
        // Children are deleted first because File.delete removes only an empty directory.
        if (file.isDirectory()) {
            String array[] = file.list();
            for (int i = 0; i < array.length; i++) {
                File curFile = new File(file, array[i]);
                recursiveDeleteFile(curFile);
            }
            file.delete();
        } else {
            file.delete();
        }
    }

    /**
     * Returns a List of all files in workDir and sub directories
     * 
     * @param workDir
     * @return
     */
    public static List<File> listFilesRecursive(File workDir) {
        List<File> myFiles = new ArrayList<File>();
        // A null or missing directory, a plain file or an unreadable directory gives an empty list.
        // Only non-directory entries are added, never the directories themselves.
        if (workDir != null && workDir.exists()) {
            File[] files = workDir.listFiles();
            for (File file : files != null ? files : new File[0]) {
                if (file.isDirectory()) {
                    myFiles.addAll(listFilesRecursive(file));
                } else {
                    myFiles.add(file);
                }
            }
        }
        return myFiles;
    }
    
    /**
     * Copy file to a new location.  By copying a file, the source
     * file is left in tact.
     * 
     * @param src
     * @param dest
     * @throws IOException
     */
    public static void copyFile(File src, File dest) throws IOException{
        try (FileChannel srcChannel = new FileInputStream(src).getChannel();
                FileChannel dstChannel = new FileOutputStream(dest).getChannel()) {
            // Copies the whole source from position 0 in one transfer. FileOutputStream truncates
            // an existing dest before the copy.
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
        }
    }
    
    /**
     * Move src file to the dest location by deleting any existing
     * dest file and renaming src to dest.
     *  
     * @param src
     * @param dest
     * @return false if the rename failed, for example across file systems
     */
    public static boolean moveFile(File src, File dest){
         // Delete dest, if it already exists
         dest.delete();

         // Move file to new directory
         return src.renameTo(dest);
    }
}
