/*
 * Button that takes its text colour and background tint from the hosting activity's unit skin.
 * When there is no skin, it falls back to the white text colour and button background colour
 * resources. Every constructor runs init, so inflating the button from XML and creating it in code
 * style it the same way. The colours are fixed once at construction.
 */
package ca.vallania.nee_vo.ui.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.models.Skin;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

public class CustomBrandedButton extends Button {
    Skin skin;

    public CustomBrandedButton(Context context) {
        super(context);
        init(context);
    }

    public CustomBrandedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomBrandedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CustomBrandedButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * The context must be a NeeVoActivity; any other context, such as an application context or a
     * wrapper, makes this cast throw ClassCastException.
     */
    private void init(Context context) {
        skin = ((NeeVoActivity) context).getUnitSkin();

        Drawable drawable = context.getResources().getDrawable(R.drawable.custom_button_branded);

        int textColor = ContextCompat.getColor(context, R.color.color_white);
        int buttonColor = ContextCompat.getColor(context, R.color.button_background_color_orange);

        if (skin != null) {
            textColor = skin.getTextColor();
            buttonColor = skin.getButtonColor();
        }

        this.setTextColor(textColor);
        // SRC mode replaces the drawable's own colours with buttonColor instead of blending with
        // them.
        drawable.setColorFilter(buttonColor, PorterDuff.Mode.SRC);
        this.setBackground(drawable);
    }
}
