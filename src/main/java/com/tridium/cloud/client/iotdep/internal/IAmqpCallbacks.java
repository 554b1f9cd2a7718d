/*
 * Lets an owner of AmqpClient learn that its connection failed or was lost.
 */
package com.tridium.cloud.client.iotdep.internal;

public interface IAmqpCallbacks
{
  /**
   * Called when the connection of that client fails or is lost.
   */
  void onConnectionLost(AmqpClient client, Exception cause);
}
