package io.toro.integrate.core.util;

import com.google.common.base.Predicate;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.util.Assert;

/**
 * File-related helper methods
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

    /**
     * Cached after the first call to getRootDirectory and never reset.
     */
    private static File rootDirectory;

    //display units, starting from megabyte
    static String[] fileSizeUnits = {"MB", "GB", "TB", "PB", "EB", "ZB", "YB"};

    /**
     * Machine's root drive
     */
    private static File getRootDirectory() {
        // Walks up from the home file to its topmost ancestor, e.g. /opt/app/home gives "/" and
        // C:\app\home gives C:\. getParentFile only reads the path string, so the result is the
        // first element of the home path as written.
        if (rootDirectory == null) {
            File file = ESBUtils.getHomeFile();
            File parent = file.getParentFile();
            while ((file = file.getParentFile()) != null) {
                parent = file;
            }
            rootDirectory = parent;
        }
        return rootDirectory;
    }

    /**
     * Integer division truncates: 1,572,864 usable bytes in MEGABYTE gives 1, not 1.5.
     */
    public static long getCurrentDriveUsableSpace(UNITS unit){
        return unit.calculate(getRootDirectory().getUsableSpace());
    }

    public static long getCurrentDriveUsableSpace(){
        return getCurrentDriveUsableSpace(UNITS.MEGABYTE);
    }

    public static long getCurrentDriveFreeSpace(UNITS unit){
        return unit.calculate(getRootDirectory().getFreeSpace());
    }

    public static long getCurrentDriveFreeSpace(){
        return getCurrentDriveFreeSpace(UNITS.MEGABYTE);
    }

    public static long getCurrentDriveTotalSpace(UNITS unit){
        return unit.calculate(getRootDirectory().getTotalSpace());
    }

    public static long getCurrentDriveTotalSpace(){
        return getCurrentDriveTotalSpace(UNITS.MEGABYTE);
    }

    public static long getCurrentDriveUsedSpace(UNITS unit){
        // Used space is total minus usable, so space the file system withholds from this process
        // also counts as used.
        return unit.calculate(getRootDirectory().getTotalSpace() - getRootDirectory().getUsableSpace());
    }

    public static long getCurrentDriveUsedSpace(){
        return getCurrentDriveUsedSpace(UNITS.MEGABYTE);
    }

    /**
     * Each constant holds its size in bytes; calculate divides a byte count by it.
     */
    public enum UNITS{
        MEGABYTE(1024 * 1024),
        KILOBYTE(1024),
        GIGABYTE(1024 * 1024 * 1024);

        private long equivalent;
        UNITS(long equivalent){
            this.equivalent = equivalent;
        }

        public long calculate(long value){
            return (value / equivalent);
        }
    }

    /**
     * Change the extension of the file but keeps the parent directory
     *
     * @param file original file
     * @param extension new extension
     * @return new file
     */
    public static File changeExtension(File file, String extension) {
        // Only the last extension is replaced: "a/b.tar.gz" with "zip" gives "a/b.tar.zip". A name
        // without an extension just gets ".zip" added.
        return new File(FilenameUtils.removeExtension(file.getPath()) + "." + extension);
    }

    public static Predicate<File> isSystemGeneratedFile() {
        return new Predicate<File>() {
            @Override
            public boolean apply(File file) {
                return FilenameUtils.isOSSpecificFile(file.getPath());
            }
        };
    }

    /**
     * Check whether the given directory is empty or not
     * The given directory is considered empty when it lists no files or directories,
     * excluding system generated files (e.g. .DS_Store)
     *
     * @param directory
     * @return boolean
     */
    public static boolean isEmptyDirectory(File directory) {
        // Only entries that are not OS-specific pass the filter, so a folder holding just
        // .DS_Store or Thumbs.db counts as empty.
        return isEmptyDirectory(directory, (file) -> !isSystemGeneratedFile().apply(file));
    }

    /**
     * Check whether the given directory is empty or not
     * The given directory is considered empty when it lists no files or directories accepted by the filter
     *
     * @param directory
     * @param filter
     * @return boolean
     */
    public static boolean isEmptyDirectory(File directory, FileFilter filter) {
        Assert.notNull(directory, "Directory file is null. Must not be null");

        // A missing path or a regular file is never reported as empty.
        if (!directory.isDirectory()) {
            return false;
        }
        final File[] files = directory.listFiles(filter);
        // listFiles returns null on an I/O error, which is treated as empty.
        return files == null || files.length == 0;
    }

    /**
     * On Windows this clears the dos:hidden attribute. Elsewhere a file is hidden by its leading
     * dot, so it is renamed without it. I/O errors are swallowed and the result is a fresh
     * isHidden check on the renamed file, or on the same File when it was not renamed.
     */
    public static boolean unhideFile(File file) {
        if (!file.exists()) {
            return false;
        }
        if (!file.isHidden()) {
            return true;
        }
        Path path = file.toPath();
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                if (file.isHidden()) {
                    Files.setAttribute(path, "dos:hidden", Boolean.FALSE, LinkOption.NOFOLLOW_LINKS);
                }
            } else {
                final Path source = file.toPath();
                String fileName = file.getName();
                if (fileName.startsWith(".")) {
                    // Only one dot is stripped: "..x" becomes ".x".
                    fileName = fileName.substring(1);
                }
                // The moved file is checked, as the old path is gone.
                return !Files.move(source, source.resolveSibling(fileName)).toFile().isHidden();
            }
        } catch (IOException e) {
        }
        return !file.isHidden();
    }

    public static boolean hideFile(File file) {
        if (!file.exists()) {
            return false;
        }
        if (file.isHidden()) {
            return true;
        }
        Path path = file.toPath();
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                if (!file.isHidden()) {
                    Files.setAttribute(path, "dos:hidden", Boolean.TRUE, LinkOption.NOFOLLOW_LINKS);
                }
            } else {
                final Path source = file.toPath();
                // "notes" becomes ".notes". Files.move without REPLACE_EXISTING fails if the
                // target exists; that error is ignored.
                return Files.move(source, source.resolveSibling("." + file.getName())).toFile().isHidden();
            }
        } catch (IOException e) {
        }
        return file.isHidden();
    }

    /**
     * Delete an empty folder up to given path
     *
     * @param directory
     * @param stopAtDirectory
     */
    public static void deleteEmptyFolder(final File directory, final File stopAtDirectory) {
        // Deletes directory and then each empty parent in turn. The stop directory is never
        // deleted.
        Assert.notNull(stopAtDirectory, "Halt file is null. Must not be null");
        Assert.notNull(directory, "Directory file is null. Must not be null");

        //Prevent infinite traverse
        File tempCopy = directory;
        boolean isStopped = false;
        while (true) {
            // Path.equals compares path forms, so stopAtDirectory must be written in the same form
            // (absolute or relative) as an ancestor of directory, or this throws.
            isStopped = tempCopy.toPath().equals(stopAtDirectory.toPath());
            if (isStopped) {
                break;
            }
            tempCopy = tempCopy.getParentFile();
            if (tempCopy == null) {
                break;
            }
        }
        if (!isStopped) {
            throw new IllegalArgumentException("Infinite traverse.");
        }

        File current = directory;
        // Emptiness ignores system-generated files, and deleteQuietly removes a directory
        // recursively, so such files are deleted with their folder.
        while (isEmptyDirectory(current) && !current.toPath().equals(stopAtDirectory.toPath())) {
            deleteQuietly(current);
            current = current.getParentFile();
        }
    }

    /**
     * Convert number into simple file size string.
     *
     * @param megabyte Size in megabyte.
     * @return File size in simple string format
     */
    public static String megabyteCountToDisplaySize(double megabyte) {
        // Input is in megabytes: 500 gives "500.00MB" and 1536 gives "1.50GB".
        int unitIndex=0;
        //divide until reach <1024 or unavailable units
        while (!(megabyte < 1024)) {
            megabyte /= 1024;
            unitIndex++;
            if (unitIndex >= fileSizeUnits.length)
                break;
        }

        if(megabyte > 1024)
            throw new RuntimeException("No available unit left to convert");

        return String.format("%.2f%s", megabyte, fileSizeUnits[unitIndex]);
    }

    /**
     * Check if the given path string can be normalize as a sub path of another string
     *
     * @return true if this is true
     */
    public static boolean isChildOf(final String parent, String child) {
        // "file:/a/b" becomes "/a/b". A plain path has no scheme, so Paths.get(URI) throws
        // IllegalArgumentException and the string is read as a file path. Unparsable URI strings
        // fall back the same way.
        try {
            //convert first
            child = Paths.get(URI.create(child)).toString();
        }
        //When failed, try to convert as a normal filepath
        catch (IllegalArgumentException iae) {
            child = Paths.get(child).toString();
        }

        // Whole path elements are compared, so "/a/bc" is no child of "/a/b". parent is not
        // normalized.
        return Paths.get(child).startsWith(Paths.get(parent));
    }

    /**
     * Gets name without extension from a File
     *
     * @param file
     * @return
     */
    public static String getNameWithoutExtension(File file) {
        return getNameWithoutExtension(file.getName());
    }

    /**
     * Gets name without extension from a filename
     *
     * @param fileName
     * @return
     */
    public static String getNameWithoutExtension(String fileName) {
        //cuts at the first dot
        int index = fileName.indexOf('.');
        // Cuts at the first dot: "a.tar.gz" gives "a" and ".bashrc" gives "".
        if (index != -1) {
            return fileName.substring(0, index);
        } else {
            return fileName;
        }
    }
}
