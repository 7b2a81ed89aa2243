// Stand-in for org.alljoyn.bus.BusAttachment (AllJoyn, not served): the app's connection to the
// AllJoyn bus. No bus runs on this machine, so joining a session fails with BUS_NOT_CONNECTED and
// nothing reaches a sink.
package org.alljoyn.bus;

public class BusAttachment {

  public Status joinSession(String sessionHost, short sessionPort, Mutable.IntegerValue sessionId,
      SessionOpts opts, SessionListener listener) {
    return Status.BUS_NOT_CONNECTED;
  }

  public Status leaveSession(int sessionId) {
    return Status.BUS_NOT_CONNECTED;
  }

  public Status setLinkTimeout(int sessionId, Mutable.IntegerValue linkTimeout) {
    return Status.BUS_NOT_CONNECTED;
  }

  public ProxyBusObject getProxyBusObject(String busName, String objPath, int sessionId, Class<?>[] busInterfaces) {
    return new ProxyBusObject(objPath);
  }

  public Status registerBusObject(BusObject busObj, String objPath) {
    return Status.BUS_NOT_CONNECTED;
  }

  public void unregisterBusObject(BusObject busObject) {
  }

  public Status registerSignalHandlers(Object obj) {
    return Status.BUS_NOT_CONNECTED;
  }

  public void unregisterSignalHandlers(Object obj) {
  }

  public MessageContext getMessageContext() {
    return new MessageContext();
  }
}
