/*
 * ListFragment counterpart of NeeVoFragment. A plain string title is applied to the NeeVoActivity
 * on every resume, with "Nee-Vo" when the title is null or empty. updateMenuColors tints each menu
 * icon with the main button color. setActivityTitle must be called before onResume to take effect
 * then.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.fragment.app.ListFragment;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

/**
 *
 * ListFragment with specific methods.
 *
 */
public class NeeVoListFragment extends ListFragment {
    private String mActivityTitle;

    public void setActivityTitle(String pTitle) {
        mActivityTitle = pTitle;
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void updateMenuColors(Menu menu) {
        int iCount = menu.size();
        Drawable drawable;
        for (int i = 0; i < iCount; i++) {
            drawable = menu.getItem(i).getIcon();
            int color = getResources().getColor(R.color.main_button_background_color);
            if (drawable != null) {
                // Mutating first puts the color filter on this item's icon only, not on drawable
                // state shared with other uses of the same resource.
                drawable.mutate();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The host must be a NeeVoActivity; before attach or after detach getActivity returns null,
     * and so does this.
     */
    public NeeVoActivity getNeeVoActivity() {
        return (NeeVoActivity) getActivity();
    }
}
