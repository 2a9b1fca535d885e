/*
 * Robolectric tests that launch GamePlayerActivity and check what its startup does: crash-reporter
 * settings, foreground tracking, the app channel, and the Unity arguments it rewrites in the
 * "unity" intent extra. Most tests write files into the app's external "config" folder and then
 * launch through launchedCommandLine. What those files contain decides which flags the activity
 * appends to "-base". Within one test, later writes add to earlier ones, so several files can be
 * present together.
 */
package com.zenlelix.t3game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.uqm.crashsight.crashreport.CrashReport;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GamePlayerActivityTest {
    /**
     * Files.writeString creates the file or overwrites an existing one. getExternalFilesDir gives
     * the folder where the activity is expected to look for commandLine.txt, deviceList.json and
     * the vulkan and gles marker files.
     */
    private static void writeConfig(String name, String text) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("config");
        Files.writeString(new File(dir, name).toPath(), text);
    }

    /** Launches the game with "-base" as Unity's arguments and returns what onCreate made of them. */
    private static String launchedCommandLine() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamePlayerActivity.class).putExtra("unity", "-base");
        // setup() runs create, start and resume, so the returned activity's intent holds whatever
        // onCreate put back into the "unity" extra.
        return Robolectric.buildActivity(GamePlayerActivity.class, intent).setup().get().getIntent().getStringExtra("unity");
    }

    @Test
    public void launchSetsUpCrashReporterAndCountsForeground() {
        ActivityController<GamePlayerActivity> controller = Robolectric.buildActivity(GamePlayerActivity.class).setup();
        // The crash reporter's static fields record what startup configured; the channel is the
        // same one the next test reads from the channel JSON.
        assertEquals("https://android.crashsight.wetest.net/rqd/pb/async", CrashReport.serverUrl);
        assertEquals("YOUR_CRASHSIGHT_APP_ID", CrashReport.appId);
        assertEquals("GoogleChannel", CrashReport.appChannel);
        assertTrue(controller.get().isForeground());
        // setup() leaves the activity resumed. After pause and stop, it is expected to report that
        // it is no longer in the foreground.
        controller.pause().stop();
        assertFalse(controller.get().isForeground());
    }

    @Test
    public void appChannelComesFromChannelJson() {
        GamePlayerActivity game = Robolectric.buildActivity(GamePlayerActivity.class).setup().get();
        assertEquals("GoogleChannel", game.getChannelFromJson());
        // GetAppChannel is expected to give the same value that getChannelFromJson reads.
        assertEquals("GoogleChannel", game.GetAppChannel());
    }

    @Test
    public void bundledDeviceListAndNoCommandFileLeaveArgumentsAlone() {
        // With no commandLine.txt or deviceList.json in config, the bundled device list must match
        // nothing on the Robolectric device, so "-base" comes back unchanged.
        assertEquals("-base", launchedCommandLine());
    }

    @Test
    public void commandFileLinesAreJoinedAndAppended() throws Exception {
        writeConfig("commandLine.txt", "-a\n-b\n");
        // The lines are joined with no separator ("-a" and "-b" give "-a-b") and added after one
        // space; the trailing newline adds nothing.
        assertEquals("-base -a-b", launchedCommandLine());
    }

    @Test
    public void deviceListMatchesPlainNamesIgnoringSpacesAndCase() throws Exception {
        ShadowBuild.setBrand("Big Brand");
        ShadowBuild.setModel("Phone X");
        // "Big Brand" and "Phone X" match "bigbrand" and "PHONEX" only once spaces are dropped and
        // case is ignored. The first entry's brand "other" never matches, so its "*" model is not
        // considered. The matched "VK" entry appends the Vulkan flag after two spaces.
        writeConfig("deviceList.json", "[{\"brand\":\"other\",\"isRegexModel\":false,\"model\":[\"*\"],\"api\":\"ES\"},"
                + "{\"brand\":\"bigbrand\",\"isRegexModel\":false,\"model\":[\"a\",\"PHONEX\"],\"api\":\"VK\"}]");
        assertEquals("-base  -force-vulkan", launchedCommandLine());
    }

    @Test
    public void deviceListMatchesWildcardBrandAndWholeRegexModels() throws Exception {
        // Brand "*" matches any brand. With isRegexModel true, a pattern must match the whole
        // Robolectric model "robolectric": "robo" fails and "robo.*" succeeds, which picks the
        // "ES" entry and its GLES flag.
        writeConfig("deviceList.json", "[{\"brand\":\"*\",\"isRegexModel\":true,\"model\":[\"robo\"],\"api\":\"VK\"},"
                + "{\"brand\":\"*\",\"isRegexModel\":true,\"model\":[\"robo.*\"],\"api\":\"ES\"}]");
        assertEquals("-base  -force-gles32", launchedCommandLine());
    }

    @Test
    public void invalidDeviceListAddsNoFlag() throws Exception {
        // Unparseable JSON is expected to be skipped without failing the launch.
        writeConfig("deviceList.json", "{not json");
        assertEquals("-base", launchedCommandLine());
    }

    @Test
    public void flagFilesOverrideTheListAndGlesWins() throws Exception {
        writeConfig("vulkan", "");
        assertEquals("-base  -force-vulkan", launchedCommandLine());
        // Once both the vulkan and gles files exist, the GLES flag is chosen, so gles takes
        // precedence over vulkan.
        writeConfig("gles", "");
        assertEquals("-base  -force-gles32", launchedCommandLine());
    }

    @Test
    public void deviceWithout64BitAbisGetsGles() {
        // An empty 64-bit ABI list is expected to force GLES even when no config files exist.
        ShadowBuild.setSupported64BitAbis(new String[0]);
        assertEquals("-base  -force-gles32", launchedCommandLine());
    }
}
