/*
 * Process-wide discovery flag shared by DeviceSearcher and DeviceEventForwarder.
 */
package app.discovery;

// 设备发现运行状态及锁管理
public class DiscoveryState {
    public static boolean running = false;
    public static final Object lock = new Object();
}
