/*
 * Shows one page of onboarding content whose texts, image and button labels come from the argument
 * bundle built by newInstance. A text argument left null hides its view. Page 0 gets a top spacer
 * and centered text, and the image takes the place of the title when shown. Both buttons and the
 * optional close menu item forward to the hosting LoggedOutActivity, which decides what next and
 * exit do.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;

public class OnBoardingFragment extends NeeVoFragment {
    Button exitBtn;
    LoggedOutActivity mActivity;

    /**
     * Returns a new fragment rather than configuring this one. The showExitBtn value is stored
     * under "showMenu" and later controls the options menu, not the exit button.
     */
    public Fragment newInstance(int fragmentNbr, String body, String details, String title, String next, String exit, Boolean showImage, Boolean showExitBtn) {
        Fragment fragment = new OnBoardingFragment();
        Bundle args = new Bundle();
        args.putInt("fragmentNbr", fragmentNbr);
        args.putString("body", body);
        args.putString("title", title);
        args.putString("details", details);
        args.putString("next", next);
        args.putString("exit", exit);
        args.putBoolean("showImage", showImage);
        args.putBoolean("showMenu", showExitBtn);

        fragment.setArguments(args);

        return fragment;
    }

    private View.OnClickListener exitClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The host is cast on the first click and cached, so it must be a LoggedOutActivity.
            if(mActivity==null){
                mActivity = (LoggedOutActivity) getActivity();
            }
            mActivity.onExitClicked();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);

        TextView title = view.findViewById(R.id.onboarding_title);
        // Names differ from ids: details holds onboarding_body and shows the "body" argument,
        // while body holds onboarding_details and shows the "details" argument.
        TextView details = view.findViewById(R.id.onboarding_body);
        TextView body = view.findViewById(R.id.onboarding_details);
        Button nextButton = view.findViewById(R.id.onboarding_btn1);
        exitBtn = view.findViewById(R.id.onboarding_btn2);
        ImageView image = view.findViewById(R.id.onboarding_imgview);
        Space spacer = view.findViewById(R.id.onborading_top_space);

        //populate views
        int fragmentNbr = getArguments().getInt("fragmentNbr", 0);
        String title_content = getArguments().getString("title", null);
        String body_content = getArguments().getString("body", null);
        String details_content = getArguments().getString("details", null);
        String next = getArguments().getString("next", null);
        String exit = getArguments().getString("exit", null);
        Boolean showImage = getArguments().getBoolean("showImage", false);

        // INVISIBLE keeps the image's space in the layout, while GONE removes the spacer's, so
        // only page 0 (fragmentNbr 0) gets the top space.
        image.setVisibility(showImage ? View.VISIBLE : View.INVISIBLE);
        spacer.setVisibility(fragmentNbr == 0 ? View.VISIBLE : View.GONE);
        // Title and image are exclusive: with showImage true the title is hidden but still keeps
        // its space.
        title.setVisibility(showImage ? View.INVISIBLE : View.VISIBLE);
        title.setText(title_content);
        // A missing body keeps its space (INVISIBLE), while missing details and missing button
        // labels collapse their views (GONE).
        details.setVisibility(body_content != null ? View.VISIBLE : View.INVISIBLE);
        details.setGravity(fragmentNbr == 0 ? Gravity.CENTER : Gravity.START);
        details.setText(body_content);
        body.setVisibility(details_content != null ? View.VISIBLE : View.GONE);
        body.setText(details_content);
        nextButton.setVisibility(next != null ? View.VISIBLE : View.GONE);
        nextButton.setText(next);
        exitBtn.setVisibility(exit != null ? View.VISIBLE : View.GONE);
        exitBtn.setText(exit);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mActivity==null){
                    mActivity = (LoggedOutActivity) getActivity();
                }
                mActivity.onNextClicked(nextButton);
            }
        });
        exitBtn.setOnClickListener(exitClicked);

        // The options menu is requested only when "showMenu" is true, so onCreateOptionsMenu adds
        // the close item only then.
        setHasOptionsMenu(getArguments().getBoolean("showMenu", false));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_simple_exit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (item.getItemId() != R.id.action_close) {
            return super.onOptionsItemSelected(item);
        }
        // The close item runs the same listener as the exit button, so both paths reach
        // onExitClicked.
        exitBtn.callOnClick();
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Replaces the title that NeeVoFragment.onResume just set, since onboarding pages give no
        // title of their own.
        requireActivity().setTitle("");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }
}
