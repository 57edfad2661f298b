/*
 * Splash screen shown at launch that moves on to the logged-out screen, LoggedOutActivity. It
 * waits for one of two things: a fixed timer when the Lottie view already has a drawable, or the
 * end of the Lottie animation otherwise.
 */
package ca.vallania.nee_vo.ui.activity;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ca.vallania.nee_vo.R;

import com.airbnb.lottie.LottieAnimationView;

public class AppLaunchActivity extends AppCompatActivity {
    private boolean animationStarted = false;
    private CountDownTimer countDownTimer;

    /**
     * Of the four callbacks, only the end of the animation acts; it starts the next screen.
     */
    private Animator.AnimatorListener lottieAnimation = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            startApp();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place when the window is built.
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar); // Theme for splashscreen

        getWindow().getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                );

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        LottieAnimationView logo = findViewById(R.id.splash_screen);

        // A drawable already present means a fixed 1.5 s wait. With no drawable, the listener
        // waits for the animation to end instead.
        if (logo.getDrawable() != null) {
            setCountDownTimer();
        } else {
            logo.addAnimatorListener(lottieAnimation);
        }



    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && !animationStarted) {
            super.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A splash left before the timer ends opens nothing.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void setCountDownTimer() {
        // Runs 1500 ms in total. The 1000 ms ticks do nothing; only onFinish opens the next
        // screen.
        countDownTimer = new CountDownTimer(1500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                startApp();
            }
        };

        countDownTimer.start();
    }

    private void startApp() {
        Intent intent = new Intent(AppLaunchActivity.this, LoggedOutActivity.class);
        startActivity(intent);
        // Finishing the splash keeps it out of the back stack, so back from the logged-out screen
        // does not return here.
        finish();
    }
}
