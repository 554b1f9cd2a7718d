// Stand-in for the framework's certificate entry: only the members AmqpClient calls.
package javax.baja.nre.security;

import java.security.cert.X509Certificate;

public interface IX509CertificateEntry
{
  Certificate getCertificate(int index);

  interface Certificate
  {
    X509Certificate getCertificate();
  }
}
