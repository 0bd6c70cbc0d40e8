/*
 * Reads the R.txt that aapt wrote and checks every plain int resource id in it against the field
 * of the same name in the compiled R classes, then resolves one string through Robolectric. A
 * missing target/aapt/R.txt fails with NoSuchFileException.
 */
package com.galdevo.dvrviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The given R was compiled into the code: aapt must give every resource that res/ defines the same id. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void aaptIdsEqualTheGivenR() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("target/aapt/R.txt"));
        int checked = 0;
        for (String line : lines) {
            String[] f = line.split(" ");       // int <type> <name> <id>
            // "int[]" lines fail the first check, and "int styleable" entries are attribute
            // indexes, not ids, so both are skipped.
            if (!f[0].equals("int") || f[1].equals("styleable")) continue;
            // A type missing from R, or a name missing from its class, throws
            // ClassNotFoundException or NoSuchFieldException and fails the test.
            Class<?> type = Class.forName("com.galdevo.dvrviewer.R$" + f[1]);
            // Long.decode reads the "0x" form and also values above Integer.MAX_VALUE, which the
            // cast wraps to the same 32 bits the int field holds.
            assertEquals(f[1] + "/" + f[2], (int) Long.decode(f[3]).longValue(), type.getField(f[2]).getInt(null));
            checked++;
        }
        // Keeps an empty or non-matching file from passing without checking anything.
        assertTrue(checked > 0);
        assertEquals("DVR Viewer", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
