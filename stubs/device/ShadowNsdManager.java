/*
 * Stand-in for the device's network service discovery (Android's NsdManager and the system service behind it, which
 * Robolectric lacks: its own shadow finds nothing). A Robolectric shadow (src/test/resources/robolectric.properties)
 * of the calls the program makes: discoverServices, resolveService and stopServiceDiscovery. They answer from
 * multicast DNS with the served JmDNS on the device's Wi-Fi address (without Wi-Fi, discovery finds nothing), and call
 * the listeners as Android does, in order, on a thread of the manager's own. JmDNS is opened for the first discovery
 * or resolve and closed when no discovery runs.
 */
package device;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

@Implements(NsdManager.class)
public class ShadowNsdManager {

    @RealObject
    private NsdManager realObject;

    /** The manager's thread: JmDNS is used and the listeners are called only here. */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NsdManager");
        t.setDaemon(true);
        return t;
    });
    /** Each running discovery, by the program's listener. */
    private final Map<NsdManager.DiscoveryListener, Discovery> discoveries = Collections.synchronizedMap(new HashMap<>());
    private JmDNS jmdns;

    /** One discovery: reports the services of its type that JmDNS finds or loses while it runs. */
    private final class Discovery implements ServiceListener {
        final String serviceType, type;
        final NsdManager.DiscoveryListener listener;

        Discovery(String serviceType, NsdManager.DiscoveryListener listener) {
            this.serviceType = serviceType;
            this.type = serviceType.endsWith(".") ? serviceType : serviceType + ".";
            this.listener = listener;
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            report(() -> listener.onServiceFound(new NsdServiceInfo(event.getName(), type)));
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            report(() -> listener.onServiceLost(new NsdServiceInfo(event.getName(), type)));
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
        }

        /** Calls the listener on the manager's thread while this discovery runs. */
        private void report(Runnable call) {
            thread.execute(() -> {
                if (discoveries.get(listener) == this) call.run();
            });
        }
    }

    @Implementation
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        if (listener == null) throw new IllegalArgumentException("listener cannot be null");
        if (protocolType != NsdManager.PROTOCOL_DNS_SD) throw new IllegalArgumentException("Unsupported protocol");
        Discovery discovery = new Discovery(serviceType, listener);
        synchronized (discoveries) {
            if (discoveries.containsKey(listener)) throw new IllegalArgumentException("listener already in use");
            discoveries.put(listener, discovery);
        }
        thread.execute(() -> {
            listener.onDiscoveryStarted(serviceType);
            JmDNS j = jmdns();
            if (j != null) {
                j.addServiceListener(discovery.type + "local.", discovery);
            }
        });
    }

    @Implementation
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        Discovery discovery = discoveries.get(listener);
        if (discovery == null) throw new IllegalArgumentException("listener not registered");
        thread.execute(() -> {
            discoveries.remove(listener);
            if (jmdns != null) {
                jmdns.removeServiceListener(discovery.type + "local.", discovery);
            }
            closeIfIdle();
            listener.onDiscoveryStopped(discovery.serviceType);
        });
    }

    @Implementation
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        if (listener == null) throw new IllegalArgumentException("listener cannot be null");
        thread.execute(() -> {
            JmDNS j = jmdns();
            String type = serviceInfo.getServiceType().endsWith(".") ? serviceInfo.getServiceType() : serviceInfo.getServiceType() + ".";
            ServiceInfo info = j == null ? null : j.getServiceInfo(type + "local.", serviceInfo.getServiceName(), 5000);
            closeIfIdle();
            if (info == null || info.getInet4Addresses().length == 0) {
                listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR);
                return;
            }
            NsdServiceInfo resolved = new NsdServiceInfo(info.getName(), serviceInfo.getServiceType());
            resolved.setHost(info.getInet4Addresses()[0]);
            resolved.setPort(info.getPort());
            for (Enumeration<String> keys = info.getPropertyNames(); keys.hasMoreElements();) {
                String key = keys.nextElement();
                resolved.setAttribute(key, info.getPropertyBytes(key));
            }
            listener.onServiceResolved(resolved);
        });
    }

    /** JmDNS on the device's Wi-Fi address, opened when first needed; null without Wi-Fi. */
    private JmDNS jmdns() {
        if (jmdns == null) {
            try {
                Field field = NsdManager.class.getDeclaredField("mContext");
                field.setAccessible(true);
                Context context = (Context) field.get(realObject);
                int ip = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
                if (ip == 0) return null;
                jmdns = JmDNS.create(InetAddress.getByAddress(new byte[] {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)}), "android-nsd");
            } catch (IOException | ReflectiveOperationException e) {
                return null;
            }
        }
        return jmdns;
    }

    private void closeIfIdle() {
        if (jmdns != null && discoveries.isEmpty()) {
            try {
                jmdns.close();
            } catch (IOException e) {
                // closed anyway
            }
            jmdns = null;
        }
    }
}
