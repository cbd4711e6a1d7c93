/*
 * Bridges searcher callbacks to a Flutter event stream. startListening stores the sink and Android
 * Handler, registers with the shared DeviceSearcher and starts it. Each found or removed device
 * becomes a map whose action is add or remove, posted to the Handler so the sink is called on that
 * Handler's thread. stopListening stops the searcher and unregisters.
 */
package app.discovery;

import android.os.Handler;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

import logging.Logger;

/**
 * 设备事件转发到Flutter Dart层
 */
public class DeviceEventForwarder implements DeviceListener {

    // Flutter Dart层接口
    private EventChannel.EventSink eventSink;

    private Handler handler;

    private void emitEvent(Map result) {
        eventSink.success(result);
    }

    /**
     * Events arriving before startListening has set a sink are dropped, not queued.
     */
    private void sendDeviceEvent(String action, DeviceInfo device) {
        if (eventSink != null) {
            Map<String, Object> result = new HashMap<>();
            result.put("action", action);
            result.put("name", device.name);
            result.put("protocol", device.protocol);
            result.put("ip", device.ip);
            result.put("port", device.port);
            result.put("sn", device.serialNumber);
            Logger.info("jmdns sendDeviceEvent:" + device.name);
            handler.post(() -> emitEvent(result));
        }
    }

    @Override
    public void onDeviceRemoved(DeviceInfo device) {
         sendDeviceEvent("remove", device);
    }

    @Override
    public void onDeviceSearched(DeviceInfo device) {
        Logger.info("jmdns onDeviceSearched:" + device.name);
        sendDeviceEvent("add", device);
    }

    public void configure(Map<String, String> props) {
        DeviceSearcher.getInstance().configure(props);
    }

    /**
     * Returns without storing anything when discovery is already running, so a second sink is not
     * attached while a search is active.
     */
    public void startListening(EventChannel.EventSink sink, Handler handler) {
        // 防止重复启动
        if (DiscoveryState.running) {
            return;
        }

        eventSink = sink;
        this.handler = handler;
        DeviceSearcher.getInstance().addListener(this);
        DeviceSearcher.getInstance().start();
    }

    public void stopListening() {
        // 已经停止
        if (!DiscoveryState.running) {
            return;
        }
        
        DeviceSearcher.getInstance().stop();
        DeviceSearcher.getInstance().removeListener(this);
    }
}
