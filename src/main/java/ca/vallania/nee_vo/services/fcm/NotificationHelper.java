/*
 * Shows an alert inside a running activity as a card toast instead of a system notification. It
 * reads the AlertText and DisplayName extras that FCMService puts in its broadcast.
 */
package ca.vallania.nee_vo.services.fcm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.github.johnpersano.supertoasts.util.Style;

public class NotificationHelper {
    /**
     * Shows an in-app banner for a received notification.
     */
    public static void ShowNotificationBanner(Activity activity, Intent intent, OnClickWrapper onClickWrapper) {
        String message = intent.getStringExtra("AlertText");
        // A missing DisplayName formats as "null: ..." because String.format prints null for %s.
        String text = String.format("%s: %s", intent.getStringExtra("DisplayName"), message);

        SuperToast.Animations animations = SuperToast.Animations.POPUP;
        Style style = Style.getStyle(Style.BLUE, animations);
        SuperCardToast toast = new SuperCardToast(activity, SuperToast.Type.BUTTON, style);
        toast.setDuration(4500);
        toast.setText(text);
        toast.setButtonIcon(SuperToast.Icon.Light.INFO, "");
        toast.setBackground(SuperToast.Background.ORANGE);
        toast.setTextColor(Color.WHITE);
        toast.setOnClickWrapper(onClickWrapper, intent);
        toast.show();
    }

}
