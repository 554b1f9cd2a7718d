/*
 * Runs an AMQP client on a Proton reactor that loops on one background worker thread, and reports
 * progress through a future and an IAmqpCallbacks handler. connect stores the callback and
 * connection details, builds the reactor with this object as its handler, and starts the loop on
 * the worker. The reactor then drives the overrides: onReactorInit picks the host and port
 * (through a proxy when web sockets are on), onConnectionInit opens an auth session and a device
 * session, and onConnectionBound adds the web socket, SASL, TLS and proxy layers to the transport.
 * The package-private connected completes the connect future and authenticated opens the device
 * links. Since Proton is not thread safe, disconnect queues close actions into tasks, which
 * onReactorQuiesced runs on the reactor thread.
 */
package com.tridium.cloud.client.iotdep.internal;

import com.microsoft.azure.proton.transport.proxy.impl.ProxyHandlerImpl;
import com.microsoft.azure.proton.transport.proxy.impl.ProxyImpl;
import com.microsoft.azure.proton.transport.ws.impl.WebSocketImpl;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.TrustManagerBuilder;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecurityInitializer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.security.cert.TrustAnchor;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.security.IX509CertificateEntry;
import javax.baja.util.ExecutorUtil;
import javax.net.ssl.SSLContext;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.HandlerException;
import org.apache.qpid.proton.engine.Sasl;
import org.apache.qpid.proton.engine.SslDomain;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.engine.impl.TransportInternal;
import org.apache.qpid.proton.reactor.Handshaker;
import org.apache.qpid.proton.reactor.Reactor;
import org.apache.qpid.proton.reactor.ReactorOptions;

public class AmqpClient
  extends BaseHandler
{  
  /**
   * Constructor.
   * @param useWebSockets True indicates use web sockets instead of the plain AMQP port.
   * @param sslProtocol The protocol name used to create the SSL context.
   */
  public AmqpClient(boolean useWebSockets, String sslProtocol)
  {
    this.useWebSockets = useWebSockets;
    this.sslProtocol = sslProtocol;
    // Adds Proton's Handshaker as a child handler, so it also gets this handler's events and
    // answers the remote opening and closing of endpoints.
    add(new Handshaker());
  }

  /**
   * Connect to remote AMQP store
   * @param callbackHandler The callback handler class that implements {@link IAmqpCallbacks}
   *                        interface.
   * @param connectionInfo Map containing info on connection points.
   * @return A future completed once the connection is established.
   */
  public CompletableFuture<Boolean> connect(IAmqpCallbacks callbackHandler,
                                            Map<String, String> connectionInfo)
    throws IOException
  {
    this.callbackHandler = callbackHandler;
    this.connectFuture = new CompletableFuture<>();
    // This is a read-only view, so the caller's map is still what backs it.
    this.connectionInfo = Collections.unmodifiableMap(connectionInfo);
    
    ReactorOptions options = new ReactorOptions();
    if (useWebSockets) 
    {
      // Web socket transport caps AMQP frames at 4096 bytes.
      options.setMaxFrameSize(MAX_WS_FRAME_SIZE);
    }
    // No I/O happens yet; the reactor only starts on the worker thread below.
    reactor = Proton.reactor(options, this);
    
    // All reactor work, including every override below and the queued tasks, runs on this single
    // thread.
    worker = ExecutorUtil.newSingleThreadBackgroundExecutor("amqp.client.worker",
      1, TimeUnit.MINUTES);
    
    worker.submit(() ->
    {
      try
      {
        // doPrivileged makes the socket and SSL work run with this code's own permissions instead
        // of the caller's.
        AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() ->
        {
          // onReactorFinal clears the field before free().
          Reactor reactor = this.reactor;
          try
          {
            // A 10 ms timeout makes each process call return often, so quiesced events and queued
            // tasks get handled while the link is idle.
            reactor.setTimeout(10);
            reactor.start();
            
            // process returns false once the reactor is stopped, which onConnectionLocalClose or
            // onConnectionRemoteClose do.
            while (reactor.process())
            {
            }
            reactor.stop();
            
            // One more pass after stop delivers the last events, including onReactorFinal, before
            // the reactor is freed.
            reactor.process();
            reactor.free();
          }
          catch (HandlerException hEx)
          {
            // After disconnect the callback is null, so a failure during shutdown is not reported.
            if (callbackHandler != null)
            {
              callbackHandler.onConnectionLost(this, hEx);
            }
          }
          return null;
        });
      }
      catch (PrivilegedActionException ex)
      {
        log.log(Level.INFO, "exception running reactor", ex);
      }
    });

    // It completes with true in connected, or fails on a transport error or a remote close.
    return connectFuture;
  }

  /**
   * @return  True indicates the client is connected.
   */
  public boolean isConnected()
  {
    // Both sessions must exist and report connected; disconnect nulls them, so this turns false at
    // once.
    return authSessionHandler != null && authSessionHandler.isConnected()
      && deviceSessionHandler != null && deviceSessionHandler.isConnected();
  }

  /**
   * Disconnect from the remote AMQP store
   */
  public void disconnect()
  {
    // Cleared first so that the closes queued below cannot lead to onConnectionLost calls, because
    // both error handlers check for null.
    callbackHandler = null;
    // Proton is not thread safe, so the reactor thread closes these after pending sends.
    if (deviceSessionHandler != null) 
    {
      // The field is nulled now so send fails fast, while the actual close runs later on the
      // reactor thread, in queue order: device, auth, then connection.
      tasks.add(deviceSessionHandler::close);
      deviceSessionHandler = null;
    }
    
    if (authSessionHandler != null)
    {
      tasks.add(authSessionHandler::close);
      authSessionHandler = null;
    }

    if (connection != null)
    {
      tasks.add(connection::close);
      connection = null;
    }
    
    if (worker != null)
    {
      // shutdown accepts no new work but does not stop the running loop; the loop ends when the
      // queued connection close reaches onConnectionLocalClose, which stops the reactor.
      worker.shutdown();
      worker = null;
    }
  }

  /**
   * Send a message.
   * @param message The message to send.
   * @return  The delivery.
   */
  public CompletableFuture<Delivery> send(AmqpMessage message)
  {
    // Returns an already failed future instead of throwing.
    if (!isConnected())
    {
      CompletableFuture<Delivery> future = new CompletableFuture<>();
      future.completeExceptionally(new IOException("Client not connected"));
      return future;
    }
    
    return deviceSessionHandler.send(message);
  }
  
  ////////////////////////////////////////////////////////////////
  // BaseHandler overrides
  ////////////////////////////////////////////////////////////////
  
  @Override
  public void onReactorInit(Event event)
  {
    log.finest(event.toString());
    String hostname = connectionInfo.get("hostName");
    int port = AMQP_PORT;
    
    if (useWebSockets)
    {
      ProxySelector proxySelector = ProxySelector.getDefault();
      // Asks the default proxy selector about an https URI for the target host.
      List<Proxy> proxies = proxySelector.select(URI.create("https://" + hostname));
      
      // With a usable proxy the socket goes to the proxy's host and port; the real host is reached
      // through the proxy layer added in onConnectionBound.
      if (isProxyValid(proxies))
      {
        proxy = proxies.get(0);
        InetSocketAddress address = (InetSocketAddress)proxy.address();
        hostname = address.getHostName();
        port = address.getPort();
      }
      else
      {
        // Without a proxy web sockets go straight to port 443; the plain transport keeps 5671.
        port = AMQP_WS_PORT;
      }
    }
    
    event.getReactor().connectionToHost(hostname, port, this);
  }

  @Override
  public void onReactorQuiesced(Event event)
  {
    // Drains the queue until empty, so tasks added while draining run in this same pass.
    for (Runnable task = tasks.poll(); task != null; task = tasks.poll())
    {
      task.run();
    }
  }

  @Override
  public void onReactorFinal(Event event)
  {
    log.finest(event.toString());
    // Cleared here because the worker loop frees the reactor right after.
    reactor = null;
  }

  @Override
  public void onConnectionInit(Event event)
  {
    log.finest(event.toString());
    connection = event.getConnection();
    // The real host name is set even when the socket goes to a proxy, because the proxy target in
    // onConnectionBound reads it back.
    connection.setHostname(connectionInfo.get("hostName"));
    connection.open();
    // Both sessions share this one connection.
    authSessionHandler = new AmqpAuthSessionHandler(connection.session(), this);
    deviceSessionHandler = new AmqpDeviceSessionHandler(connection.session(), this);
  }

  @Override
  public void onConnectionBound(Event event)
  {
    log.finest(event.toString());
    Connection connection = event.getConnection();
    Transport transport = connection.getTransport();
    
    if (useWebSockets) 
    {
      WebSocketImpl webSocket = new WebSocketImpl();
      webSocket.configure(connectionInfo.get("hostName"), "/$iothub/websocket",
        "iothub-no-client-cert=true", 0, "AMQPWSB10", null, null);
      ((TransportInternal)transport).addTransportLayer(webSocket);
    }
    

    Sasl sasl = transport.sasl(); 
    // Uses ANONYMOUS SASL, so no credentials are sent at this layer.
    sasl.setMechanisms("ANONYMOUS");

    SslDomain domain = Proton.sslDomain();
    try
    {
      SSLContext context = SSLContext.getInstance(sslProtocol);
      ISecurityInfoProvider securityInfoProvider = 
        SecurityInitializer.getInstance().getSecurityInfoProvider();
      
      CoreCryptoManager coreCryptoManager = CoreCryptoManager.get(securityInfoProvider);
      // A set drops duplicate anchors; only certificate 0 of each system and user trust store
      // entry is used.
      Set<TrustAnchor> trustAnchors = new HashSet<>();
      
      for (IX509CertificateEntry systemCert : 
        coreCryptoManager.getSystemTrustStore().getCertificateEntries())  
      {
        trustAnchors.add(new TrustAnchor(systemCert.getCertificate(0).getCertificate(), null));
      }
      
      for (IX509CertificateEntry userCert : 
        coreCryptoManager.getUserTrustStore().getCertificateEntries())  
      {
        trustAnchors.add(new TrustAnchor(userCert.getCertificate(0).getCertificate(), null));
      }
      
      // Null key managers mean no client certificate is offered.
      context.init(null, 
        TrustManagerBuilder.getTrustManagers(trustAnchors), 
        new SecureRandom());
      
      domain.setSslContext(context);
    }
    catch (Exception ex)
    {
      // On failure no SSL context is set on the domain before it is initialised below.
      log.log(Level.INFO, "Unable to create AMQP SSL context", ex);
    }
        
    // The server's certificate chain must verify against the trust managers.
    domain.setPeerAuthentication(SslDomain.VerifyMode.VERIFY_PEER);
    domain.init(SslDomain.Mode.CLIENT);
    transport.ssl(domain);
    
    if (proxy != null)
    {
      ProxyImpl proxyImpl = new ProxyImpl();
      // The proxy tunnel targets the real host on port 443 with no proxy credentials.
      proxyImpl.configure("https://" + 
        connection.getHostname() + ':' + AMQP_WS_PORT, 
        null,
        new ProxyHandlerImpl(),
        transport);
      ((TransportInternal)transport).addTransportLayer(proxyImpl);
    }
  }

  @Override
  public void onConnectionLocalClose(Event event)
  {
    log.finest(event.toString());
    if (deviceSessionHandler != null)
    {
      deviceSessionHandler.close();
    }
    if (authSessionHandler != null)
    {
      authSessionHandler.close();
    }
    // Stopping the reactor makes process return false and ends the worker loop.
    event.getReactor().stop();
  }

  @Override
  public void onConnectionRemoteClose(Event event)
  {
    log.finest(event.toString());
    Connection conn = event.getConnection();
    // If the local side is still open, closing it raises onConnectionLocalClose, which stops the
    // reactor; otherwise it is stopped here.
    if (conn.getLocalState() == EndpointState.ACTIVE)
    {
      conn.close();
    }
    else
    {
      event.getReactor().stop();
    }
    
    if (connectFuture != null)
    {
      connectFuture.completeExceptionally(new IOException("Remote connection closed"));
      // Nulled so that later events cannot complete it again.
      connectFuture = null;
    }

    if (callbackHandler != null)
    {
      callbackHandler.onConnectionLost(this, new IOException("Remote connection closed"));
    }
  }

  @Override
  public void onTransportError(Event event)
  {
    log.finest(event.toString());
    String errorString;
    // Uses the transport's error condition text when there is one, else a generic message.
    if ((event.getTransport() != null) && (event.getTransport().getCondition() != null))
      errorString = event.getTransport().getCondition().toString();
    else
      errorString = "unknown transport error occurred";
    Connection connection = event.getConnection();
    if (connection != null)
    {
      connection.close();
    }

    // The isDone check skips a future that is already completed.
    if (connectFuture != null && !connectFuture.isDone())
    {
      connectFuture.completeExceptionally(new IOException(errorString));
      connectFuture = null;
    }
    
    if (callbackHandler != null)
    {
      callbackHandler.onConnectionLost(this, new IOException(errorString));
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Package Private
  ////////////////////////////////////////////////////////////////
  
  IAmqpCallbacks getCallbackHandler()
  {
    return callbackHandler;
  }
  
  Map<String, String> getConnectionInfo()
  {
    return connectionInfo;
  }
  
  void authenticated()
  {
    // Needs deviceSessionHandler to be non-null, so it must not run after disconnect.
    deviceSessionHandler.openLinks();
  }
  
  void connected()
  {
    // Nulled after completing, so a later remote close does not try to fail it; it must run at
    // most once per connect.
    connectFuture.complete(true);
    connectFuture = null;
  }
  
  ////////////////////////////////////////////////////////////////
  // Private
  ////////////////////////////////////////////////////////////////
  
  private static boolean isProxyValid(List<Proxy> proxies)
  {
    // Only the first proxy is checked; a direct entry has a null address and so it is rejected.
    return proxies != null && 
      !proxies.isEmpty() && 
      proxies.get(0).address() != null && 
      (proxies.get(0).address() instanceof InetSocketAddress);
  }
  
  private Map<String, String> connectionInfo;

  private Reactor reactor;
  
  private Connection connection;
  
  private AmqpAuthSessionHandler authSessionHandler;
  
  private AmqpDeviceSessionHandler deviceSessionHandler;
  
  private ExecutorService worker;
  
  private IAmqpCallbacks callbackHandler;
  
  private final boolean useWebSockets;
  
  private final String sslProtocol;
  
  private CompletableFuture<Boolean> connectFuture;
  
  /**
   * Set only in onReactorInit when a usable proxy is found.
   */
  private Proxy proxy;
  
  // Run on the reactor thread.
  final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
  
  private static final int AMQP_PORT = 5671;
  private static final int AMQP_WS_PORT = 443;
  private static final int MAX_WS_FRAME_SIZE = 4096;
  private static final Logger log = Logger.getLogger("cloud.iotmsg.amqp");
}
