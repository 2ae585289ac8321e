/*
 * Drives the real start sequence under Robolectric and dumps what the first screen shows instead
 * of asserting anything. The splash hands its Intent to a visible MainActivity. That activity's
 * decor view is then drawn at full pixel size into a bitmap before the texts are printed.
 */
package media.audio.mp3.music.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import media.audio.mp3.music.player.model.DrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app the way its host does: the splash with RECORD_AUDIO granted, then the MainActivity
 * it opens. Writes target/start-screen.png and prints the page. Not a test: run it with
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The host's part: the MediaPlayer plays nothing, so every stream is told a length.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Granted before the splash is built, so it moves straight on instead of asking for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the looper clock by 2 s runs the splash's delayed start of MainActivity;
        // StartTest relies on this as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Passing the splash's own Intent keeps any extras it set. visible() attaches the window
        // so that the decor view below can be drawn.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = main.getWindow().getDecorView();
        // 1080 by 1920 px is the configured 360 by 640 dp at the xxhdpi scale of 3.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Page: " + ((TextView) main.findViewById(R.id.page_name_textview)).getText());
        LinearLayout rows = main.findViewById(R.id.geners_list_linearlayout);
        // rows is null when no genres page is on screen, for example offline, and the loop then
        // prints nothing.
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            System.out.println("  row: " + ((TextView) rows.getChildAt(i).findViewById(R.id.category_name_textview)).getText());
        }
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            System.out.println("  drawer: " + ((DrawerItem) drawer.getAdapter().getItem(i)).getTitle());
        }
        System.out.println("Screen written to target/start-screen.png");
    }
}
