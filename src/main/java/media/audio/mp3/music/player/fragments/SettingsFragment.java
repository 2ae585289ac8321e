/*
 * Settings screen for picking a theme color, emailing support, or sharing the app. initViews wires
 * three views to onClick, which dispatches by view id to a color-picker dialog or to a send
 * intent. Picking a color stores it in AppUtils and saves it as the "color" preference.
 * updateThemeColor then repaints the swatch, the action bar's music image and the menu icon, and
 * asks MainActivity to refresh its adapter.
 */
package media.audio.mp3.music.player.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.database.AppUtils;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Application context, saved in initViews and used by the dialog's click listener when it
     * saves the color preference.
     */
    private Context context;

    private String TAG = "FreeMusic";
    private boolean debug = AppUtils.debugMode;

    /**
     * Swatch showing the current theme color. It is kept as a field so updateThemeColor can
     * repaint it after a new color is chosen.
     */
    private TextView themeColorView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        initViews(v);
        return v;
    }

    private void initViews(View v) {
        context = getActivity().getApplicationContext();

        // Records a page view and hides the ad area, then adjusts views that belong to the
        // activity's action bar rather than to this fragment.
        AppUtils.recordPageView(true);

        ((MainActivity)getActivity()).setAdVisibility(false);

        //  Set Page Name in Action Bar
        TextView pageNameTV = (TextView)getActivity().findViewById(R.id.page_name_textview);
        pageNameTV.setText(getResources().getString(R.string.setting));

        //  Show/Hide objects in Action Bar
        ImageView musicImg = (ImageView)getActivity().findViewById(R.id.music_imageview);
        ImageView countryImg = (ImageView)getActivity().findViewById(R.id.country_imageview);

        // Either image may be absent from the activity layout, so each one is null-checked before
        // use.
        if(musicImg != null) {  musicImg.setVisibility(View.VISIBLE);    }
        if(countryImg != null) {    countryImg.setVisibility(View.GONE);    }

        int colorValue = AppUtils.getColor();

        themeColorView = (TextView)v.findViewById(R.id.theme_color_textview);
        themeColorView.setBackgroundColor(colorValue);
        themeColorView.setOnClickListener(this);

        RelativeLayout tellFriendRL = (RelativeLayout)v.findViewById(R.id.tell_friend_relativelayout);
        tellFriendRL.setOnClickListener(this);

        RelativeLayout supportRL = (RelativeLayout)v.findViewById(R.id.support_relativelayout);
        supportRL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case matches a view registered in initViews; any other id does nothing.
        int id = v.getId();
        switch (id) {
            case R.id.theme_color_textview :
                showColorPickerDialog();
                break;

            case R.id.support_relativelayout :
                sendSupportEmail();
                break;

            case R.id.tell_friend_relativelayout :
                shareApp();
                break;
        }
    }

    private void showColorPickerDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside the dialog does not dismiss it. It closes through the cancel text, a
        // color choice, or the back key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_theme_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        int colorValue = AppUtils.getColor();

        TextView cancelTV = (TextView)dialog.findViewById(R.id.cancel_textview);
        cancelTV.setTextColor(colorValue);
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        LinearLayout colorLayout = (LinearLayout)dialog.findViewById(R.id.color_linearlayout);
        // Each entry must be a string that Color.parseColor accepts; parseColor throws
        // IllegalArgumentException on any it cannot parse.
        final String[] stringArray = getResources().getStringArray(R.array.theme_color_code);
        if(stringArray != null) {
            for (int i = 0; i < stringArray.length; i++) {
                TextView colorTV = new TextView(getActivity());
                // Each swatch's view id is its index in stringArray, so the listener finds the
                // chosen color with v.getId(). For example, tapping the third swatch gives id 2,
                // which reads stringArray[2].
                colorTV.setId(i);
                colorTV.setBackgroundColor(Color.parseColor(stringArray[i].toString()));
                // setHeight takes pixels, so every swatch is 60 pixels tall whatever the screen
                // density.
                colorTV.setHeight(60);
                colorTV.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                colorLayout.addView(colorTV);

                colorTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(debug) {  Log.v(TAG, "Selected Color Position : " + v.getId());  }

                        String colorCode = stringArray[v.getId()].toString();
                        // The in-memory color is set first because updateThemeColor reads it back
                        // through AppUtils.getColor().
                        AppUtils.setColor(colorCode);
                        AppUtils.savePreference("color", colorCode, context);
                        updateThemeColor();
                        dialog.dismiss();
                    }
                });
            }
        }

        dialog.show();
    }

    private void updateThemeColor() {
        int colorValue = AppUtils.getColor();

        themeColorView.setBackgroundColor(colorValue);
        ((ImageView)getActivity().findViewById(R.id.music_imageview)).setColorFilter(colorValue);

        MainActivity.refreshAdapter();

        Drawable dr = getResources().getDrawable(R.drawable.menu);
        // SRC_ATOP tints only the opaque pixels of the menu icon with the theme color and keeps
        // its transparent areas.
        dr.setColorFilter(colorValue, PorterDuff.Mode.SRC_ATOP);
        getActivity().getActionBar().setIcon(dr);
    }

    private void sendSupportEmail() {
        Intent selectorIntent = new Intent(Intent.ACTION_SEND);
        selectorIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@musicapp.example"});
        selectorIntent.putExtra(Intent.EXTRA_SUBJECT, "Musify - Music App");
        selectorIntent.putExtra(Intent.EXTRA_TEXT, "");

        // The message/rfc822 type limits the choice to apps that handle email messages.
        // createChooser shows the picker every time instead of using a remembered default app.
        selectorIntent.setType("message/rfc822");
        final Intent emailIntent = Intent.createChooser(selectorIntent, "Choose an email provider :");
        startActivity(emailIntent);
    }

    /**
     * Shares a store link built from this app's package name, so the link names whichever package
     * the app is installed under. It uses the same email type and chooser as the support message.
     */
    private void shareApp() {
        String appPackageName = getActivity().getPackageName();

        Intent selectorIntent = new Intent(Intent.ACTION_SEND);
        selectorIntent.putExtra(Intent.EXTRA_EMAIL, "");
        selectorIntent.putExtra(Intent.EXTRA_SUBJECT, "Musify - Music App");

        String url = "https://play.google.com/store/apps/details?id=" + appPackageName + "&hl=en";
        selectorIntent.putExtra(Intent.EXTRA_TEXT, "Please check this beautiful music app.\n\n" + url);

        selectorIntent.setType("message/rfc822");
        final Intent emailIntent = Intent.createChooser(selectorIntent, "Choose an email provider :");
        startActivity(emailIntent);
    }
}
