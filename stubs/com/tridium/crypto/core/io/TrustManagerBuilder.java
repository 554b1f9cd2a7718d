// Stand-in for the framework's TrustManagerBuilder: only the member AmqpClient calls.
package com.tridium.crypto.core.io;

import java.security.GeneralSecurityException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.util.Set;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TrustManagerBuilder
{
  public static TrustManager[] getTrustManagers(Set<TrustAnchor> anchors)
    throws GeneralSecurityException
  {
    PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, null);
    // The anchors carry no revocation lists.
    parameters.setRevocationEnabled(false);
    TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
    factory.init(new CertPathTrustManagerParameters(parameters));
    return factory.getTrustManagers();
  }
}
