/*
 * Configures a ProgressDialog in its constructor with the given message, and turns off cancelling
 * by the back key and by an outside touch.
 */
package media.audio.mp3.music.player.database;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner with a message, shown while data or a song loads. It stays until it is dismissed.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
