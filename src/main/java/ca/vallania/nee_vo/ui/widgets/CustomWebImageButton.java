/*
 * ImageButton that tints its image with the hosting NeeVoActivity's skin button colour at
 * construction time. Without a skin, no filter is set here and the image keeps its own colours.
 */
package ca.vallania.nee_vo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import ca.vallania.nee_vo.services.models.Skin;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

public class CustomWebImageButton extends ImageButton {

    Skin skin;

    public CustomWebImageButton(Context context) {
        super(context);
        init(context);
    }

    public CustomWebImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomWebImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CustomWebImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // The context must be a NeeVoActivity, or the cast throws.
        skin = ((NeeVoActivity) context).getUnitSkin();

        if (skin != null) {
            setColorFilter(skin.getButtonColor());
        }
    }
}
