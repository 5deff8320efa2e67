/*
 * A broadcast receiver whose onReceive handler takes no action on the intent.
 */
package id.galvoro.alkahfi0011010;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
