/*
 * Callbacks for a device found or removed during discovery.
 */
package app.discovery;

public interface DeviceListener {
    void onDeviceSearched(DeviceInfo device);

    void onDeviceRemoved(DeviceInfo device);
}
