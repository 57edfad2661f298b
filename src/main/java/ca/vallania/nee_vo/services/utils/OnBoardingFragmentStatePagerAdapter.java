/*
 * Supplies the three pages of a ViewPager2 onboarding flow. createFragment builds each page from
 * string resources read through the given LoggedOutActivity, and each title is formatted with the
 * app name. getItemCount fixes the page count at three, which matches the three cases.
 */
package ca.vallania.nee_vo.services.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;
import ca.vallania.nee_vo.ui.fragment.OnBoardingFragment;

public class OnBoardingFragmentStatePagerAdapter extends FragmentStateAdapter {
    /**
     * This is the source of every string resource; it is kept apart from the activity handed to
     * the superclass.
     */
    LoggedOutActivity mContext;

    public OnBoardingFragmentStatePagerAdapter(FragmentActivity activity, LoggedOutActivity context) {
        super(activity);
        mContext = context;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position)
        {
            case 0:
                // newInstance is called on a new OnBoardingFragment, and the fragment it returns
                // is the page. The first page passes null for the second and third text arguments
                // and uses the flag pair true, false.
                return new OnBoardingFragment().newInstance(position,
                        String.format(mContext.getResources().getString(R.string.onboarding_page1_title), mContext.getResources().getString(R.string.app_name)),
                        null,
                        null,
                        mContext.getResources().getString(R.string.onboarding_page1_btn_next),
                        mContext.getResources().getString(R.string.onboarding_page1_btn_exit),
                        true,
                        false
                );
            case 1:
                // The second and third pages both use the flag pair false, true. Each one passes
                // the previous page's "btn_next" string as its fourth argument and reuses the
                // page2 "btn_exit" string.
                return new OnBoardingFragment().newInstance(position,
                        String.format(mContext.getResources().getString(R.string.onboarding_page2_title), mContext.getResources().getString(R.string.app_name)),
                        String.format(mContext.getResources().getString(R.string.onboarding_page2_hint), mContext.getResources().getString(R.string.app_name)),
                        mContext.getResources().getString(R.string.onboarding_page1_btn_next),
                        mContext.getResources().getString(R.string.onboarding_page2_btn_next),
                        mContext.getResources().getString(R.string.onboarding_page2_btn_exit),
                        false,
                        true
                );

            case 2:
                return new OnBoardingFragment().newInstance(position,
                        String.format(mContext.getResources().getString(R.string.onboarding_page3_title), mContext.getResources().getString(R.string.app_name)),
                        null,
                        mContext.getResources().getString(R.string.onboarding_page2_btn_next),
                        mContext.getResources().getString(R.string.onboarding_page3_btn_next),
                        mContext.getResources().getString(R.string.onboarding_page2_btn_exit),
                        false,
                        true
                );

            // ViewPager2 asks only for positions below getItemCount, so normal paging does not
            // reach this null.
            default:
                return null;
        }
    }

    @Override
    public int getItemCount() {
        // This must stay equal to the number of cases handled in createFragment.
        return 3;
    }
}
