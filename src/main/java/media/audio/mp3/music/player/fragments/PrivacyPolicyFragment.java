/*
 * Shows the app's terms and privacy page inside an embedded WebView. Ads and the country icon are
 * hidden and the music icon is shown.
 */
package media.audio.mp3.music.player.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.database.AppUtils;

public class PrivacyPolicyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_privacy, container, false);

        setupViews(view);
        return view;
    }

    private void setupViews(View view) {
        AppUtils.recordPageView(true);

        ((MainActivity) this.getActivity()).setAdVisibility(false);

        TextView pageNameTextView = ((TextView) this.getActivity().findViewById(R.id.page_name_textview));
        pageNameTextView.setText(this.getResources().getString(R.string.privacy_policy));

        ImageView musicImageView = (ImageView) this.getActivity().findViewById(R.id.music_imageview);
        ImageView countryImageView = (ImageView) this.getActivity().findViewById(R.id.country_imageview);

        // Both icons live in the activity layout; the null checks let this run when the activity
        // has no such views.
        if (musicImageView != null)
            musicImageView.setVisibility(View.VISIBLE);

        if (countryImageView != null)
            countryImageView.setVisibility(View.GONE);

        WebView webView = (WebView) view.findViewById(R.id.help_webview);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled so the loaded page can run its scripts.
        webSettings.setJavaScriptEnabled(true);

        String url = "https://app-privacy.example/terms-of-service-and-privacy-policy/";
        webView.loadUrl(url);
        // The client is attached after loadUrl is called, so it handles the navigations that
        // follow.
        webView.setWebViewClient(new PrivacyWebViewClient());
    }

    // keeps every link inside this WebView
    public class PrivacyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the target in the same view; returning true tells the WebView the navigation
            // has been handled.
            view.loadUrl(url);
            return true;
        }
    }
}
