/*
 * Holds one telemetry message body; the array is stored as given, without copying, so later
 * changes to it show in what is sent.
 */
package com.tridium.cloud.client.iotdep.internal;

public class AmqpMessage
{
  /**
   * @param payload The bytes sent as the message body.
   */
  public AmqpMessage(byte[] payload)
  {
    this.payload = payload;
  }

  /**
   * @return The bytes sent as the message body.
   */
  public byte[] getPayload()
  {
    return payload;
  }

  private final byte[] payload;
}
