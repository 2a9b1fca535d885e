/*
 * Robolectric tests for GamePlayerActivity's sharing and gallery methods and for two AndroidUtils
 * device queries. launch() gives each test a fresh activity. Images are stored through the
 * activity's content resolver in MediaStore's external images table, and imageRows counts that
 * table's rows to show whether a save added one. Started activities are read back from the
 * activity's shadow instead of being launched.
 */
package com.zenlelix.t3game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SharingAndGalleryTest {
    /**
     * The PNG signature's first four bytes followed by filler bytes; only the bytes' round trip is
     * checked, not whether they decode as an image.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    private GamePlayerActivity game;

    @Before
    public void launch() {
        game = Robolectric.buildActivity(GamePlayerActivity.class).setup().get();
    }

    private int imageRows() {
        // A null projection and selection return every row of the images table.
        try (Cursor cursor = game.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void shareContentStartsTextChooser() {
        game.shareContent("hello");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveImageWritesBytesAndNullBytesLeaveNoRow() throws Exception {
        String uri = game.saveImage(PNG, "png", "shot", "desc");
        // The returned URI string must open to exactly the given bytes. Saving null bytes returns
        // null and keeps the count at 1, so a failed save leaves no row behind.
        assertNotNull(uri);
        try (InputStream in = game.getContentResolver().openInputStream(Uri.parse(uri))) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
        assertEquals(1, imageRows());
        assertNull(game.saveImage(null, "png", "empty", ""));
        assertEquals(1, imageRows());
    }

    @Test
    public void shareImageStartsChooserForResultAndResultClearsUri() {
        game.shareImage(PNG, "png", "look");
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // The test expects shareImage to start the chooser with request code 9988, the code whose
        // result is handled below.
        assertEquals(9988, started.requestCode);
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri saved = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is the image just saved, and the activity keeps it in shareImageUri
        // until the chooser returns.
        assertEquals(saved, ReflectionHelpers.getField(game, "shareImageUri"));
        assertTrue(game.isContentExists(saved.toString()));
        // A result for request 9988, here RESULT_OK with no data, clears the kept URI.
        shadowOf(game).callOnActivityResult(9988, Activity.RESULT_OK, null);
        assertNull(ReflectionHelpers.getField(game, "shareImageUri"));
    }

    @Test
    public void shareImageStartsNothingWhenSavingFails() {
        game.shareImage(null, "png", "look");
        // Null bytes make the save fail, and then no chooser is started.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void deleteContentRemovesSavedImage() {
        String uri = game.saveImage(PNG, "png", "shot", "");
        assertTrue(game.isContentExists(uri));
        game.deleteContent(uri);
        assertFalse(game.isContentExists(uri));
    }

    @Test
    public void deviceFacts() {
        // Registers the data directory with 100 blocks in total, 20 free and 10 available.
        // GetFreeDiskSpace is expected to return the available blocks times the shadow's 4096-byte
        // block size, 40960, not the free count.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        assertEquals(10L * 4096, AndroidUtils.GetFreeDiskSpace());
        // Compared with the release string "15", so it depends on the SDK level the tests run
        // against.
        assertEquals("15", AndroidUtils.GetAndroidVersion());
    }
}
