/*
 * Base fragment that stores a title and applies it to the hosting NeeVoActivity on each resume,
 * using "Nee-Vo" when no title or an empty one is set. It also tints menu icons with the main
 * button color. The title must be set before onResume to show on that resume.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

public class NeeVoFragment extends Fragment {
    private CharSequence mActivityTitle;

    public void setActivityTitle(String pTitle) {
        mActivityTitle = pTitle;
    }

    public void setActivityTitleWithColor(String pTitle) {
        // The color resource goes into the font tag as its int value. The styled result is kept as
        // a CharSequence so the coloring reaches setTitle.
        mActivityTitle = Html.fromHtml("<font color='" + getResources().getColor(
                R.color.primary_text_color) + "'>" + pTitle + "</font>");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActivityTitle != null && mActivityTitle.length() > 0) {
            getNeeVoActivity().setTitle(mActivityTitle);
        } else {
            // Default title
            getNeeVoActivity().setTitle("Nee-Vo");
        }
    }

    public void updateMenuColors(Menu menu) {
        int iCount = menu.size();
        Drawable drawable;
        for (int i = 0; i < iCount; i++) {
            drawable = menu.getItem(i).getIcon();
            int color = getResources().getColor(R.color.main_button_background_color);
            if (drawable != null) {
                // mutate gives this icon its own state, so the filter does not tint other uses of
                // the same drawable resource.
                drawable.mutate();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public NeeVoActivity getNeeVoActivity() {
        return (NeeVoActivity) getActivity();
    }
}
