/*
 * The start: launches the game activity under Robolectric as Android does and prints what the
 * launch produced. Run: mvn -B test -Dtest=LaunchGame
 */
import com.unity3d.player.UnityPlayer;
import com.uqm.crashsight.crashreport.CrashReport;
import com.zenlelix.t3game.GamePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchGame {
    @Test
    public void launch() {
        // setup() runs create, start and resume, so the activity is in the foreground when
        // isForeground is printed.
        GamePlayerActivity game = Robolectric.buildActivity(GamePlayerActivity.class).setup().get();
        System.out.println("running activity: " + UnityPlayer.currentActivity);
        System.out.println("Unity command line: " + game.getIntent().getStringExtra("unity"));
        // The crash reporter's static fields are read after the launch, which is where they are
        // filled in.
        System.out.println("crash reporter: " + CrashReport.serverUrl + ", app id " + CrashReport.appId
                + ", channel " + CrashReport.appChannel);
        System.out.println("isForeground: " + game.isForeground());
    }
}
