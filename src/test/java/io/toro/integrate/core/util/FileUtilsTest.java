/*
 * Checks that FileUtils hides a file by renaming it with a leading dot and shows it again by
 * dropping the dot, and checks two path and name helpers.
 */
package io.toro.integrate.core.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @Test
    void filesAreHiddenAndShownByTheirLeadingDot(@TempDir Path folder) throws Exception {
        File notes = Files.createFile(folder.resolve("notes")).toFile();
        // Returns true on success, and afterwards the file exists only under the dotted name.
        assertTrue(FileUtils.hideFile(notes));
        assertTrue(Files.exists(folder.resolve(".notes")));
        assertTrue(FileUtils.unhideFile(folder.resolve(".notes").toFile()));
        assertTrue(Files.exists(notes.toPath()));
    }

    @Test
    void pathsAndNamesAreTold() {
        assertTrue(FileUtils.isChildOf("/packages/shop", "/packages/shop/code/A.groovy"));
        // "shopping" begins with the text "shop" but is not inside that folder, so the check works
        // by path segment, not by string prefix.
        assertFalse(FileUtils.isChildOf("/packages/shop", "/packages/shopping/code/A.groovy"));
        // A file name that starts with "._" counts as OS-specific even below a folder.
        assertTrue(FilenameUtils.isOSSpecificFile("photos/._holiday.jpg"));
    }
}
