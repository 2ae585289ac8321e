package media.audio.mp3.music.player.fragments;

import static media.audio.mp3.music.player.TestApp.*;
import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.database.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void top100ListsSavedCountrysSongs() {
        MainActivity main = start();
        AppUtils.savePreference("country", "US", main);
        LinearLayout genres = main.findViewById(R.id.geners_list_linearlayout);
        genres.getChildAt(0).performClick();
        idle();
        LinearLayout rows = shown(main, "ItuneTop").getView().findViewById(R.id.geners_list_linearlayout);
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals("Blinding Lights", text(rows.getChildAt(0), R.id.category_name_textview));
    }
}
