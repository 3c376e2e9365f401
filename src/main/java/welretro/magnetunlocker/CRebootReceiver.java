/*
 * Restarts UnlockerService with its start action after boot completes, but only when the private
 * "Common" preferences hold "Start after reboot" as true.
 */
package welretro.magnetunlocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class CRebootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences cAppPrefs = context.getSharedPreferences("Common", Context.MODE_PRIVATE);
			// A missing flag counts as false; start failures are silently ignored.
			if (cAppPrefs.getBoolean("Start after reboot", false))
				try {
					Intent cIntent = new Intent(context, UnlockerService.class);
					cIntent.setAction(UnlockerService.ACTION_START);
					context.startService(cIntent);
				} catch (Exception e) {
				}
		}
	}
}
