/*
 * TextView that shows its text in the Verdana.ttf font from the app assets, but only when inflated
 * from XML through the two-argument constructor and not inside a layout editor; the one- and
 * three-argument constructors keep the default typeface.
 */
package media.audio.mp3.music.player.layouts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setCustomFont();
        }
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reads the font from the assets anew on every call and applies it in the normal style.
     */
    public void setCustomFont() {
        Typeface tf;
        tf = Typeface.createFromAsset(getContext().getAssets(), "Verdana.ttf");
        setTypeface(tf, Typeface.NORMAL);
    }

}
