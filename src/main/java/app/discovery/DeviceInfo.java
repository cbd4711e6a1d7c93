/*
 * Plain holder for one discovered service: its name, service type, IPv4 address (null for
 * removals), port and the sn property.
 */
package app.discovery;

/**
 * 设备信息模型
 */
public class DeviceInfo {
    public String name;
    public String protocol;
    public String ip;
    public int port;
    public String serialNumber;

    public DeviceInfo(String name, String protocol, String ip, int port, String serialNumber) {
        this.name = name;
        this.protocol = protocol;
        this.ip = ip;
        this.port = port;
        this.serialNumber = serialNumber;
    }

    /**
     * Leaves out the serial number; DeviceSearcher uses this text only in its log line.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("name = ");
        sb.append(name);
        sb.append(" protol = ");
        sb.append(protocol);
        sb.append(" ip = ");
        sb.append(ip);
        sb.append(" port = ");
        sb.append(port);
        return sb.toString();
    }
}
