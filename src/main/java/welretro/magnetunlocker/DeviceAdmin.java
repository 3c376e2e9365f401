/*
 * Declares a device admin receiver that keeps every default callback unchanged.
 */
package welretro.magnetunlocker;

import android.app.admin.DeviceAdminReceiver;

public class DeviceAdmin extends DeviceAdminReceiver {
}
