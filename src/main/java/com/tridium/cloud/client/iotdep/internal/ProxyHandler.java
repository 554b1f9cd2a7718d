package com.tridium.cloud.client.iotdep.internal;

import com.microsoft.azure.proton.transport.proxy.impl.ProxyHandlerImpl;

// Writes the CONNECT request and checks the proxy's answer for AmqpClient's tunnel.
class ProxyHandler
  extends ProxyHandlerImpl
{
}
