/*
 * Base fragment for the branded screens. It keeps a title that is applied to the hosting activity
 * on every resume, colours menu items with the unit skin's button colour, and gives typed access
 * to the hosting NeeVoActivity. Subclasses call setActivityTitle in onCreateView, which runs
 * before onResume applies it.
 */
package ca.vallania.nee_vo.ui.branded.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

public class NeeVoBrandedFragment extends Fragment {

    /**
     * When null or empty, onResume shows the fixed app title instead.
     */
    private String mActivityTitle;

    public NeeVoBrandedFragment() { }

    public void setActivityTitle(String activityTitle) {
        this.mActivityTitle = activityTitle;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mActivityTitle != null && this.mActivityTitle.length() > 0) {
            // Wraps the title in a font tag carrying the action-bar title colour resource's
            // integer value, then parses it into a styled Spanned.
            Spanned activityTitle = Html.fromHtml("<font color='" +
                getResources().getColor(R.color.action_bar_title_color) +
                "'>" + this.mActivityTitle + "</font>");
            this.getNeeVoActivity().setTitle(activityTitle);
        } else {
            this.getNeeVoActivity().setTitle("Nee-Vo");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void updateMenuColors(Menu menu) {
        // Each item with an icon gets an icon tint; an item without one gets its title coloured
        // instead.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            MenuItem menuItem = menu.getItem(i);
            int color = this.getNeeVoActivity().getUnitSkin().getButtonColor();

            if(drawable != null) {
                // mutate gives this item its own drawable state, so the colour filter does not
                // spread to other users of the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            } else {
                SpannableString spannableString = new SpannableString(menuItem.getTitle());
                // The span covers the whole title, from 0 to its length.
                spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(), 0);
                menuItem.setTitle(spannableString);
            }
        }
    }

    public NeeVoActivity getNeeVoActivity() {
        // Returns null once the fragment is detached, since getActivity does; the subclasses'
        // callbacks check getActivity before they use it.
        return (NeeVoActivity) this.getActivity();
    }
}
