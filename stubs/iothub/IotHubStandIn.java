// Stand-in for the cloud IoT hub: a proton-j AMQP server on
// localhost:5671 (TLS, SASL ANONYMOUS) and a WebSocket server on localhost:443 (TLS) that relays
// binary frames to it. It answers put-token on $cbs, closing on a bad token, and keeps telemetry.
package iothub;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.*;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.messaging.*;
import org.apache.qpid.proton.engine.*;
import org.apache.qpid.proton.message.Message;
import org.apache.qpid.proton.reactor.*;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.*;
import org.java_websocket.exceptions.*;
import org.java_websocket.handshake.*;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.*;

public class IotHubStandIn
  extends BaseHandler
{
  public IotHubStandIn(String sasToken)
  {
    this.sasToken = sasToken;
    add(new Handshaker());
    add(new FlowController());
  }

  public void start()
    throws Exception
  {
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(KeyStore.getInstance(new File(KEY_STORE), PASSWORD.toCharArray()),
      PASSWORD.toCharArray());
    sslContext = SSLContext.getInstance("TLS");
    sslContext.init(keys.getKeyManagers(), null, null);

    reactor = Proton.reactor(this);
    reactor.setTimeout(10);
    acceptor = reactor.acceptor("localhost", 5671, this);
    thread = new Thread(this::run, "iothub");
    thread.setDaemon(true);
    thread.start();
    webSockets.setReuseAddr(true);
    webSockets.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
    webSockets.start();
    webSocketsStarted.await();
  }

  public void stop()
    throws Exception
  {
    webSockets.stop(1000);
    stopping = true;
    thread.join();
  }

  public List<String> getReceived()
  {
    return received;
  }

  @Override
  public void onConnectionBound(Event event)
  {
    connections.add(event.getConnection());
    Transport transport = event.getTransport();
    Sasl sasl = transport.sasl();
    sasl.server();
    sasl.setMechanisms("ANONYMOUS");
    sasl.done(Sasl.PN_SASL_OK);

    SslDomain domain = Proton.sslDomain();
    domain.setSslContext(sslContext);
    domain.setPeerAuthentication(SslDomain.VerifyMode.ANONYMOUS_PEER);
    domain.init(SslDomain.Mode.SERVER);
    // The WebSocket relay brings plain AMQP.
    domain.allowUnsecuredClient(true);
    transport.ssl(domain);
  }

  @Override
  public void onDelivery(Event event)
  {
    Delivery delivery = event.getDelivery();
    if (!(event.getLink() instanceof Receiver) || delivery.isPartial())
    {
      return;
    }
    Receiver receiver = (Receiver)event.getLink();
    byte[] buffer = new byte[delivery.pending()];
    receiver.recv(buffer, 0, buffer.length);
    receiver.advance();
    Message message = Proton.message();
    message.decode(buffer, 0, buffer.length);

    if ("$cbs".equals(receiver.getRemoteTarget().getAddress()))
    {
      putToken(receiver.getSession().getConnection(), message);
    }
    else
    {
      received.add(StandardCharsets.UTF_8.decode(((Data)message.getBody()).getValue()
        .asByteBuffer()).toString());
    }
    delivery.disposition(Accepted.getInstance());
    delivery.settle();
  }

  private void run()
  {
    reactor.start();
    long end = Long.MAX_VALUE;
    while (reactor.process() && System.currentTimeMillis() < end)
    {
      if (stopping && acceptor != null)
      {
        connections.forEach(Connection::close);
        acceptor.close();
        acceptor = null;
        // A client's open socket would keep the reactor going.
        end = System.currentTimeMillis() + 200;
      }
    }
    reactor.free();
  }

  private void putToken(Connection connection, Message request)
  {
    // Only the body is compared with a fixed token here; IoT Hub instead checks the SAS token's
    // signature and expiry against its audience, while this stub ignores the type and name
    // properties.
    boolean valid = sasToken.equals(((AmqpValue)request.getBody()).getValue());
    Message reply = Proton.message();
    reply.setCorrelationId(request.getMessageId());
    reply.setApplicationProperties(new ApplicationProperties(Map.of("status-code",
      valid ? 200 : 401, "status-description", valid ? "OK" : "Unauthorized")));

    Link link = connection.linkHead(null, null);
    while (!link.getName().equals(request.getReplyTo()))
    {
      link = link.next(null, null);
    }
    byte[] buffer = new byte[1024];
    int length = reply.encode(buffer, 0, buffer.length);
    Delivery delivery = ((Sender)link).delivery(new byte[0]);
    ((Sender)link).send(buffer, 0, length);
    link.advance();
    delivery.settle();
    if (!valid)
    {
      connection.close();
    }
  }

  // Relays each WebSocket to a connection of its own on the AMQP port.
  private final WebSocketServer webSockets = new WebSocketServer(
    new InetSocketAddress("localhost", 443), List.of(new AmqpDraft()))
  {
    @Override
    public void onOpen(WebSocket webSocket, ClientHandshake handshake)
    {
      try
      {
        Socket socket = new Socket("localhost", 5671);
        webSocket.setAttachment(socket);
        Thread reader = new Thread(() ->
        {
          byte[] buffer = new byte[4096];
          try
          {
            for (int length; (length = socket.getInputStream().read(buffer)) > 0; )
            {
              webSocket.send(Arrays.copyOf(buffer, length));
            }
          }
          catch (IOException | WebsocketNotConnectedException ex)
          {
            // One side closed while the other still had bytes for it.
          }
          webSocket.close();
        });
        reader.setDaemon(true);
        reader.start();
      }
      catch (IOException ex)
      {
        webSocket.close();
      }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteBuffer message)
    {
      byte[] bytes = new byte[message.remaining()];
      message.get(bytes);
      try
      {
        webSocket.<Socket>getAttachment().getOutputStream().write(bytes);
      }
      catch (IOException ex)
      {
        webSocket.close();
      }
    }

    @Override
    public void onClose(WebSocket webSocket, int code, String reason, boolean remote)
    {
      try
      {
        webSocket.<Socket>getAttachment().close();
      }
      catch (IOException ex)
      {
        // Already closed.
      }
    }

    @Override
    public void onMessage(WebSocket webSocket, String message)
    {
    }

    @Override
    public void onError(WebSocket webSocket, Exception ex)
    {
    }

    @Override
    public void onStart()
    {
      webSocketsStarted.countDown();
    }
  };

  // Answers the upgrade with the status phrase that the client checks for.
  private static class AmqpDraft
    extends Draft_6455
  {
    AmqpDraft()
    {
      super(Collections.emptyList(), List.of(new Protocol("AMQPWSB10")));
    }

    @Override
    public HandshakeBuilder postProcessHandshakeResponseAsServer(ClientHandshake request,
                                                                 ServerHandshakeBuilder response)
      throws InvalidHandshakeException
    {
      super.postProcessHandshakeResponseAsServer(request, response);
      response.setHttpStatusMessage("Switching Protocols");
      return response;
    }

    @Override
    public Draft copyInstance()
    {
      return new AmqpDraft();
    }
  }

  private final String sasToken;

  private SSLContext sslContext;

  private Reactor reactor;

  private Acceptor acceptor;

  private Thread thread;

  private volatile boolean stopping;

  private final List<Connection> connections = new ArrayList<>();

  private final List<String> received = new CopyOnWriteArrayList<>();

  private final CountDownLatch webSocketsStarted = new CountDownLatch(1);

  // Its key and self-signed certificate, CN=localhost.
  public static final String KEY_STORE = "stubs/iothub/hub.p12";
  public static final String PASSWORD = "changeit";
}
