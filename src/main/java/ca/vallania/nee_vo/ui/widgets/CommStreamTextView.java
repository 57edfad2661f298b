package ca.vallania.nee_vo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view of the campaign banner on the branded unit screen. The fragment sets its text, with
 * an ImageSpan link icon when the campaign has a URL, its colour and its click listener.
 */
public class CommStreamTextView extends TextView {

    public CommStreamTextView(Context context) {
        super(context);
    }

    public CommStreamTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The three constructors let the view be built in code or inflated from XML, with or without a
     * default style attribute.
     */
    public CommStreamTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
