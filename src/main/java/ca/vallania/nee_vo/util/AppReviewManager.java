/*
 * Decides when to ask for a Google Play in-app review and launches that flow. initWith builds a
 * process-wide singleton together with the Play ReviewManager. Each monitor call records the
 * install time on first use and counts launches through AppReviewHelper. The static
 * shouldShowRateDialog prompts only when all three thresholds are met or debug is on: launch
 * count, days since install and days since the last prompt. showDialog then requests review info
 * and launches the flow. When the flow completes, or when the request fails, the current time is
 * saved as the last prompt time, which restarts the remind interval.
 */
package ca.vallania.nee_vo.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Date;

public class AppReviewManager {
    /**
     * Defaults are 10 days since install, 10 launches and 1 day since the last prompt; the chained
     * setters below override them.
     */
    private int installDate = 10;
    private int launchTimes = 10;
    private int remindInterval = 1;

    /**
     * The constructor stores getApplicationContext(), so the singleton holds the application
     * context whatever context is passed in.
     */
    private final Context context;
    private boolean isDebug = false;

    private static AppReviewManager mInstance;
    private static ReviewManager mReviewManager;

    /**
     * Only the first caller's context is used; later calls return the same instance with its
     * thresholds unchanged.
     */
    public static AppReviewManager initWith(Context context) {
        if (mInstance == null) {
            synchronized (AppReviewManager.class) {
                if(mInstance == null) {
                    mInstance = new AppReviewManager(context);
                    mReviewManager = ReviewManagerFactory.create(context);
                }
            }
        }

        return mInstance;
    }

    private AppReviewManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * initWith must have run first, because mInstance is dereferenced directly. When the check
     * passes, the dialog is also scheduled here, so the return value reports that a prompt was
     * started.
     */
    public static boolean shouldShowRateDialog(Activity activity) {
        boolean shouldOpenPrompt = mInstance.isDebug || mInstance.shouldShowRateDialog();

        if (shouldOpenPrompt) {
            Log.d("AppReviewManager", "showDialog - shouldShowRateDialog - request successful");
            mInstance.showRateDialog(activity);
        }

        return shouldOpenPrompt;
    }

     public boolean shouldShowRateDialog(){
        return isOverLaunchTimes() &&
                isOverInstallDate() &&
                isOverRemindDate();
    }

    /**
     * Threshold days are converted to milliseconds in long arithmetic: 10 gives 864,000,000 ms, so
     * an install stamped 9 days ago fails and one stamped 10 days ago passes.
     */
    private static boolean isOverDate(long targetDate, int threshold) {
        return new Date().getTime() - targetDate >= threshold * 24L * 60L * 60L * 1000L;
    }

    public AppReviewManager setLaunchTimes(int launchTimes){
        this.launchTimes = launchTimes;
        return this;
    }

    public AppReviewManager setInstallDays(int installDate) {
        this.installDate = installDate;
        return this;
    }

    public AppReviewManager setRemindInterval(int remindInterval){
        this.remindInterval = remindInterval;
        return this;
    }

    public void monitor(){
        if(AppReviewHelper.isFirstLaunch(context)){
            AppReviewHelper.setInstallDate(context);
        }

        // Every call is counted, including the first, so the default threshold of 10 is met from
        // the tenth monitor call on.
        AppReviewHelper.setLaunchTimes(context, AppReviewHelper.getLaunchTimes(context) + 1);
    }

    public void showRateDialog(final Activity activity) {
        if (!activity.isFinishing()) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one; the review request starts 500 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDialog(activity);
                }
            }, 500);
        }
    }

    private boolean isOverLaunchTimes(){
        return AppReviewHelper.getLaunchTimes(context) >= launchTimes;
    }

    private boolean isOverInstallDate(){
        // If monitor never ran, the install date is 0 (the epoch), so this check passes at once.
        return isOverDate(AppReviewHelper.getInstallDate(context), installDate);
    }

    private boolean isOverRemindDate(){
        return isOverDate(AppReviewHelper.getRemindInterval(context), remindInterval);
    }

    public boolean isDebug() {
        return this.isDebug;
    }

    public AppReviewManager setDebug(boolean debug) {
        this.isDebug = debug;
        return this;
    }

    public void showDialog(Activity activity) {

        // Recreates the review manager from the activity's application context if initWith did not
        // set it.
        if(mReviewManager == null) {
            mReviewManager = ReviewManagerFactory.create(activity.getApplicationContext());
        }

        Task<ReviewInfo> request = mReviewManager.requestReviewFlow();

        // The review UI is launched only from the success branch; a failure still restarts the
        // remind interval.
        request.addOnCompleteListener(task -> {
            if(task.isSuccessful()) {
                Log.d("AppReviewManager", "showDialog - request successful");
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                startReview(activity, mReviewManager, reviewInfo);
            } else {
                // The request failed: log it and postpone the next prompt
                Log.d("AppReviewManager", String.format("showDialog - request failed: %s", task.getException().getMessage()));
                AppReviewHelper.setRemindIntervalDate(context);
            }
        });
    }

    public void startReview(Activity activity, ReviewManager manager, ReviewInfo reviewInfo) {
        // Play decides whether the review UI actually appears; the completion listener fires
        // either way, so the remind time is reset whether or not the user reviewed.
        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);

        flow.addOnCompleteListener((task) -> {
            AppReviewHelper.setRemindIntervalDate(context);
        });
    }
}
