/*
 * Authenticates the device by claims-based security before any telemetry flows. The constructor
 * opens a session with a sender and a receiver, both on the $cbs node, and gives the receiver
 * credit for one message. When the hub opens the sender link, onLinkRemoteOpen sends a put-token
 * request built from the client's connection info. The reply reaches onDelivery: status 200 sets
 * the flag that isConnected reads and calls client.authenticated(); any other status goes to the
 * client's callback handler as an IOException.
 */
package com.tridium.cloud.client.iotdep.internal;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Source;
import org.apache.qpid.proton.amqp.messaging.Target;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Session;
import org.apache.qpid.proton.message.Message;

class AmqpAuthSessionHandler
  extends BaseHandler
{
  AmqpAuthSessionHandler(Session session, AmqpClient client)
  {
    this.session = session;
    this.client = client;
    // Makes this object the session's handler, so the link events of both links created below
    // reach onLinkRemoteOpen and onDelivery.
    BaseHandler.setHandler(session, this);
    session.open();

    Target target = new Target();
    target.setAddress(CBS_ADDRESS);
    sender = session.sender("cbs-sender");
    sender.setTarget(target);
    sender.open();

    Source source = new Source();
    source.setAddress(CBS_ADDRESS);
    receiver = session.receiver("cbs-receiver");
    receiver.setSource(source);
    receiver.open();
    // Credit for exactly one message, the single put-token reply; no further credit is ever issued
    // here.
    receiver.flow(1);
  }

  boolean isConnected()
  {
    return authenticated;
  }

  void close()
  {
    // Cleared first, so isConnected reads false even before the links and session have finished
    // closing.
    authenticated = false;
    sender.close();
    receiver.close();
    session.close();
  }

  ////////////////////////////////////////////////////////////////
  // BaseHandler overrides
  ////////////////////////////////////////////////////////////////

  @Override
  public void onLinkRemoteOpen(Event event)
  {
    // Both links raise remote-open, but only the sender's sends the request, so it goes out once
    // per session.
    if (event.getLink() != sender)
    {
      return;
    }
    // The info must hold hostName, deviceId and sasToken; for "localhost" and "device-1" the name
    // below becomes "localhost/devices/device-1".
    Map<String, String> info = client.getConnectionInfo();
    Message request = Proton.message();
    request.setMessageId(UUID.randomUUID().toString());
    // The hub answers on the link that reply-to names.
    request.setReplyTo(receiver.getName());
    request.setApplicationProperties(new ApplicationProperties(Map.of("operation", "put-token",
      "type", "servicebus.windows.net:sastoken",
      "name", info.get("hostName") + "/devices/" + info.get("deviceId"))));
    request.setBody(new AmqpValue(info.get("sasToken")));
    // Reuses the device handler's encoder with a null context, since this class's onDelivery never
    // reads a delivery's context.
    AmqpDeviceSessionHandler.send(sender, request, null);
  }

  @Override
  public void onDelivery(Event event)
  {
    Delivery delivery = event.getDelivery();
    // Partial deliveries wait until the last frame arrives, so pending() below covers the whole
    // message.
    if (event.getLink() != receiver || delivery.isPartial())
    {
      return;
    }
    byte[] buffer = new byte[delivery.pending()];
    receiver.recv(buffer, 0, buffer.length);
    receiver.advance();
    delivery.settle();

    Message reply = Proton.message();
    reply.decode(buffer, 0, buffer.length);
    Map<?, ?> properties = reply.getApplicationProperties().getValue();
    Object status = properties.get("status-code");
    // The comparison is with an Integer, so a status decoded as another numeric type or a missing
    // status goes to the failure branch; a 401 reply with "Unauthorized" yields "Put-token failed:
    // 401 Unauthorized".
    if (Integer.valueOf(200).equals(status))
    {
      // Set before client.authenticated() is called, so isConnected already reads true inside that
      // call.
      authenticated = true;
      client.authenticated();
    }
    else if (client.getCallbackHandler() != null)
    {
      client.getCallbackHandler().onConnectionLost(client, new IOException(
        "Put-token failed: " + status + ' ' + properties.get("status-description")));
    }
  }

  private final Session session;

  private final AmqpClient client;

  private final Sender sender;

  private final Receiver receiver;

  /**
   * Volatile, so every read sees the last write, from whatever thread; false until a 200 reply and
   * again after close.
   */
  private volatile boolean authenticated;

  private static final String CBS_ADDRESS = "$cbs";
}
