/*
 * Button that draws its text in the Verdana.ttf font from the app assets, but only when inflated
 * from XML through the two-argument constructor and not in a layout editor; the other two
 * constructors keep the default typeface.
 */
package media.audio.mp3.music.player.layouts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setCustomFont();
        }
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reads the font from the assets again on every call and applies it in the normal style.
     */
    public void setCustomFont() {
        Typeface tf;
        tf = Typeface.createFromAsset(getContext().getAssets(), "Verdana.ttf");
        setTypeface(tf, Typeface.NORMAL);
    }

}
