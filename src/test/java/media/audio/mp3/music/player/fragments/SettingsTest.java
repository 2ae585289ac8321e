/*
 * Checks the choices made on the settings surfaces and where they show up: the country picker and
 * its flag, the theme colour and its tints, the share and support email choosers, and the privacy
 * page. Each test starts the app, acts through clicks and dialogs, then checks both views and what
 * AppUtils stores, so a choice is seen to reach later pages or a later start.
 */
package media.audio.mp3.music.player.fragments;

import static media.audio.mp3.music.player.TestApp.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.database.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void countryPickSavesItShowsItsFlagAndTop100ReadsIt() {
        MainActivity main = start();
        ImageView icon = main.findViewById(R.id.country_imageview);
        icon.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.country_name_listview);
        // The picker lists seven countries; row 2 is built straight from the adapter so its name
        // and flag can be read without layout.
        assertEquals(7, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("United Kingdom", text(row, R.id.country_name_textview));
        assertEquals(R.drawable.gb, image(row, R.id.country_flag_imageview));

        // Picking closes the dialog, saves the code GB and swaps the toolbar flag.
        list.performItemClick(null, 2, 0);
        assertFalse(dialog.isShowing());
        assertEquals("GB", AppUtils.getSavedCountry(main));
        assertEquals(R.drawable.gb, image(main.getWindow().getDecorView(), R.id.country_imageview));

        icon.performClick();
        list = ShadowDialog.getLatestDialog().findViewById(R.id.country_name_listview);
        // Reopened, only the saved row shows its check mark.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View check = list.getAdapter().getView(i, null, list).findViewById(R.id.country_checked_imageview);
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, check.getVisibility());
        }

        ((LinearLayout) main.findViewById(R.id.geners_list_linearlayout)).getChildAt(0).performClick();
        // The first genre row opens Top 100, whose rows come from a worker thread, so the first
        // title is waited for.
        idle();
        LinearLayout rows = shown(main, "ItuneTop").getView().findViewById(R.id.geners_list_linearlayout);
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals("Shape of You", text(rows.getChildAt(0), R.id.category_name_textview));
    }

    @Test
    public void themeColourIsAppliedSavedAndUsedOnNextStart() {
        MainActivity main = start();
        // Drawer row 8 opens the settings page.
        drawer(main, 8);
        assertEquals(main.getString(R.string.setting), pageTitle(main));
        View swatch = main.findViewById(R.id.theme_color_textview);
        swatch.performClick();
        LinearLayout colours = ShadowDialog.getLatestDialog().findViewById(R.id.color_linearlayout);
        String[] codes = main.getResources().getStringArray(R.array.theme_color_code);
        // There is one swatch per entry of theme_color_code, and entry 1 is chosen.
        assertEquals(codes.length, colours.getChildCount());
        colours.getChildAt(1).performClick();
        idle();

        int red = Color.parseColor(codes[1]);
        // PorterDuffColorFilter compares colour and mode in equals, so a new filter built from
        // code 1 with SRC_ATOP can be compared with the icons' filters.
        PorterDuffColorFilter tint = new PorterDuffColorFilter(red, PorterDuff.Mode.SRC_ATOP);
        assertEquals(red, ((ColorDrawable) swatch.getBackground()).getColor());
        assertEquals(tint, ((ImageView) main.findViewById(R.id.music_imageview)).getColorFilter());
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // The drawer's row icons get the same tint as the toolbar icon.
        assertEquals(tint, ((ImageView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.icon)).getColorFilter());

        AppUtils.setColor(codes[0]); // a new process starts without the colour in memory
        // After the restart the tint is still code 1, not code 0 just put in memory, so the colour
        // was read back from storage.
        main = start();
        assertEquals(tint, ((ImageView) main.findViewById(R.id.music_imageview)).getColorFilter());
    }

    /** The intent inside the chooser the page started last; both rows offer email apps. */
    private static Intent chosen(MainActivity main) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next one
        // started; the chooser carries the send intent under EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertEquals("message/rfc822", inner.getType());
        return inner;
    }

    @Test
    public void tellAFriendAndSupportOpenEmailChoosers() {
        MainActivity main = start();
        drawer(main, 8);
        main.findViewById(R.id.tell_friend_relativelayout).performClick();
        // The share text must contain the app's store page for this package name.
        assertTrue(chosen(main).getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://play.google.com/store/apps/details?id=" + main.getPackageName()));
        main.findViewById(R.id.support_relativelayout).performClick();
        // The support intent has exactly one recipient.
        assertArrayEquals(new String[]{"support@musicapp.example"},
                chosen(main).getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void privacyPolicyPageLoadsThePolicy() {
        MainActivity main = start();
        // Drawer row 7 opens the privacy page, and the WebView's last loaded address is checked.
        drawer(main, 7);
        assertEquals(main.getString(R.string.privacy_policy), pageTitle(main));
        WebView web = shown(main, "PrivacyPolicy").getView().findViewById(R.id.help_webview);
        assertEquals("https://app-privacy.example/terms-of-service-and-privacy-policy/",
                shadowOf(web).getLastLoadedUrl());
    }
}
