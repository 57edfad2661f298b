/*
 * ImageView that tints its image with the hosting activity's skin button colour, or with the
 * primary text colour resource when there is no skin. All four constructors run the same init, so
 * the tint is set once and later skin changes are not picked up.
 */
package ca.vallania.nee_vo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.models.Skin;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

public class CustomImageView extends ImageView {

    Skin skin;

    public CustomImageView(Context context) {
        super(context);
        init(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Requires a NeeVoActivity context, because the cast throws otherwise.
     */
    private void init(Context context) {
        NeeVoActivity neeVoActivity = (NeeVoActivity)context;
        skin = neeVoActivity.getUnitSkin();

        if (skin != null) {
            // setColorFilter(int) applies the colour with SRC_ATOP, so transparent pixels stay
            // transparent and only the drawn image is recoloured.
            setColorFilter(skin.getButtonColor());
        } else {
            setColorFilter(getResources().getColor(R.color.primary_text_color));
        }
    }

}
