/*
 * Runs mDNS discovery through jmDNS as one process-wide instance and fans results out to
 * registered DeviceListeners. configure must come first, since it sets the own name to skip and
 * the service type to browse. start and stop flip DiscoveryState.running under a lock and queue
 * the actual JmDNS create or close on one background thread, so those run in call order. jmDNS
 * calls serviceAdded, which asks for resolution; the resolved and removed callbacks then build a
 * DeviceInfo and notify every listener.
 */
package app.discovery;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;

/**
 * 设备搜索功能
 */
public class DeviceSearcher extends BaseSearcher {
    /**
     * Guards DiscoveryState.running so a check and its update in start or stop cannot interleave.
     */
    private static final Object stateLock = new Object();
    /**
     * Accessed only while synchronized on the set itself, because dispatch iterates it from jmDNS
     * callbacks while callers add and remove.
     */
    protected Set<DeviceListener> listeners;

    // 单线程线程池，确保发现任务串行执行
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private javax.jmdns.ServiceListener jmdnsListener;

    /**
     * 单例持有者（线程安全延迟初始化）
     */
    private static class InstanceHolder {
        /**
         * Created on the first getInstance call through holder-class loading; the constructor is
         * private, so this is the only instance.
         */
        private static final DeviceSearcher instance = new DeviceSearcher();
    }

    public static synchronized DeviceSearcher getInstance() {
        return InstanceHolder.instance;
    }

    private DeviceSearcher() {
        listeners = new HashSet<>();
    }

    private class ServiceListener implements javax.jmdns.ServiceListener {
        @Override
        public void serviceResolved(ServiceEvent event) {
            dispatchDeviceEvent(event, true);
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            // An added event may not yet carry addresses or a port; requesting the info makes
            // jmDNS resolve it and later call serviceResolved, which is where an add is reported.
            jmdns.requestServiceInfo(event.getType(), event.getName());
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            dispatchDeviceEvent(event, false);
        }
    }

    /**
     * 处理设备事件 添加，删除
     * @param event jmdns事件
     * @param isAdded true=发现设备，false=移除设备
     */
    private void dispatchDeviceEvent(ServiceEvent event, boolean isAdded) {
        // Events whose getInfo() is null are dropped, because every reported field below is read
        // from it.
        if (event == null || event.getInfo() == null) {
            return;
        }

        // 跳过当前设备自身
        if (deviceName.equals(event.getName())) {
            return;
        }

        ServiceInfo serviceInfo = event.getInfo();

        // 获取设备序列号
        String serialNumber = serviceInfo.getPropertyString("sn");

        String ip = null;
        // 获取IPv4地址
        String[] hostAddresses = serviceInfo.getHostAddresses();
        for (String hostName : hostAddresses) {
            try {
                InetAddress hostAddr = InetAddress.getByName(hostName);
                if (hostAddr instanceof Inet4Address) {
                    ip = hostAddr.getHostAddress();
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A device with no IPv4 address is not reported as added. jmDNS reports a removal with
        // an info that has no addresses, so a removal is reported without one.
        if (ip == null && isAdded) {
            Logger.error("No IPv4 address found, skip this device.");
            return;
        }

        int port = serviceInfo.getPort();
        String name = serviceInfo.getName();

        DeviceInfo deviceInfo = new DeviceInfo(name, event.getType(), ip, port, serialNumber);

        Logger.info("jmdns event: " + deviceInfo.toString());

        // Listeners run while the set lock is held, so addListener and removeListener wait until
        // every listener has handled this event.
        synchronized (listeners) {
            for (DeviceListener listener : listeners) {
                if (isAdded) {
                    listener.onDeviceSearched(deviceInfo);
                } else {
                    listener.onDeviceRemoved(deviceInfo);
                }
            }
        }
    }

    @Override
    public void configure(Map<String, String> props) {
        Logger.info("jmdns init");

        super.configure(props);

        // Both values are replaced even when the key is absent, in which case they become null;
        // the base-class default protocolName survives only if configure is never called.
        deviceName = props.get("deviceName");
        protocolName = props.get("protocolName");
    }

    public void addListener(DeviceListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(DeviceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * 启动设备发现
     */
    public void start() {
        synchronized (stateLock) {
            if (DiscoveryState.running) {
                Logger.info("Already started");
                return;
            }

            DiscoveryState.running = true;
        }

        // Runs on the single executor thread, so a stop queued right after this start still runs
        // after JmDNS has been created.
        executor.execute(this::startSearch);
    }

    private void startSearch() {
        try {
            InetAddress localIp = getLocalAddress();
            // Each failure path clears the running flag so that a later start call can retry.
            if (localIp == null) {
                Logger.error("jmdns start failed, localIp is null");
                synchronized (stateLock) {
                    DiscoveryState.running = false;
                }
                return;
            }

            jmdns = JmDNS.create(localIp);
            Logger.info("jmdns HHDeviceClientSearcher start, ip: " + localIp.toString() + ", protocolName: " + protocolName);
            jmdnsListener = new ServiceListener();
            // Registering the listener is what begins browsing for protocolName; the same type and
            // listener are used to unregister in stopSearch.
            jmdns.addServiceListener(protocolName, jmdnsListener);
        } catch (IOException e) {
            Logger.error("jmdns start error: " + e.getMessage());
            e.printStackTrace();

            synchronized (stateLock) {
                DiscoveryState.running = false;
            }
        }
    }

    /**
     * 停止设备发现
     */
    public void stop() {
        synchronized (stateLock) {
            if (!DiscoveryState.running) {
                return;
            }

            // The flag is cleared before teardown runs, so a start issued meanwhile is accepted
            // and its startSearch is queued behind this stopSearch.
            DiscoveryState.running = false;
        }

        executor.execute(this::stopSearch);
    }

    private void stopSearch() {
        if (jmdns != null && jmdnsListener != null) {
            jmdns.removeServiceListener(protocolName, jmdnsListener);
        }

        Logger.info("jmdns HHDeviceClientSearcher stop");

        try {
            if (jmdns != null) {
                 jmdns.close();
                 jmdns = null;
            }
        } catch (IOException e) {
            Logger.error("jmdns close error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
