/*
 * Checks Helper.DuplicateFile of both share plug-ins, which copies a file into a folder under its
 * own name and returns the copy's path. The first test runs the same checks through each plug-in
 * in turn. The second covers a missing source and a copy into the source's own folder, for the
 * draverex plug-in only.
 */
package com.draverex.iwyksigparty.socialshareplugin;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BiFunction;

@RunWith(RobolectricTestRunner.class)
public class DuplicateFileTest
{
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bothSharePluginsCopyTheFileIntoTheFolderUnderItsName() throws Exception
    {
        File source = folder.newFile("photo.jpg");
        Files.write(source.toPath(), new byte[] {1, 2, 3, 4});
        // Not created beforehand, so DuplicateFile has to create it.
        File destination = new File(folder.getRoot(), "copies");

        BiFunction<String, File, String> draverex = Helper::DuplicateFile;
        BiFunction<String, File, String> kip = com.ralverio.kip.socialshareplugin.Helper::DuplicateFile;
        for (BiFunction<String, File, String> duplicate : java.util.Arrays.asList(draverex, kip))
        {
            String copy = duplicate.apply(source.getPath(), destination);
            assertEquals(new File(destination, "photo.jpg").getPath(), copy);
            assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(new File(copy).toPath()));
            // Deleting the copy means the next plug-in copies into a folder that has no photo.jpg.
            assertTrue(new File(copy).delete());
        }
    }

    @Test
    public void missingSourceGivesNullAndCopyingOntoItselfKeepsTheFile() throws Exception
    {
        assertNull(Helper.DuplicateFile(new File(folder.getRoot(), "missing.jpg").getPath(), folder.getRoot()));

        File source = folder.newFile("photo.jpg");
        Files.write(source.toPath(), new byte[] {1, 2, 3, 4});
        // Copying into its own folder gives back the source's own path and leaves its bytes as
        // they were.
        assertEquals(source.getPath(), Helper.DuplicateFile(source.getPath(), folder.getRoot()));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(source.toPath()));
    }
}
