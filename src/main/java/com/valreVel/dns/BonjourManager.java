/*
 * Runs mDNS/DNS-SD work for the app on one background HandlerThread, so service registration,
 * listener changes and lookups happen one at a time in handleMessage. Public request methods check
 * arguments on the caller's thread, then post a message. handleMessage keeps one JmDNS instance,
 * bound to the Wi-Fi address. It also records every registered ServiceInfo and every listener
 * pair, so ensureJmDns can move them to a new instance when the address changes.
 * closeJmDnsIfUnused drops the instance once both records are empty.
 */
package com.valreVel.dns;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.valreVel.util.NetUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.DNSStatefulObject;

/**
 * Singleton obtained through getInstance. Its state is changed from handleMessage, which runs on
 * handlerThread.
 */
public final class BonjourManager
    implements Handler.Callback
{
    /**
     * Starts the looper thread before building the Handler, because the Handler needs that
     * thread's Looper and passes each message to this object's handleMessage.
     */
    public BonjourManager(Context context)
    {
        jmDns = null;
        registeredServices = new ArrayList();
        listenerEntries = new ArrayList();
        this.context = context;
        handlerThread = new HandlerThread("BonjourManager");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }

    /**
     * Both lists must be empty before anything closes. jmDns is cleared even if close throws, so
     * the next ensureJmDns(true) builds a fresh instance.
     */
    public final void closeJmDnsIfUnused()
    {
        if (listenerEntries.size() + registeredServices.size() <= 0 && jmDns != null)
        {
            try
            {
                jmDns.close();
            }
            catch (Exception exception)
            {
                Log.e("BonjourManager", "JmDNS close error", exception);
            }
            jmDns = null;
        }
    }

    /**
     * Returns null without touching jmDns when there is no Wi-Fi address. With create false and no
     * instance it also returns null. An address change rebuilds an existing instance whatever
     * create says.
     */
    public final JmDNS ensureJmDns(boolean create)
    {
        InetAddress inetaddress = NetUtils.getWifiAddress(context);
        if (inetaddress == null)
            return null;
        try
        {
            // (Re)create when missing or when the local address has changed
            if (jmDns == null && create || jmDns != null && !jmDns.getInterface().equals(inetaddress))
            {
                if (jmDns != null)
                    jmDns.close();
                jmDns = JmDNS.create(inetaddress, inetaddress.getHostAddress().replace(".", "-"));
                ArrayList arraylist = new ArrayList();
                Iterator iterator;
                ServiceInfo serviceinfo;
                // Move the known services over to the new instance
                for (iterator = registeredServices.iterator(); iterator.hasNext(); arraylist.add(serviceinfo))
                {
                    // A clone is registered on the new instance. From here on registeredServices
                    // holds the clones rather than the objects callers passed in.
                    serviceinfo = ((ServiceInfo)iterator.next()).clone();
                    jmDns.registerService(serviceinfo);
                    iterator.remove();
                }

                registeredServices = arraylist;
                ServiceListenerEntry servicelistenerentry;
                // The update clause runs after the body assigns the entry, so each recorded
                // listener is re-added to the new instance.
                for (iterator = listenerEntries.iterator(); iterator.hasNext(); jmDns.addServiceListener(servicelistenerentry.serviceName, servicelistenerentry.listener))
                    servicelistenerentry = (ServiceListenerEntry)iterator.next();

            }
        }
        catch (Exception exception)
        {
            Log.e("BonjourManager", "JmDNS create error", exception);
            // Errors are caught as well as Exceptions, and both leave jmDns null so callers see
            // the failure as a null return.
            jmDns = null;
        }
        catch (Error error)
        {
            Log.e("BonjourManager", "JmDNS create error", error);
            jmDns = null;
        }
        return jmDns;
    }

    /**
     * Locks the class so two callers can't create two instances. The application context is stored
     * in place of the caller's context.
     */
    public static final BonjourManager getInstance(Context context)
    {
        synchronized (BonjourManager.class)
        {
            if (instance == null)
                instance = new BonjourManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Does nothing before getInstance has run, so it never creates the manager.
     */
    public static void refresh()
    {
        synchronized (BonjourManager.class)
        {
            BonjourManager manager = instance;
            if (manager != null)
                manager.scheduleRefresh();
        }
    }

    /**
     * The refresh runs as ensureJmDns(false) on the handler thread, so it only rebinds an existing
     * instance and never creates one.
     */
    public final void scheduleRefresh()
    {
        handler.sendMessage(handler.obtainMessage(REFRESH_NETWORK));
    }

    @Override
    public boolean handleMessage(Message message)
    {
        // Only one of serviceinfo and servicelistenerentry is set, according to the type of
        // message.obj; both stay null for any other object.
        Object obj = message.obj;
        ServiceInfo serviceinfo = null;
        ServiceListenerEntry servicelistenerentry = null;
        if (obj instanceof ServiceInfo)
            serviceinfo = (ServiceInfo)obj;
        else if (obj instanceof ServiceListenerEntry)
            servicelistenerentry = (ServiceListenerEntry)obj;
        switch (message.what)
        {
        case REGISTER_SERVICE:
        {
            // The duplicate check comes before ensureJmDns(true), so a repeated request does not
            // create an instance.
            if (registeredServices.contains(serviceinfo))
                break;
            JmDNS jmdns = ensureJmDns(true);
            if (jmdns == null)
            {
                Log.e("BonjourManager", "REGISTER_SERVICE: null JmDNS");
                break;
            }
            try
            {
                // The service is added to the list before registerService, so it stays recorded
                // (and is carried to a rebuilt instance) even if that call throws.
                registeredServices.add(serviceinfo);
                jmdns.registerService(serviceinfo);
            }
            catch (Exception exception)
            {
                Log.e("BonjourManager", "registerService error", exception);
            }
            break;
        }

        case UNREGISTER_SERVICE:
        {
            if (!registeredServices.contains(serviceinfo))
                break;
            // Passes false so unregistering never creates an instance just to remove something.
            JmDNS jmdns = ensureJmDns(false);
            if (jmdns == null)
            {
                Log.e("BonjourManager", "UNREGISTER_SERVICE: null JmDNS");
                break;
            }
            try
            {
                jmdns.unregisterService(serviceinfo);
                registeredServices.remove(serviceinfo);
                // The list entry goes after a successful unregister, so closing can happen on the
                // last removal.
                closeJmDnsIfUnused();
            }
            catch (Exception exception)
            {
                Log.e("BonjourManager", "unregisterService error", exception);
            }
            break;
        }

        case ADD_LISTENER:
        {
            JmDNS jmdns = ensureJmDns(true);
            if (jmdns == null)
            {
                Log.e("BonjourManager", "ADD_LISTENER called with null JmDNS");
                break;
            }
            try
            {
                // arg1 is 1 from addServiceListener. A pair already recorded is removed from JmDNS
                // first, so re-adding it does not attach it twice.
                if (message.arg1 == 1 && listenerEntries.contains(servicelistenerentry))
                    jmdns.removeServiceListener(servicelistenerentry.serviceName, servicelistenerentry.listener);
                jmdns.addServiceListener(servicelistenerentry.serviceName, servicelistenerentry.listener);
                // contains uses ServiceListenerEntry.equals, so equal pairs are recorded once.
                if (!listenerEntries.contains(servicelistenerentry))
                    listenerEntries.add(servicelistenerentry);
            }
            catch (Exception exception)
            {
                Log.e("BonjourManager", "addServiceListener error", exception);
            }
            break;
        }

        case REMOVE_LISTENER:
        {
            JmDNS jmdns = ensureJmDns(false);
            if (jmdns == null)
            {
                Log.e("BonjourManager", "REMOVE_LISTENER: null JmDNS");
                break;
            }
            try
            {
                jmdns.removeServiceListener(servicelistenerentry.serviceName, servicelistenerentry.listener);
                listenerEntries.remove(servicelistenerentry);
                closeJmDnsIfUnused();
            }
            catch (Exception exception)
            {
                Log.e("BonjourManager", "removeServiceListener error", exception);
            }
            break;
        }

        case NUDGE_SERVICE:
        {
            JmDNS jmdns = ensureJmDns(false);
            if (jmdns == null)
            {
                Log.e("BonjourManager", "NUDGE_SERVICE: null JmDNS");
                break;
            }
            try
            {
                // Re-announce the service by unregistering and registering it again
                if (((DNSStatefulObject)serviceinfo).getDns() == jmdns)
                {
                    jmdns.unregisterService(serviceinfo);
                    // The two-second sleep blocks the handler thread, so every message queued
                    // behind this one waits that long.
                    SystemClock.sleep(2000L);
                    jmdns.registerService(serviceinfo);
                }
            }
            catch (Exception exception)
            {
                Log.e("BonjourManager", "nudge error", exception);
            }
            break;
        }

        case REFRESH_NETWORK:
        {
            ensureJmDns(false);
            break;
        }

        case REQUEST_INFO:
        {
            JmDNS jmdns = ensureJmDns(false);
            if (jmdns == null)
            {
                Log.e("BonjourManager", "REQUEST_INFO: null JmDNS");
                break;
            }
            try
            {
                // The third argument, true, asks JmDNS to keep resolving persistently rather than
                // make a single request.
                jmdns.requestServiceInfo(serviceinfo.getType(), serviceinfo.getName(), true);
            }
            catch (Exception exception)
            {
                Log.e("BonjourManager", "requestServiceInfo error", exception);
            }
            break;
        }

        default:
            // Returning false for an unknown code lets the Handler fall back to its own
            // handleMessage.
            return false;
        }
        return true;
    }

    /**
     * Each call wraps the pair in a new entry object; equals on name and listener matches it to
     * entries already recorded.
     */
    public void addServiceListener(String serviceName, ServiceListener servicelistener)
    {
        if (serviceName == null || servicelistener == null)
        {
            throw new IllegalArgumentException("null argument");
        } else
        {
            ServiceListenerEntry servicelistenerentry = new ServiceListenerEntry(serviceName, servicelistener);
            handler.sendMessage(handler.obtainMessage(ADD_LISTENER, 1, 0, servicelistenerentry));
            return;
        }
    }

    public void nudgeService(ServiceInfo serviceinfo)
    {
        if (serviceinfo == null)
        {
            throw new IllegalArgumentException("null argument");
        } else
        {
            handler.sendMessage(handler.obtainMessage(NUDGE_SERVICE, serviceinfo));
            return;
        }
    }

    public void registerService(ServiceInfo serviceinfo)
    {
        if (serviceinfo == null)
        {
            throw new IllegalArgumentException("null argument");
        } else
        {
            handler.sendMessage(handler.obtainMessage(REGISTER_SERVICE, serviceinfo));
            return;
        }
    }

    public void removeServiceListener(String serviceName, ServiceListener servicelistener)
    {
        if (serviceName == null || servicelistener == null)
        {
            throw new IllegalArgumentException("null argument");
        } else
        {
            ServiceListenerEntry servicelistenerentry = new ServiceListenerEntry(serviceName, servicelistener);
            handler.sendMessage(handler.obtainMessage(REMOVE_LISTENER, servicelistenerentry));
            return;
        }
    }

    public void requestServiceInfo(ServiceEvent serviceevent)
    {
        // No null check here: serviceevent is dereferenced on the caller's thread before the
        // message is posted.
        handler.sendMessage(handler.obtainMessage(REQUEST_INFO, serviceevent.getInfo()));
    }

    public void unregisterService(ServiceInfo serviceinfo)
    {
        if (serviceinfo == null)
        {
            throw new IllegalArgumentException("null argument");
        } else
        {
            handler.sendMessage(handler.obtainMessage(UNREGISTER_SERVICE, serviceinfo));
            return;
        }
    }

    /**
     * Pairs a service type string with its listener so the pair can be stored, compared and
     * replayed on a new JmDNS instance.
     */
    public static class ServiceListenerEntry
    {

        public ServiceListenerEntry(String serviceName, ServiceListener listener)
        {
            this.serviceName = serviceName;
            this.listener = listener;
        }

        @Override
        public final boolean equals(Object o)
        {
            if (o instanceof ServiceListenerEntry)
            {
                ServiceListenerEntry servicelistenerentry = (ServiceListenerEntry)o;
                if (serviceName.equals(servicelistenerentry.serviceName) && listener.equals(servicelistenerentry.listener))
                    return true;
            }
            return false;
        }

        public String serviceName;
        public ServiceListener listener;
    }

    /**
     * Codes for Message.what, shared by the posting methods and handleMessage.
     */
    private static final int ADD_LISTENER = 3;
    private static final int NUDGE_SERVICE = 5;
    private static final int REFRESH_NETWORK = 6;
    private static final int REGISTER_SERVICE = 1;
    private static final int REMOVE_LISTENER = 4;
    private static final int REQUEST_INFO = 7;
    private static final int UNREGISTER_SERVICE = 2;
    /**
     * Set by getInstance under the class lock. refresh reads it under the same lock.
     */
    public static BonjourManager instance = null;
    public Context context;
    public Handler handler;
    public HandlerThread handlerThread;
    public JmDNS jmDns;
    /**
     * Holds ServiceListenerEntry objects; an element is added only on the handler thread.
     */
    public ArrayList listenerEntries;
    /**
     * Holds ServiceInfo objects registered through this manager; ensureJmDns swaps this list for
     * one of clones.
     */
    public ArrayList registeredServices;

}
