/*
 * Hosts every page of the music player as fragments in one container, and switches between them
 * from a slide-out drawer, an action-bar icon and the back key. setupViews builds the action bar,
 * the drawer and the first page once, and loads ads only when the device is online at start. Pages
 * are hidden and never removed. A page switch first calls clearFragments, which hides every known
 * tag in its own committed transaction, and then adds or shows the target in a second transaction.
 * For this to work, the string tags used in clearFragments, selectDrawerItem and onBackPressed
 * must match. Playback flags, the cache map, the theme color and the interaction counter live in
 * AppUtils, and this class reads them to pick pages and to decide when to load an interstitial.
 */
package media.audio.mp3.music.player;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Map;

import media.audio.mp3.music.player.adapter.DrawerListAdapter;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.database.LoadingDialog;
import media.audio.mp3.music.player.fragments.BillboardCategoryFragment;
import media.audio.mp3.music.player.fragments.BillboardDetailFragment;
import media.audio.mp3.music.player.fragments.GenresFragment;
import media.audio.mp3.music.player.fragments.MusicPlayerFragment;
import media.audio.mp3.music.player.fragments.MusicSearchFragment;
import media.audio.mp3.music.player.fragments.PlaylistDetailsFragment;
import media.audio.mp3.music.player.fragments.PlaylistFragment;
import media.audio.mp3.music.player.fragments.PrimaryGenreFragment;
import media.audio.mp3.music.player.fragments.PrivacyPolicyFragment;
import media.audio.mp3.music.player.fragments.RadioPlayerFragment;
import media.audio.mp3.music.player.fragments.RadioStationFragment;
import media.audio.mp3.music.player.fragments.SecondaryGenreFragment;
import media.audio.mp3.music.player.fragments.SettingsFragment;
import media.audio.mp3.music.player.fragments.TopSongsFragment;
import media.audio.mp3.music.player.model.DrawerItem;

/**
 * Drawer positions, fragment tags and back-key routes form one navigation map. Renaming a tag in
 * one method means renaming it in clearFragments, selectDrawerItem and onBackPressed as well.
 */
public class MainActivity extends FragmentActivity {
    private DrawerLayout drawerLayout;

    private ListView slideMenuList;

    /**
     * Static so that the static updatePlayingIcon and refreshAdapter can reach it. It is null
     * until setupViews runs, and refreshAdapter checks for that.
     */
    private static DrawerListAdapter drawerAdapter = null;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Application context, used for preferences, online checks and the interstitial. Dialogs are
     * built on the activity itself.
     */
    private Context appContext;
    /**
     * Set by showProgressDialog and cleared by hideProgressDialog. While it is non-null,
     * showProgressDialog returns without creating a second dialog.
     */
    private LoadingDialog progressDialog = null;

    /**
     * Created only in setupAds, which runs only when the device was online at start. Otherwise it
     * stays null for this activity's life, and onUserInteraction checks for null before every
     * load.
     */
    private InterstitialAd interstitialAd = null;

    private String logTag = "FreeMusic";

    /**
     * Copied from AppUtils.debugMode when the activity is built. It gates most log lines here, but
     * the interstitial load failure is logged regardless.
     */
    private boolean debugMode = AppUtils.debugMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action-bar feature must be requested before setContentView, or the window refuses
        // it. setupViews then depends on getActionBar returning that bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_main);
        setupViews();
    }

    private void setupViews() {
        ActionBar abar = getActionBar();
        // Home is enabled without the up arrow, so the icon acts as the drawer toggle. The default
        // title is hidden and the custom layout is shown in its place.
        abar.setDisplayHomeAsUpEnabled(false);
        abar.setHomeButtonEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setIcon(R.drawable.ic_drawer);
        abar.setDisplayShowCustomEnabled(true);
        abar.setCustomView(R.layout.custom_actionbar);

        appContext = getApplicationContext();

        // Stores in AppUtils the color that getSavedColor returns, given the skyblue resource
        // string. The tints below and updatePlayingIcon read it back through AppUtils.getColor.
        AppUtils.setColor(AppUtils.getSavedColor(appContext, getResources().getString(R.string.skyblue_color)));

        Drawable backDrawable = getResources().getDrawable(R.drawable.menu);
        int filterColor = AppUtils.getColor();
        // SRC_ATOP keeps the drawable's alpha shape and paints only its visible pixels in the
        // theme color. This tinted menu icon replaces the ic_drawer icon set above.
        backDrawable.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
        abar.setIcon(backDrawable);

        final ImageView actionbarIcon = (ImageView) findViewById(R.id.music_imageview);
        // Registers the icon in AppUtils. updatePlayingIcon reads it back through getMusicIcon and
        // does nothing while that is null, so this is what lets playback animate the icon.
        AppUtils.setMusicIcon(actionbarIcon);
        actionbarIcon.setColorFilter(filterColor);
        actionbarIcon.setVisibility(View.VISIBLE);
        // Opens the player of whatever is currently playing
        actionbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Branch order sets precedence when several flags are true: isMusicPlaying, then
                // isRadioPlaying, then isPlaylistPlaying. With none set, only an alert is shown and the page stays as
                // it is. Drawer position 3 repeats this logic, and both copies must stay in step.
                if (AppUtils.isMusicPlaying()) {
                    // A player fragment found by its tag is reused, and a new one is created only
                    // when none exists. If the player is already visible, nothing is committed and
                    // only the ad layout and the title change.
                    Fragment mycurrentFragment = fragmentManager.findFragmentByTag("PlayMusic");
                    if (mycurrentFragment == null) {
                        clearFragments(fragmentManager);
                        fragmentTransaction.add(R.id.frame_container, new MusicPlayerFragment(), "PlayMusic");
                        fragmentTransaction.commit();
                    } else if (!mycurrentFragment.isVisible()) {
                        // clearFragments also hides this player, but its transaction is committed
                        // first, so the show committed after it leaves the player visible on top.
                        clearFragments(fragmentManager);
                        fragmentTransaction.show(mycurrentFragment);
                        fragmentTransaction.commit();
                    }
                    // true shows the top banner and hides the bottom one while a player page is on
                    // screen.
                    setAdVisibility(true);
                    ((TextView) findViewById(R.id.page_name_textview)).setText(getResources().getString(R.string.now_playing));
                } else if (AppUtils.isRadioPlaying()) {
                    Fragment mycurrentFragment = fragmentManager.findFragmentByTag("PlayRadio");
                    if (mycurrentFragment == null) {
                        clearFragments(fragmentManager);
                        fragmentTransaction.add(R.id.frame_container, new RadioPlayerFragment(), "PlayRadio");
                        fragmentTransaction.commit();
                    } else if (!mycurrentFragment.isVisible()) {
                        clearFragments(fragmentManager);
                        fragmentTransaction.show(mycurrentFragment);
                        fragmentTransaction.commit();
                    }
                    setAdVisibility(true);
                    ((TextView) findViewById(R.id.page_name_textview)).setText(getResources().getString(R.string.now_playing));
                } else if (AppUtils.isPlaylistPlaying()) {
                    Fragment mycurrentFragment = fragmentManager.findFragmentByTag("PlayPlayList");
                    if (mycurrentFragment == null) {
                        clearFragments(fragmentManager);
                        fragmentTransaction.add(R.id.frame_container, new MusicPlayerFragment(), "PlayPlayList");
                        fragmentTransaction.commit();
                    } else if (!mycurrentFragment.isVisible()) {
                        clearFragments(fragmentManager);
                        fragmentTransaction.show(mycurrentFragment);
                        fragmentTransaction.commit();
                    }
                    setAdVisibility(true);
                    ((TextView) findViewById(R.id.page_name_textview)).setText(getResources().getString(R.string.now_playing));
                } else {
                    String message = getResources().getString(R.string.song_playing_message);
                    AppUtils.showAlertDialog(MainActivity.this, message, false);
                }
            }
        });

        // Titles are read by index 0 to 8, so the resource array needs at least nine entries or
        // the indexing throws. Each item takes its drawable directly.
        String[] navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        TypedArray navMenuIcons = getResources()
                .obtainTypedArray(R.array.nav_drawer_icons);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        slideMenuList = (ListView) findViewById(R.id.list_slidermenu);

        ArrayList<DrawerItem> navDrawerItems = new ArrayList<DrawerItem>();
        // List order fixes the positions that selectDrawerItem switches on. For example, index 3
        // is the now-playing entry, 6 opens the store listing and 8 opens settings. Reordering
        // this list means reordering the switch too.
        navDrawerItems.add(new DrawerItem(navMenuTitles[0], R.drawable.genres));
        navDrawerItems.add(new DrawerItem(navMenuTitles[1], R.drawable.billboard));
        navDrawerItems.add(new DrawerItem(navMenuTitles[2], R.drawable.search));
        navDrawerItems.add(new DrawerItem(navMenuTitles[3], R.drawable.animation));
        navDrawerItems.add(new DrawerItem(navMenuTitles[4], R.drawable.playlist));
        navDrawerItems.add(new DrawerItem(navMenuTitles[5], R.drawable.radio));
        navDrawerItems.add(new DrawerItem(navMenuTitles[6], R.drawable.rate_the_app));
        navDrawerItems.add(new DrawerItem(navMenuTitles[7], R.drawable.privacypolicy));
        navDrawerItems.add(new DrawerItem(navMenuTitles[8], R.drawable.settings));
        navMenuIcons.recycle();

        slideMenuList.setOnItemClickListener(new ItemClickListener());
        drawerAdapter = new DrawerListAdapter(getApplicationContext(), navDrawerItems);
        slideMenuList.setAdapter(drawerAdapter);

        // The toggle ties the action-bar home icon to the drawer. Both callbacks only invalidate
        // the options menu, so it is rebuilt for the new drawer state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View view) {
                invalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // Playlists and songs are loaded through AppUtils before any page is added below.
        AppUtils.loadPlaylists(appContext);
        AppUtils.loadSongs(appContext);

        if (debugMode) {
            Log.v(logTag, "Current Country : " + AppUtils.getSavedCountry(appContext));
        }

        // When offline at start, no page is added and setupAds never runs. The container stays
        // empty until a drawer item is picked, and interstitialAd stays null.
        if (AppUtils.isOnline(appContext)) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            GenresFragment genre_fragment = new GenresFragment();
            if (genre_fragment != null) {
                fragmentTransaction.add(R.id.frame_container, genre_fragment, "Genres");
                fragmentTransaction.show(genre_fragment);
                // commitAllowingStateLoss does not throw when state has already been saved. The
                // cost is that this add can be lost if the activity is later restored from saved
                // state.
                fragmentTransaction.commitAllowingStateLoss();
            }
            setupAds();
        } else {
            // The internet alert is shown with true here, while the drawer's store entry passes
            // false for the same message.
            AppUtils.showAlertDialog(this, getResources().getString(R.string.internet_message), true);
        }
    }

    private void setupAds() {
        // Built once per activity. Its listener below shows it as soon as a load succeeds, so the
        // load calls in onUserInteraction decide when it appears.
        interstitialAd = new InterstitialAd(appContext);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_key));

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("").build();

        // Both banners receive the same request. A failed load hides only that banner, and a later
        // setAdVisibility call can make it visible again.
        final AdView banner_ad = (AdView) findViewById(R.id.ad_view);
        final AdView top_banner_ad = (AdView) findViewById(R.id.top_ad_view);

        banner_ad.loadAd(adRequest);
        top_banner_ad.loadAd(adRequest);

        banner_ad.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                if (debugMode) Log.v(logTag, "Banner Opened");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (debugMode)
                    Log.v(logTag, "onAdFailedToLoad Failed : " + errorCode);
                banner_ad.setVisibility(View.GONE);
            }
        });

        top_banner_ad.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                if (debugMode) Log.v(logTag, "Banner Opened");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (debugMode)
                    Log.v(logTag, "onAdFailedToLoad Failed : " + errorCode);
                top_banner_ad.setVisibility(View.GONE);
            }
        });

        // Shows the interstitial as soon as it has loaded
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Logged even when debugMode is off. Nothing retries here, so the next attempt
                // waits for a later load from onUserInteraction.
                Log.v(logTag, "Error Code : " + errorCode);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home icon and opens or closes the drawer. Every other
        // item falls through to the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else {
            item.getItemId();
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Passes on only the tapped row's position. The view, the id and the adapter view are ignored.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            selectDrawerItem(position);
        }
    }

    private void selectDrawerItem(int position) {
        // The shared transaction is committed only by cases that add or show a fragment. Position
        // 6, the alert path of position 3 and an unknown position leave it uncommitted, which has
        // no effect.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (position) {
            case 0:
                // Each page case hides everything and then adds a new instance under its tag,
                // rather than reusing one. Picking the same entry twice therefore leaves an older
                // hidden fragment under the same tag.
                clearFragments(fragmentManager);
                GenresFragment genre_fragment = new GenresFragment();
                if (genre_fragment != null) {
                    fragmentTransaction.add(R.id.frame_container, genre_fragment, "Genres");
                    fragmentTransaction.show(genre_fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;
            case 1:
                clearFragments(fragmentManager);
                BillboardCategoryFragment billboard_fragment = new BillboardCategoryFragment();
                if (billboard_fragment != null) {
                    fragmentTransaction.add(R.id.frame_container, billboard_fragment, "Billboard");
                    fragmentTransaction.show(billboard_fragment);
                    // Billboard and search commit with commit, which throws once state is saved.
                    // The other drawer pages use commitAllowingStateLoss.
                    fragmentTransaction.commit();
                }
                break;
            case 2:
                clearFragments(fragmentManager);
                // onBackPressed reads from_search. MenuSearch, set here, makes back on the search
                // page move the task to the background instead of opening another page.
                AppUtils.putCache("search_song", "");
                AppUtils.putCache("from_search", "MenuSearch");
                MusicSearchFragment search_fragment = new MusicSearchFragment();
                if (search_fragment != null) {
                    fragmentTransaction.add(R.id.frame_container, search_fragment, "SearchMusic");
                    fragmentTransaction.show(search_fragment);
                    fragmentTransaction.commit();
                }
                break;
            case 3:
                // Same precedence and reuse rules as the action-bar icon handler, which this block
                // mirrors.
                if (AppUtils.isMusicPlaying()) {
                    Fragment mycurrentFragment = fragmentManager.findFragmentByTag("PlayMusic");
                    if (mycurrentFragment == null) {
                        clearFragments(fragmentManager);
                        fragmentTransaction.add(R.id.frame_container, new MusicPlayerFragment(), "PlayMusic");
                        fragmentTransaction.commit();
                    } else if (!mycurrentFragment.isVisible()) {
                        clearFragments(fragmentManager);
                        fragmentTransaction.show(mycurrentFragment);
                        fragmentTransaction.commit();
                    }
                    setAdVisibility(true);
                    ((TextView) findViewById(R.id.page_name_textview)).setText(getResources().getString(R.string.now_playing));
                } else if (AppUtils.isRadioPlaying()) {
                    Fragment mycurrentFragment = fragmentManager.findFragmentByTag("PlayRadio");
                    if (mycurrentFragment == null) {
                        clearFragments(fragmentManager);
                        fragmentTransaction.add(R.id.frame_container, new RadioPlayerFragment(), "PlayRadio");
                        fragmentTransaction.commit();
                    } else if (!mycurrentFragment.isVisible()) {
                        clearFragments(fragmentManager);
                        fragmentTransaction.show(mycurrentFragment);
                        fragmentTransaction.commit();
                    }
                    setAdVisibility(true);
                    ((TextView) findViewById(R.id.page_name_textview)).setText(getResources().getString(R.string.now_playing));
                } else if (AppUtils.isPlaylistPlaying()) {
                    FragmentManager playlistFragmentManager = getSupportFragmentManager();
                    FragmentTransaction playlistFragmentTransaction = playlistFragmentManager.beginTransaction();
                    Fragment mycurrentFragment = playlistFragmentManager.findFragmentByTag("PlayPlayList");
                    if (mycurrentFragment == null) {
                        clearFragments(playlistFragmentManager);
                        playlistFragmentTransaction.add(R.id.frame_container, new MusicPlayerFragment(), "PlayPlayList");
                        playlistFragmentTransaction.commit();
                    } else if (!mycurrentFragment.isVisible()) {
                        clearFragments(playlistFragmentManager);
                        playlistFragmentTransaction.show(mycurrentFragment);
                        playlistFragmentTransaction.commit();
                    }
                    setAdVisibility(true);
                    ((TextView) findViewById(R.id.page_name_textview)).setText(getResources().getString(R.string.now_playing));
                } else {
                    String message = getResources().getString(R.string.song_playing_message);
                    AppUtils.showAlertDialog(MainActivity.this, message, false);
                }
                break;
            case 4:
                clearFragments(fragmentManager);
                PlaylistFragment playlistFragment = new PlaylistFragment();
                if (playlistFragment != null) {
                    fragmentTransaction.add(R.id.frame_container, playlistFragment, "MusicPlaylist");
                    fragmentTransaction.show(playlistFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;
            case 5:
                clearFragments(fragmentManager);
                PrimaryGenreFragment primaryGenreFragment = new PrimaryGenreFragment();
                if (primaryGenreFragment != null) {
                    fragmentTransaction.add(R.id.frame_container, primaryGenreFragment, "Radio");
                    fragmentTransaction.show(primaryGenreFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;
            case 6:
                // The store app scheme is tried first. When startActivity finds no activity for
                // it, the same details page is opened through the web address instead. The package
                // name comes from the running app, so the link always points to this app's own
                // listing.
                if (AppUtils.isOnline(appContext)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String appPackage = MainActivity.this.getPackageName();
                    try {
                        intent.setData(Uri.parse("market://details?id=" + appPackage + "&hl=en"));
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage + "&hl=en"));
                        startActivity(intent);
                    }
                } else {
                    AppUtils.showAlertDialog(this, getResources().getString(R.string.internet_message), false);
                }
                break;

            case 7:
                clearFragments(fragmentManager);
                PrivacyPolicyFragment privacyPolicyFragment = new PrivacyPolicyFragment();
                if (privacyPolicyFragment != null) {
                    fragmentTransaction.add(R.id.frame_container, privacyPolicyFragment, "PrivacyPolicy");
                    fragmentTransaction.show(privacyPolicyFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;

            case 8:
                clearFragments(fragmentManager);
                SettingsFragment settingsFragment = new SettingsFragment();
                if (settingsFragment != null) {
                    fragmentTransaction.add(R.id.frame_container, settingsFragment, "Setting");
                    fragmentTransaction.show(settingsFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                break;

            default:
                break;
        }
        // Runs for every position, including the alert, store and unknown cases. The tapped row is
        // marked checked and the drawer closes even when the page did not change.
        slideMenuList.setItemChecked(position, true);
        slideMenuList.setSelection(position);
        drawerLayout.closeDrawer(slideMenuList);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Calling syncState after onCreate makes the home indicator match whether the drawer was
        // restored open or closed.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes so its indicator is rebuilt for the new
        // orientation or size.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Applies b() to every known page fragment in one transaction
    public static void clearFragments(FragmentManager fragmentManager) {
        // Hides, and never removes, each fragment found under the tags listed below, then commits
        // once. Tags with no fragment yet are skipped. A page added under a tag missing from this
        // list would not be hidden by later page switches.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment mycurrentFragment = fragmentManager.findFragmentByTag("Genres");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }

        mycurrentFragment = fragmentManager.findFragmentByTag("ItuneTop");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }

        mycurrentFragment = fragmentManager.findFragmentByTag("SearchMusic");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }

        mycurrentFragment = fragmentManager.findFragmentByTag("PlayMusic");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }

        mycurrentFragment = fragmentManager.findFragmentByTag("Billboard");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }
        mycurrentFragment = fragmentManager.findFragmentByTag("BillboardDetail");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }

        mycurrentFragment = fragmentManager.findFragmentByTag("MusicPlaylist");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }

        mycurrentFragment = fragmentManager.findFragmentByTag("Radio");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }
        mycurrentFragment = fragmentManager.findFragmentByTag("RadioList");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }
        mycurrentFragment = fragmentManager.findFragmentByTag("RadioDetails");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }
        mycurrentFragment = fragmentManager.findFragmentByTag("PlayRadio");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }

        mycurrentFragment = fragmentManager.findFragmentByTag("Setting");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }
        mycurrentFragment = fragmentManager.findFragmentByTag("PrivacyPolicy");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }

        mycurrentFragment = fragmentManager.findFragmentByTag("PlaylistDetails");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }
        mycurrentFragment = fragmentManager.findFragmentByTag("PlayPlayList");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }
        mycurrentFragment = fragmentManager.findFragmentByTag("EditTag");
        if (mycurrentFragment != null) {
            fragmentTransaction.hide(mycurrentFragment);
        }
        // Uses commit, not commitAllowingStateLoss, so a call after the activity has saved its
        // state throws, even when the caller's own commit allows state loss.
        fragmentTransaction.commit();
    }

    /**
     * Loads the animation drawable into the registered icon on every call; the cast needs that
     * resource to be an animation list. Only starting re-tints it with the theme color from
     * AppUtils.
     */
    public static void updatePlayingIcon(boolean isStartAnim) {
        ImageView actionbarIcon = AppUtils.getMusicIcon();
        if (actionbarIcon != null) {
            actionbarIcon.setImageResource(R.drawable.animation);
            AnimationDrawable imageAnimation = (AnimationDrawable) actionbarIcon.getDrawable();
            if (isStartAnim) {
                imageAnimation.setColorFilter(AppUtils.getColor(), PorterDuff.Mode.SRC_ATOP);
                imageAnimation.start();
            } else {
                imageAnimation.stop();
            }
            // The drawer list is refreshed through the static adapter after the icon changes. The
            // drawer's now-playing row uses the same animation drawable.
            refreshAdapter();
        }
    }

    public static void refreshAdapter() {
        if (drawerAdapter != null) {
            drawerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Routes back by whichever page is visible, checked in the order below, and the first
        // match wins. Root pages leave the app. Other pages rebuild their parent as a new fragment
        // rather than popping a back stack, since no transaction here uses addToBackStack.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment genresFragment = fragmentManager.findFragmentByTag("Genres");
        Fragment ituneResult = fragmentManager.findFragmentByTag("ItuneTop");
        Fragment billboard_fragment = fragmentManager.findFragmentByTag("Billboard");
        Fragment billboard_result = fragmentManager.findFragmentByTag("BillboardDetail");
        Fragment my_play_fragment = fragmentManager.findFragmentByTag("PlayMusic");
        Fragment myPlaylist = fragmentManager.findFragmentByTag("MusicPlaylist");
        Fragment selectedPlaylist = fragmentManager.findFragmentByTag("PlaylistDetails");
        Fragment selectedDetailPlaylist = fragmentManager.findFragmentByTag("PlayPlayList");
        Fragment my_search_fragment = fragmentManager.findFragmentByTag("SearchMusic");
        Fragment myRadio = fragmentManager.findFragmentByTag("Radio");
        Fragment myRadioList = fragmentManager.findFragmentByTag("RadioList");
        Fragment myRadioDetails = fragmentManager.findFragmentByTag("RadioDetails");
        Fragment my_play_radio = fragmentManager.findFragmentByTag("PlayRadio");
        Fragment setting = fragmentManager.findFragmentByTag("Setting");
        Fragment editTag = fragmentManager.findFragmentByTag("EditTag");
        Fragment privacypolicy = fragmentManager.findFragmentByTag("PrivacyPolicy");

        // Root pages are genres, settings, radio genres, privacy policy, playlists and billboard
        // categories. The rate-app check chooses between moving the task to the background and
        // showing the exit dialog.
        if ((genresFragment != null && genresFragment.isVisible()) || (setting != null && setting.isVisible()) || (myRadio != null && myRadio.isVisible()) || (privacypolicy != null && privacypolicy.isVisible()) || (myPlaylist != null && myPlaylist.isVisible()) || (billboard_fragment != null && billboard_fragment.isVisible())) {
            if (AppUtils.isRateAppDialog(getApplicationContext())) {
                moveTaskToBack(true);
            } else {
                showExitDialog();
            }
        } else if (ituneResult != null && ituneResult.isVisible()) {
            // The top-songs page, tagged ItuneTop, returns to a new genres page.
            clearFragments(fragmentManager);
            GenresFragment genre_fragment = new GenresFragment();
            if (genre_fragment != null) {
                fragmentTransaction.add(R.id.frame_container, genre_fragment, "Genres");
                fragmentTransaction.show(genre_fragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        } else if (billboard_result != null && billboard_result.isVisible()) {
            clearFragments(fragmentManager);
            BillboardCategoryFragment tmpFragment = new BillboardCategoryFragment();
            if (tmpFragment != null) {
                fragmentTransaction.add(R.id.frame_container, tmpFragment, "Billboard");
                fragmentTransaction.show(tmpFragment);
                fragmentTransaction.commit();
            }
        } else if (my_play_fragment != null && my_play_fragment.isVisible()) {
            // The music player returns to a new search page, not the instance that opened the
            // player.
            clearFragments(fragmentManager);
            MusicSearchFragment tmpFragment = new MusicSearchFragment();
            if (tmpFragment != null) {
                fragmentTransaction.add(R.id.frame_container, tmpFragment, "SearchMusic");
                fragmentTransaction.show(tmpFragment);
                fragmentTransaction.commit();
            }
        } else if (my_search_fragment != null && my_search_fragment.isVisible()) {
            // If getCache returns null, back does nothing while the search page is visible.
            Map<String, String> cache = AppUtils.getCache();
            if (cache != null) {
                String from_search = cache.get("from_search");
                // from_search selects the page that search returns to. A missing value or one not
                // listed here leaves the page as it is.
                if ("ItuneSearch".equals(from_search)) {
                    clearFragments(fragmentManager);
                    GenresFragment tmpFragment = new GenresFragment();
                    if (tmpFragment != null) {
                        fragmentTransaction.add(R.id.frame_container, tmpFragment, "Genres");
                        fragmentTransaction.show(tmpFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                } else if ("Top100Search".equals(from_search)) {
                    clearFragments(fragmentManager);
                    TopSongsFragment tmpFragment = new TopSongsFragment();
                    if (tmpFragment != null) {
                        fragmentTransaction.add(R.id.frame_container, tmpFragment, "ItuneTop");
                        fragmentTransaction.show(tmpFragment);
                        fragmentTransaction.commit();
                    }
                } else if ("BillBoardSearch".equals(from_search)) {
                    clearFragments(fragmentManager);
                    BillboardDetailFragment tmpFragment = new BillboardDetailFragment();
                    if (tmpFragment != null) {
                        fragmentTransaction.add(R.id.frame_container, tmpFragment, "BillboardDetail");
                        fragmentTransaction.show(tmpFragment);
                        fragmentTransaction.commit();
                    }
                } else if ("MenuSearch".equals(from_search)) {
                    moveTaskToBack(true);
                }
            }
        } else if (myRadioList != null && myRadioList.isVisible()) {
            // The radio flow walks back one level at a time. The station list, tagged RadioList,
            // goes back to primary genres; the player goes back to the RadioDetails page; and
            // RadioDetails goes back to the RadioList page.
            clearFragments(fragmentManager);
            PrimaryGenreFragment tmpFragment = new PrimaryGenreFragment();
            if (tmpFragment != null) {
                fragmentTransaction.add(R.id.frame_container, tmpFragment, "Radio");
                fragmentTransaction.show(tmpFragment);
                fragmentTransaction.commit();
            }
        } else if (my_play_radio != null && my_play_radio.isVisible()) {
            clearFragments(fragmentManager);
            RadioStationFragment tmpFragment = new RadioStationFragment();
            if (tmpFragment != null) {
                fragmentTransaction.add(R.id.frame_container, tmpFragment, "RadioDetails");
                fragmentTransaction.show(tmpFragment);
                fragmentTransaction.commit();
            }
        } else if (myRadioDetails != null && myRadioDetails.isVisible()) {
            clearFragments(fragmentManager);
            SecondaryGenreFragment tmpFragment = new SecondaryGenreFragment();
            if (tmpFragment != null) {
                fragmentTransaction.add(R.id.frame_container, tmpFragment, "RadioList");
                fragmentTransaction.show(tmpFragment);
                fragmentTransaction.commit();
            }
        } else if (selectedPlaylist != null && selectedPlaylist.isVisible()) {
            clearFragments(fragmentManager);
            PlaylistFragment tmpFragment = new PlaylistFragment();
            if (tmpFragment != null) {
                fragmentTransaction.add(R.id.frame_container, tmpFragment, "MusicPlaylist");
                fragmentTransaction.show(tmpFragment);
                fragmentTransaction.commit();
            }
        } else if (selectedDetailPlaylist != null && selectedDetailPlaylist.isVisible()) {
            // clearFragments runs before the cache is read. A null from_playlist returns to the
            // playlist list, and CustomPlayList returns to the playlist details page.
            clearFragments(fragmentManager);
            Map<String, String> cache = AppUtils.getCache();
            if (cache != null) {
                String from_playlist = cache.get("from_playlist");
                if (from_playlist != null) {
                    if (from_playlist.equals("CustomPlayList")) {
                        PlaylistDetailsFragment tmpFragment = new PlaylistDetailsFragment();
                        if (tmpFragment != null) {
                            fragmentTransaction.add(R.id.frame_container, tmpFragment, "PlaylistDetails");
                            fragmentTransaction.show(tmpFragment);
                            fragmentTransaction.commit();
                        }
                    }
                } else {
                    PlaylistFragment tmpFragment = new PlaylistFragment();
                    if (tmpFragment != null) {
                        fragmentTransaction.add(R.id.frame_container, tmpFragment, "MusicPlaylist");
                        fragmentTransaction.show(tmpFragment);
                        fragmentTransaction.commit();
                    }
                }
            }
        } else if (editTag != null && editTag.isVisible()) {
            // Same pattern keyed on from_edittag, compared without regard to case. For example,
            // PLAYLISTDETAILS also returns to the details page, and a null value returns to the
            // playlist list.
            clearFragments(fragmentManager);
            Map<String, String> cache = AppUtils.getCache();
            if (cache != null) {
                String from_edittag = cache.get("from_edittag");
                if (from_edittag != null) {
                    if (from_edittag.equalsIgnoreCase("PlaylistDetails")) {
                        PlaylistDetailsFragment tmpFragment = new PlaylistDetailsFragment();
                        if (tmpFragment != null) {
                            fragmentTransaction.add(R.id.frame_container, tmpFragment, "PlaylistDetails");
                            fragmentTransaction.show(tmpFragment);
                            fragmentTransaction.commit();
                        }
                    }
                } else {
                    PlaylistFragment tmpFragment = new PlaylistFragment();
                    if (tmpFragment != null) {
                        fragmentTransaction.add(R.id.frame_container, tmpFragment, "MusicPlaylist");
                        fragmentTransaction.show(tmpFragment);
                        fragmentTransaction.commit();
                    }
                }
            }
        }
    }

    private void showExitDialog() {
        // Touching outside does not dismiss this dialog. The rating row leaves through the store,
        // and the exit text only finishes the activity.
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_exit_dialog);
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout ratingLayout = (LinearLayout) dialog.findViewById(R.id.rating_linearlayout);
        ratingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.isOnline(getApplicationContext())) {
                    // rate_app_dialog is saved only when online, and before the store opens.
                    // Offline, only the internet alert appears and this dialog stays open.
                    AppUtils.savePreference("rate_app_dialog", true, getApplicationContext());
                    dialog.dismiss();
                    MainActivity.this.finish();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String appPackage = MainActivity.this.getPackageName();
                    try {
                        intent.setData(Uri.parse("market://details?id=" + appPackage + "&hl=en"));
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage + "&hl=en"));
                        startActivity(intent);
                    }
                } else {
                    AppUtils.showAlertDialog(MainActivity.this, getResources().getString(R.string.internet_message), true);
                }
            }
        });

        TextView exit_textview = (TextView) dialog.findViewById(R.id.exit_textview);
        exit_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                MainActivity.this.finish();
            }
        });
        dialog.show();
    }

    public void showProgressDialog() {
        // Returns without effect once the activity is finishing or while a dialog is recorded, so
        // repeated calls show at most one loading dialog.
        if (this.isFinishing() || progressDialog != null)
            return;

        progressDialog = new LoadingDialog(this, getString(R.string.preparing_song));
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // Dismisses the dialog and forgets it only when it is recorded and still showing.
        // Otherwise progressDialog keeps its current value.
        if (this.isFinishing() || progressDialog == null || !progressDialog.isShowing())
            return;

        progressDialog.dismiss();
        progressDialog = null;
    }

    public void setAdVisibility(boolean flag) {
        // true shows the top banner and hides the bottom one, as on player pages; false does the
        // reverse. Both views are looked up on every call.
        final AdView banner_ad = (AdView) findViewById(R.id.ad_view);
        final AdView top_banner_ad = (AdView) findViewById(R.id.top_ad_view);
        if (flag) {
            banner_ad.setVisibility(View.GONE);
            top_banner_ad.setVisibility(View.VISIBLE);
        } else {
            banner_ad.setVisibility(View.VISIBLE);
            top_banner_ad.setVisibility(View.GONE);
        }
    }

    // Loads an interstitial once the interaction counter passes its thresholds
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // onUserInteraction runs on every touch, key or trackball event, so these checks repeat
        // often. Touches themselves do not change the counter here.
        int counter = AppUtils.getPageViewCount();
        if (debugMode) Log.v(logTag, "Counter : " + counter);

        // This branch runs at most once each time startupAdPending is set. For example, with
        // startupAdPending true a counter of 3 takes it and clears the flag. On the first install it
        // only clears first_time_installed and loads no ad.
        if (counter > 2 && AppUtils.startupAdPending) {
            AppUtils.startupAdPending = false;
            if (AppUtils.isFirstTimeInstalled(getApplicationContext())) {
                AppUtils.savePreference("first_time_installed", false, getApplicationContext());
            } else {
                // This only loads the ad; the listener set in setupAds shows it once it has
                // loaded. If the device was offline at start, interstitialAd is null and nothing
                // loads.
                if (interstitialAd != null)
                    interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        } else {
            // This is reached only when the branch above did not run. With startupAdPending already
            // false, a counter of 19 loads an ad here. With startupAdPending still true, a counter of
            // 19 takes the one-time branch instead.
            if (counter > 18) {
                if (debugMode) Log.v(logTag, "onUserInteraction Called");
                if (interstitialAd != null)
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                // recordPageView(false) follows only a load at this threshold, never the one-time
                // branch.
                AppUtils.recordPageView(false);
            }
        }
    }
}
