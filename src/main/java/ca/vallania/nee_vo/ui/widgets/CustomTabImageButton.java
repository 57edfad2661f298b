/*
 * ImageButton whose background is painted with the skin's button colour, taken from the hosting
 * UnitActivity during construction. Without a skin, it keeps whatever background its style or
 * layout gave it.
 */
package ca.vallania.nee_vo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import ca.vallania.nee_vo.services.models.Skin;
import ca.vallania.nee_vo.ui.activity.UnitActivity;

public class CustomTabImageButton extends ImageButton {

    Skin skin;

    public CustomTabImageButton(Context context) {
        super(context);
        init(context);
    }

    public CustomTabImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomTabImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CustomTabImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // This casts to UnitActivity rather than NeeVoActivity, so the button can only be inflated
        // inside a UnitActivity.
        skin = ((UnitActivity) context).getUnitSkin();

        if (skin != null) {
            // setBackgroundColor replaces the background drawable with a plain colour.
            setBackgroundColor(skin.getButtonColor());
        }
    }
}
