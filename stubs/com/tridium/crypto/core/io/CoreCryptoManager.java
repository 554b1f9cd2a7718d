// Stand-in for the framework's CoreCryptoManager: trust stores are read from key store files.
package com.tridium.crypto.core.io;

import com.tridium.nre.security.ISecurityInfoProvider;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.nre.security.IX509CertificateEntry;

public class CoreCryptoManager
{
  public static CoreCryptoManager get(ISecurityInfoProvider provider)
  {
    return new CoreCryptoManager();
  }

  public TrustStore getSystemTrustStore()
    throws Exception
  {
    return new TrustStore(System.getProperty("java.home") + "/lib/security/cacerts", "changeit");
  }

  public TrustStore getUserTrustStore()
    throws Exception
  {
    return new TrustStore(System.getProperty(USER_TRUST_STORE),
      System.getProperty(USER_TRUST_STORE + "Password"));
  }

  public static class TrustStore
  {
    TrustStore(String path, String password)
      throws Exception
    {
      KeyStore store = KeyStore.getInstance(new File(path), password.toCharArray());
      for (String alias : Collections.list(store.aliases()))
      {
        X509Certificate certificate = (X509Certificate)store.getCertificate(alias);
        entries.add(index -> () -> certificate);
      }
    }

    public List<IX509CertificateEntry> getCertificateEntries()
    {
      return entries;
    }

    private final List<IX509CertificateEntry> entries = new ArrayList<>();
  }

  public static final String USER_TRUST_STORE = "userTrustStore";
}
