package com.tridium.cloud.client.iotdep.internal;

import com.tridium.crypto.core.io.CoreCryptoManager;

import iothub.IotHubStandIn;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class AmqpClientExample
{
  /**
   * Against the hub stand-in: arguments are the mode (amqp or ws), the SAS token and the messages.
   */
  public static void main(String[] args)
    throws Exception
  {
    // CoreCryptoManager.getUserTrustStore reads these properties, so they are set before the
    // client connects.
    System.setProperty(CoreCryptoManager.USER_TRUST_STORE, IotHubStandIn.KEY_STORE);
    System.setProperty(CoreCryptoManager.USER_TRUST_STORE + "Password", IotHubStandIn.PASSWORD);
    IotHubStandIn hub = new IotHubStandIn(HUB_TOKEN);
    hub.start();
    // The value "ws" selects WebSockets; any other mode gives plain AMQP.
    AmqpClient client = new AmqpClient(args[0].equals("ws"), "TLSv1.2");
    CompletableFuture<Boolean> lost = new CompletableFuture<>();
    try
    {
      CompletableFuture<Boolean> connected = client.connect(
        (amqpClient, cause) -> lost.completeExceptionally(cause),
        Map.of("hostName", "localhost", "deviceId", "device-1", "sasToken", args[1]));
      // anyOf yields whichever completes first; lost only ever completes exceptionally, so a
      // successful connect prints true.
      System.out.println("connected " + CompletableFuture.anyOf(connected, lost)
        .get(10, TimeUnit.SECONDS));
      // For the arguments "amqp hub-token a b", this sends "a" and then "b", and the hub prints
      // [a, b].
      for (int i = 2; i < args.length; i++)
      {
        System.out.println("delivery " + client.send(new AmqpMessage(args[i].getBytes()))
          .get(10, TimeUnit.SECONDS).getRemoteState());
      }
      System.out.println("hub received " + hub.getReceived());
    }
    catch (ExecutionException ex)
    {
      System.out.println("connection failed: " + ex.getCause().getMessage());
    }
    finally
    {
      client.disconnect();
      System.out.println("isConnected " + client.isConnected());
      hub.stop();
    }
  }

  private static final String HUB_TOKEN = "hub-token";
}
