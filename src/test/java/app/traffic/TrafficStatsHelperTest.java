/*
 * Tests two TrafficStatsHelper helpers. readAssetLines reads an asset line by line, drops lines
 * that start with "//" (indented ones too), cuts each line at '#', and joins what is left with no
 * separator. getMacAddress formats an interface's hardware address and returns null for an
 * interface that does not exist.
 */
package app.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrafficStatsHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    @SuppressWarnings("deprecation")
    public void joinsAssetLinesWithoutComments() throws Exception {
        File apk = folder.newFile("assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/lines.txt"));
            zip.write("// a comment line\n{\"a\": 1, # tail\n  // indented comment\n\"b\": \"x\"}\n"
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The suppressed deprecation covers this AssetManager constructor and addAssetPath.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // "{\"a\": 1, # tail" keeps "{\"a\": 1, " with its trailing space, both "//" lines are
        // dropped, and "\"b\": \"x\"}" is appended directly.
        assertEquals("{\"a\": 1, \"b\": \"x\"}", TrafficStatsHelper.readAssetLines(assets, "lines.txt"));
    }

    /** Runs inside stubs/wlan0.sh, whose wlan0 has this MAC. */
    @Test
    public void formatsTheWlan0Mac() {
        // The MAC is formatted as six lowercase hex pairs joined by colons.
        assertEquals("02:64:6f:72:73:61", TrafficStatsHelper.INSTANCE.getMacAddress("wlan0"));
        // An interface that does not exist gives null rather than an exception.
        assertNull(TrafficStatsHelper.INSTANCE.getMacAddress("nope0"));
    }
}
