/*
 * Switches on the device's light 0 at level 100 through the Nokia UI API.
 */
import com.nokia.mid.ui.DeviceControl;

public class DeviceLights {
    public DeviceLights() {
    }

    public static void flash() {
        DeviceControl.setLights(0, 100);
    }
}
