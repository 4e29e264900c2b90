// Stand-in for Capacitor's PluginCall: the web side's arguments and the way its outcome goes back.
package com.getcapacitor;

public class PluginCall {

  /** Receives the outcome: the resolved data, or null and the rejection's message. */
  public interface Receiver {
    void receive(JSObject result, String rejection);
  }

  private final JSObject data;
  private final Receiver receiver;

  public PluginCall(JSObject data, Receiver receiver) {
    this.data = data;
    this.receiver = receiver;
  }

  public String getString(String name) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : null;
  }

  public JSArray getArray(String name) {
    Object value = data.opt(name);
    return value instanceof JSArray ? (JSArray) value : null;
  }

  public void resolve(JSObject result) {
    receiver.receive(result, null);
  }

  public void reject(String message) {
    receiver.receive(null, message);
  }
}
