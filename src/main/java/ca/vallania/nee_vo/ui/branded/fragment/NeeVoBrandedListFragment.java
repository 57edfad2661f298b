/*
 * A list fragment base that titles its host activity and tints menu items. On each resume it shows
 * the title stored by setActivityTitle inside an HTML font tag colored from a resource, or a fixed
 * name when no title is set. updateMenuColors gives each menu item the skin's button color. The
 * host must be a NeeVoActivity, since getNeeVoActivity casts to it.
 */
package ca.vallania.nee_vo.ui.branded.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.ListFragment;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

public class NeeVoBrandedListFragment extends ListFragment {

	private String mActivityTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A null or empty title falls back to the fixed name, so the activity title is always
		// reset on resume.
		if (mActivityTitle != null && mActivityTitle.length() > 0) {
			getNeeVoActivity().setTitle(Html.fromHtml("<font color='" + getResources().getColor(R.color.action_bar_title_color) + "'>" + mActivityTitle + "</font>"));
		} else {
			getNeeVoActivity().setTitle("Nee-Vo");
		}
	}
	
	/**
	 * Only stores the title, so it shows at the next onResume.
	 */
	public void setActivityTitle(String title) {
		this.mActivityTitle = title;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
	}
	
	public void updateMenuColors(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			Drawable drawable = menu.getItem(i).getIcon();
			MenuItem item = menu.getItem(i);
			
			// The color is read from the host activity's skin for every item.
			int color = getNeeVoActivity().getUnitSkin().getButtonColor();
			
			// An item with no icon gets its title text colored instead, through a span over the
			// whole title.
			if (drawable == null) {
	        	SpannableString s = new SpannableString(item.getTitle());
	        	s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
	        	item.setTitle(s);
	        	
	        	continue;
	        }
	        
	        // mutate() lets the color filter change only this drawable and not other drawables
	        // that share its state.
	        drawable.mutate();
	        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
	}
	
	/**
	 * The cast throws ClassCastException when the host is another activity type, and getActivity()
	 * returns null while the fragment is detached.
	 */
	public NeeVoActivity getNeeVoActivity() {
		return (NeeVoActivity)this.getActivity();
	}
}
