/*
 * Shows a terms-of-use page bundled in the app's assets inside a WebView. onCreateView only
 * inflates the layout and sets the title. onViewCreated runs afterwards with the inflated view: it
 * turns off caching, form saving and geolocation, reads the asset file named by a string resource,
 * and loads its text as HTML.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ca.vallania.nee_vo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TermOfUseFragment extends NeeVoFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_term_of_use, container, false);
        setActivityTitleWithColor(getResources().getString(R.string.title_term_of_use));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebView tou_web_view = view.findViewById(R.id.web_view);

        WebSettings webSettings = tou_web_view.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        // Network images are blocked while automatic image loading stays on, so only local images
        // such as those in assets still appear.
        webSettings.setBlockNetworkImage(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setNeedInitialFocus(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(false);
        // try-with-resources closes the reader and the asset stream even when reading fails.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(getActivity().getAssets().open(getString(R.string.term_of_use_page_uri))))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine drops line endings, so lines are joined with nothing between them; a word
            // ending one line runs into the word starting the next.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            String htmlText = stringBuilder.toString();
            // Relative links, images and stylesheets in the HTML resolve against the app's assets
            // folder.
            String baseURL = "file:///android_asset/";
            tou_web_view.loadDataWithBaseURL(baseURL, htmlText, "text/html", "UTF-8", "");
        } catch (IOException e) {
            // On failure only a log entry is written and the WebView stays empty.
            Log.e("TermOfUsePage", "Cannot load TermOfUse page, file not found.");
        }
        // An alpha of 1 out of 255 makes the background almost fully transparent, so the layout
        // behind shows through.
        tou_web_view.setBackgroundColor(Color.argb(1, 1, 1, 1));
    }
}
