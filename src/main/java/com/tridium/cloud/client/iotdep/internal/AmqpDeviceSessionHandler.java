/*
 * Carries device telemetry over its own AMQP session. The constructor opens the session, openLinks
 * adds a sender on the device's events address, and send queues a task on client.tasks that
 * encodes the payload and sends it with a future as the delivery's context. onDelivery completes
 * that future once the hub settles the delivery. The static send is shared with the auth handler,
 * and openLinks must run before any queued send task runs, because sender is null until then.
 */
package com.tridium.cloud.client.iotdep.internal;

import java.util.concurrent.CompletableFuture;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.Target;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Session;
import org.apache.qpid.proton.message.Message;

class AmqpDeviceSessionHandler
  extends BaseHandler
{
  AmqpDeviceSessionHandler(Session session, AmqpClient client)
  {
    this.session = session;
    this.client = client;
    BaseHandler.setHandler(session, this);
    session.open();
  }

  void openLinks()
  {
    Target target = new Target();
    target.setAddress("/devices/" + client.getConnectionInfo().get("deviceId") + "/messages/events");
    sender = session.sender("telemetry");
    sender.setTarget(target);
    sender.open();
  }

  CompletableFuture<Delivery> send(AmqpMessage message)
  {
    CompletableFuture<Delivery> future = new CompletableFuture<>();
    // Nothing is sent on the caller's thread; the work is added to client.tasks, and the future
    // completes only in onDelivery.
    client.tasks.add(() ->
    {
      Message amqpMessage = Proton.message();
      // The payload goes out unchanged as one binary Data section.
      amqpMessage.setBody(new Data(new Binary(message.getPayload())));
      send(sender, amqpMessage, future);
    });
    return future;
  }

  boolean isConnected()
  {
    // The connection is closed before its links when the hub closes it.
    return sender != null && sender.getLocalState() == EndpointState.ACTIVE
      && sender.getRemoteState() == EndpointState.ACTIVE
      && session.getConnection().getLocalState() == EndpointState.ACTIVE;
  }

  void close()
  {
    // The sender is null when openLinks never ran.
    if (sender != null)
    {
      sender.close();
    }
    session.close();
  }

  ////////////////////////////////////////////////////////////////
  // BaseHandler overrides
  ////////////////////////////////////////////////////////////////

  @Override
  public void onLinkRemoteOpen(Event event)
  {
    // Any link of this session reaching remote open reports connected; only the telemetry sender
    // is ever created here.
    client.connected();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onDelivery(Event event)
  {
    Delivery delivery = event.getDelivery();
    // A delivery still open at the hub is left alone; the event comes again once the hub settles
    // it.
    if (delivery.remotelySettled())
    {
      delivery.settle();
      ((CompletableFuture<Delivery>)delivery.getContext()).complete(delivery);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Package Private
  ////////////////////////////////////////////////////////////////

  static void send(Sender sender, Message message, Object context)
  {
    // Every message is encoded into a fresh buffer of 262144 bytes, and only the first length
    // bytes are sent.
    byte[] buffer = new byte[MAX_MESSAGE_SIZE];
    int length = message.encode(buffer, 0, buffer.length);
    // Tags come from one static counter shared by every instance and both handlers, so they run
    // "0", "1", "2" across all senders.
    Delivery delivery = sender.delivery(String.valueOf(nextTag++).getBytes());
    // onDelivery finds the future here once the hub settles the delivery.
    delivery.setContext(context);
    sender.send(buffer, 0, length);
    // Advancing ends this delivery, so the next send starts a new message instead of appending to
    // this one.
    sender.advance();
  }

  private final Session session;

  private final AmqpClient client;

  /**
   * Null until openLinks runs, which isConnected and close both check.
   */
  private Sender sender;

  private static long nextTag;

  // The hub's limit for one device-to-cloud message.
  private static final int MAX_MESSAGE_SIZE = 256 * 1024;
}
