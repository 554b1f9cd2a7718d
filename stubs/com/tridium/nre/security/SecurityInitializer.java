// Stand-in for the framework's SecurityInitializer: only the members AmqpClient calls.
package com.tridium.nre.security;

public class SecurityInitializer
{
  public static SecurityInitializer getInstance()
  {
    return new SecurityInitializer();
  }

  public ISecurityInfoProvider getSecurityInfoProvider()
  {
    return new ISecurityInfoProvider() {};
  }
}
