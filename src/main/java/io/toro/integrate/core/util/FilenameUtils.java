package io.toro.integrate.core.util;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.IOCase;

public class FilenameUtils extends org.apache.commons.io.FilenameUtils{

    public static final String[] OS_SPECIFIC_FILES = { ".DS_Store", "._*", ".Spotlight-V100", ".Trashes", "ehthumbs.db", "Thumbs.db", "desktop.ini" };
    public static final String[] OS_SPECIFIC_FOLDERS = { "__MACOSX" };

    private FilenameUtils() {
        throw new AssertionError("Class is intentionally non-instantiable");
    }

    /**
     * File patterns are wildcards matched case-insensitively against the base name only. "._*"
     * catches names like "._photo.jpg". Folder names are matched against every path element, so
     * anything under __MACOSX counts.
     */
    public static boolean isOSSpecificFile(String filename){
        // Dropping the trailing separator makes "x/__MACOSX/" end in the element __MACOSX.
        filename = normalizeNoEndSeparator(filename);
        // A path that climbs above its root normalizes to null.
        if (filename == null) {
            return false;
        }

        final String baseFilename = getName(filename);
        // normalize converts separators to the system one, so splitting on File.separator works
        // for paths written with either slash.
        final String[] filenameChops = filename.split(Pattern.quote(File.separator));

        return Arrays.stream(OS_SPECIFIC_FILES).anyMatch(osFile -> wildcardMatch(baseFilename, osFile, IOCase.INSENSITIVE))
                || Arrays.stream(OS_SPECIFIC_FOLDERS).anyMatch(osFolder -> anyWildcardMatch(filenameChops, osFolder, IOCase.INSENSITIVE));
    }

    public static boolean anyWildcardMatch(String[] filenames, final String wildcardMatcher, final IOCase caseSensitivity) {
        return Arrays.stream(filenames).anyMatch(filename -> wildcardMatch(FilenameUtils.getName(filename), wildcardMatcher, caseSensitivity));
    }

    /**
     * Replace extension with .ext
     *
     * @param fileName
     * @param ext new extension name without .
     * @return
     */
    public static String replaceExtension(String fileName, String ext) {
        return removeExtension(fileName) + "."+ext;
    }

    /**
     * Normalize a list of pathnames
     *
     * @param filenames to be normalized
     * @return
     */
    public static Collection<String> normalize(Collection<String> filenames) {
        return filenames.stream().map(filename -> normalize(filename)).collect(Collectors.toList());
    }
}
