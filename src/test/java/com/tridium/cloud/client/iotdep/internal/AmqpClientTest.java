/*
 * Tests AmqpClient end to end against an in-process hub, over AMQP with TLS and over WebSockets,
 * both directly and through an HTTP proxy. JUnit builds a new instance per test, so each test gets
 * a fresh client, hub and lost future. The callback that connect passes completes lost with the
 * failure cause, and the tests wait on it to see failures. The hub starts only after the trust
 * store points at its key store, and teardown disconnects the client before stopping the hub.
 */
package com.tridium.cloud.client.iotdep.internal;

import static org.junit.Assert.*;

import com.tridium.crypto.core.io.CoreCryptoManager;

import iothub.IotHubStandIn;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

public class AmqpClientTest
{
  @Before
  public void startHub()
    throws Exception
  {
    // Reset before every test, because untrustedCertificateFailsConnect replaces the property with
    // the JDK's cacerts.
    System.setProperty(CoreCryptoManager.USER_TRUST_STORE, IotHubStandIn.KEY_STORE);
    System.setProperty(CoreCryptoManager.USER_TRUST_STORE + "Password", IotHubStandIn.PASSWORD);
    hub.start();
  }

  @After
  public void stopHub()
    throws Exception
  {
    // Runs even when the test already disconnected or the hub already closed the connection.
    client.disconnect();
    hub.stop();
  }

  @Test
  public void connectSendsAndDisconnects()
    throws Exception
  {
    assertTrue(connect(TOKEN).get(10, TimeUnit.SECONDS));
    assertTrue(client.isConnected());
    send("first");
    send("second");
    // The order holds, because each send waits for the hub to settle its delivery before the next
    // one starts.
    assertEquals(List.of("first", "second"), hub.getReceived());

    client.disconnect();
    assertFalse(client.isConnected());
    assertSendFails();
  }

  @Test
  public void wrongTokenIsReported()
    throws Exception
  {
    CompletableFuture<Boolean> connected = connect("wrong-token");
    // The hub answers 401, so the callback reports "Put-token failed: 401 Unauthorized" and the
    // connect future fails.
    assertTrue(lost.get(10, TimeUnit.SECONDS).getMessage().contains("401"));
    assertThrows(ExecutionException.class, () -> connected.get(10, TimeUnit.SECONDS));
    assertFalse(client.isConnected());
  }

  @Test
  public void untrustedCertificateFailsConnect()
    throws Exception
  {
    // The JDK's default store lacks the hub's self-signed localhost certificate, so the TLS
    // handshake fails.
    System.setProperty(CoreCryptoManager.USER_TRUST_STORE,
      System.getProperty("java.home") + "/lib/security/cacerts");
    CompletableFuture<Boolean> connected = connect(TOKEN);
    assertTrue(lost.get(10, TimeUnit.SECONDS) instanceof IOException);
    assertTrue(assertThrows(ExecutionException.class, connected::get).getCause()
      instanceof IOException);
  }

  @Test
  public void hubClosingConnectionIsReported()
    throws Exception
  {
    connect(TOKEN).get(10, TimeUnit.SECONDS);
    // Stopping the hub closes its AMQP connections, which the client reports through the callback.
    hub.stop();
    assertEquals("Remote connection closed", lost.get(10, TimeUnit.SECONDS).getMessage());
    assertFalse(client.isConnected());
    assertSendFails();
  }

  @Test
  public void webSocketsConnectDirectly()
    throws Exception
  {
    // True selects WebSockets, which the hub serves on port 443.
    client = new AmqpClient(true, "TLSv1.2");
    assertTrue(connect(TOKEN).get(10, TimeUnit.SECONDS));
    send("direct");
    assertEquals(List.of("direct"), hub.getReceived());
  }

  @Test
  public void webSocketsThroughProxy()
    throws Exception
  {
    // Port 0 lets the proxy take any free port, which is then read back for the property.
    HttpProxyServer proxy = DefaultHttpProxyServer.bootstrap().withPort(0).start();
    System.setProperty("https.proxyHost", "localhost");
    System.setProperty("https.proxyPort", String.valueOf(proxy.getListenAddress().getPort()));
    // The JDK's default nonProxyHosts includes localhost, which would bypass the proxy; emptying
    // it sends localhost through the proxy.
    System.setProperty("http.nonProxyHosts", "");
    try
    {
      client = new AmqpClient(true, "TLSv1.2");
      assertTrue(connect(TOKEN).get(10, TimeUnit.SECONDS));
      send("through the proxy");
      assertEquals(List.of("through the proxy"), hub.getReceived());
      // The connection runs through the proxy, so it ends with it.
      proxy.abort();
      assertNotNull(lost.get(10, TimeUnit.SECONDS));
    }
    finally
    {
      System.clearProperty("https.proxyHost");
      proxy.abort();
    }
  }

  private CompletableFuture<Boolean> connect(String token)
    throws IOException
  {
    // The lambda's client parameter shadows the field; only the cause is used.
    return client.connect((client, cause) -> lost.complete(cause),
      Map.of("hostName", "localhost", "deviceId", "device-1", "sasToken", token));
  }

  private void send(String body)
    throws Exception
  {
    client.send(new AmqpMessage(body.getBytes())).get(10, TimeUnit.SECONDS);
  }

  private void assertSendFails()
  {
    assertEquals("Client not connected",
      assertThrows(ExecutionException.class, () -> send("late")).getCause().getMessage());
  }

  /**
   * Not final, so the WebSocket tests can swap in a client built with true; the default false
   * means plain AMQP.
   */
  private AmqpClient client = new AmqpClient(false, "TLSv1.2");

  /**
   * Completed once, by the first failure the callback reports.
   */
  private final CompletableFuture<Exception> lost = new CompletableFuture<>();

  private final IotHubStandIn hub = new IotHubStandIn(TOKEN);

  private static final String TOKEN = "hub-token";
}
