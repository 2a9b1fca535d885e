/*
 * Does the Unity scripts' part for the game activity's sharing and gallery jobs and AndroidUtils:
 * launches the game, calls each job on input it makes and prints what came back.
 * Run: mvn -B test -Dtest=ShareAndGallery
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;
import com.zenlelix.t3game.AndroidUtils;
import com.zenlelix.t3game.GamePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ShareAndGallery {
    @Test
    public void run() {
        Robolectric.buildActivity(GamePlayerActivity.class).setup();
        GamePlayerActivity game = (GamePlayerActivity) UnityPlayer.currentActivity;

        game.shareContent("Come and play!");
        // shareContent starts a chooser, and the share intent it wraps is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        System.out.println("shareContent started: " + chooser + " with " + chooser.getParcelableExtra(Intent.EXTRA_INTENT));

        // The eight-byte PNG file signature, enough for saveImage to write a .png.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        String saved = game.saveImage(image, "png", "screenshot", "a game screenshot");
        // The string saveImage returns is what isContentExists and deleteContent take.
        System.out.println("saveImage: " + saved + ", isContentExists: " + game.isContentExists(saved));
        System.out.println("saveImage of null bytes: " + game.saveImage(null, "png", "nothing", ""));

        game.shareImage(image, "png", "My best score");
        // shareImage starts its chooser for a result, so it is read with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult share = shadowOf(game).getNextStartedActivityForResult();
        System.out.println("shareImage started for result " + share.requestCode + ": "
                + share.intent.getParcelableExtra(Intent.EXTRA_INTENT));
        // Returning RESULT_OK with the same request code runs the activity's onActivityResult for
        // the share.
        shadowOf(game).callOnActivityResult(share.requestCode, Activity.RESULT_OK, null);

        game.deleteContent(saved);
        System.out.println("after deleteContent, isContentExists: " + game.isContentExists(saved));

        // Registers 1000 blocks, 500 free and 250 available for the data directory, which is what
        // GetFreeDiskSpace then reports on.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 250);
        System.out.println("GetFreeDiskSpace: " + AndroidUtils.GetFreeDiskSpace());
        System.out.println("GetAndroidVersion: " + AndroidUtils.GetAndroidVersion());
    }
}
