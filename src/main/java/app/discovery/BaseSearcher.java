/*
 * Shared base for the mDNS searcher: holds the JmDNS instance, the service type to browse and this
 * device's own name, and finds the local IPv4 address that a subclass binds JmDNS to.
 */
package app.discovery;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Map;

import logging.Logger;

/**
 * 设备搜索基类，基于jmDNS实现
 */
public abstract class BaseSearcher {
    protected javax.jmdns.JmDNS jmdns;

    protected String protocolName = "_hhclient._tcp.local.";

    protected String deviceName;

    /**
     * 获取本地IPv4地址
     * @return InetAddress
     */
    protected InetAddress getLocalAddress() {
        // wlan1 is consulted only when wlan0 does not exist at all; the first non-loopback IPv4
        // address of that one interface is returned, and null comes back when none qualifies or
        // the lookup throws.
        try {
            // wlan0
            NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");
            if (networkInterface == null) {
                // wlan1
                networkInterface = NetworkInterface.getByName("wlan1");
            }

            if (networkInterface != null) {
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            Logger.info("getLocalIp error::::::::");
            e.printStackTrace();
        }

        return null;
    }

    public void configure(Map<String, String> props) {}
}
