/*
 * Watches Wi-Fi and connectivity broadcasts and turns them into connected or disconnected events,
 * each marked with whether the network is a known access point, for a Flutter event sink. It is
 * one shared instance. register must run before startCheck or any broadcast, because it sets the
 * Wi-Fi and connectivity managers that both paths use. startCheck stores the sink and handler and
 * reports the current state once. Later changes arrive through NetworkChangeReceiver, which
 * decides the access-point flag from the Wi-Fi gateway address. A connected network that is not an
 * access point is reported with isAp false, and the process is unbound from any specific network.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

public class NetworkStateMonitor {

    private static NetworkStateMonitor instance;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private NetworkChangeReceiver receiver;
    private EventChannel.EventSink eventSink;

    private Handler handler;

    // 1: connected to an access point, 2: connected to another network, -1: disconnected
    private int state;

    /**
     * Passing null to bindProcessToNetwork clears any binding, so process traffic follows the
     * system default network again.
     */
    private void resetToDefaultNetwork(){
        Log.e("devlog", "changeNetworkToDefault::::::::::::::");
        connectivityManager.bindProcessToNetwork(null);
    }

    /**
     * Created lazily on the first call. Every later call returns that same object.
     */
    public static NetworkStateMonitor getInstance(){
        if(instance==null){
            Log.e("devlog", "init instance::::::::::::::::::::::");
            instance = new NetworkStateMonitor();
        }
        Log.e("devlog", "got instance::::::::::::::::::::" + (instance==null? "true": "false"));
        return instance;
    }

    // True when the Wi-Fi gateway is one of the known access-point addresses.
    private boolean isHotspotGateway(){
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if(dhcpInfo==null){
            return false;
        }
        int gateway = dhcpInfo.gateway;
        // The gateway int holds the first octet in its lowest byte, so the bytes are masked and
        // shifted out from low to high. For example, 0x04030201 formats as 1.2.3.4.
        String gatewayStr = String.format("%d.%d.%d.%d", (gateway & 0xFF), (gateway >> 8 & 0xFF), (gateway >> 16 & 0xFF) , (gateway >> 24 & 0xFF));

        Log.e("devlog", "ConnectivityManager.gatewayStr::::::::::::" + gatewayStr + ":::" + gateway);

        // This is an exact string match against three fixed gateways. Any other gateway counts as
        // not an access point.
        return gatewayStr.equals("192.168.42.1") || gatewayStr.equals("192.168.43.1") || gatewayStr.equals("192.168.45.1");
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // For Wi-Fi link changes, only the CONNECTED and DISCONNECTED detailed states are
            // acted on. Intermediate states such as CONNECTING are ignored.
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                String state = info.getDetailedState().toString();
                Log.e("devlog", "ConnectivityManager.NETWORK_STATE_CHANGED_ACTION::::::::::::" + state);
                if(state.equals("CONNECTED")){
                    // If Wi-Fi is connected but there is no active network, it is treated as an
                    // access point without checking the gateway.
                    if(connectivityManager.getActiveNetworkInfo()==null){
                        Log.e("devlog", "getActiveNetworkInfo is null::::::::::::");
                        NetworkStateMonitor.this.sendConnected(true);
                    }else{
                        Log.e("devlog", "getActiveNetworkInfo is not NULL::::::::::::");
                        if(!isHotspotGateway()){
                            NetworkStateMonitor.this.sendConnected(false);
                            resetToDefaultNetwork();
                        } else {
                            NetworkStateMonitor.this.sendConnected(true);
                        }
                    }
                }else if(state.equals("DISCONNECTED")){
                    NetworkStateMonitor.this.sendDisconnected();
                }
            }else if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
                // Only the disabled state is reported here. Re-enabling Wi-Fi produces no event
                // until a later connect broadcast.
                if(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)==WifiManager.WIFI_STATE_DISABLED){
                    NetworkStateMonitor.this.sendDisconnected();
                }
            }else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                Log.e("devlog", "ConnectivityManager.CONNECTIVITY_ACTION::::::::::::");
                // In both branches the gateway decides the access-point flag. The difference is
                // that a non-access-point gateway with no active network counts as disconnected.
                if(connectivityManager.getActiveNetworkInfo()==null){
                    Log.e("devlog", "ConnectivityManager.CONNECTIVITY_ACTION network is null::::::::::::");
                    if(isHotspotGateway()) {
                        NetworkStateMonitor.this.sendConnected(true);
                    }else{
                        NetworkStateMonitor.this.sendDisconnected();
                    }
                }else{
                    if(isHotspotGateway()) {
                        NetworkStateMonitor.this.sendConnected(true);
                    }else{
                        NetworkStateMonitor.this.sendConnected(false);
                        resetToDefaultNetwork();
                    }
                }

            }

        }
    }


    // The sink is read when the posted task runs, so events posted before detachSink are dropped.
    private void emitDisconnected(Map map){
         if(eventSink!=null) eventSink.success(map);
    }

    private void emitConnected(Map map){
        if(eventSink!=null) eventSink.success(map);
    }

    private void sendDisconnected(){

        Map map = new HashMap();
        map.put("state", false);
        map.put("isAp", false);

        // The state field is updated even when no sink is attached.
        this.state = -1;

        // Without both a sink and a handler the event is simply not sent, and nothing is queued
        // for later.
        if(eventSink!=null && this.handler!=null){
            // Posting runs eventSink.success on the handler's thread rather than on the broadcast
            // thread.
            handler.post(() -> NetworkStateMonitor.this.emitDisconnected(map));
        }

    }

    private void sendConnected(boolean isHotspot){
        Log.e("devlog", "sendNetworkOK ok::::::::::::" + isHotspot);
        Map map = new HashMap();
        map.put("state", true);
        map.put("isAp", isHotspot);

        this.state = isHotspot? 1:2;

        if(eventSink!=null && this.handler!=null){
            handler.post(() -> NetworkStateMonitor.this.emitConnected(map));
        }
    }

    public void register(Context context){

        // Both managers are later dereferenced without null checks, so this must run before
        // startCheck or before any broadcast arrives.
        this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        this.receiver = new NetworkChangeReceiver();
        context.registerReceiver(this.receiver, filter);

        Log.e("devlog", "registerReceiver 33333::::::::::::::::::::");
    }

    public void startCheck(Context context, EventChannel.EventSink eventSink, Handler handler){
        Log.e("devlog", "startCheck 1111::::::::::::::::::::");
        this.eventSink = eventSink;
        this.handler = handler;

        if(connectivityManager.getActiveNetworkInfo()==null){
            Log.e("devlog", "ConnectivityManager.CONNECTIVITY_ACTION network is null::::::::::::");

            if(isHotspotGateway()) {
                sendConnected(true);
            }else{
                sendDisconnected();
            }
        }else{

            // Here an active network is reported as non-access-point without consulting the
            // gateway, unlike the receiver's CONNECTIVITY_ACTION path.
            sendConnected(false);
            resetToDefaultNetwork();
        }
    }

    public void detachSink(Context context){
        // Only the sink is cleared. The receiver stays registered, so broadcasts still update the
        // state field.
        this.eventSink = null;
    }

    public void unregister(Context context){
        // Returns early when register was never called, since there is no receiver to remove.
        if(this.receiver==null){
            return;
        }
        Log.e("devlog", "unregisterReceiver 33333::::::::::::::::::::");
        context.unregisterReceiver(this.receiver);
    }

}
