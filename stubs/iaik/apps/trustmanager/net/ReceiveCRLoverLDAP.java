// Stand-in for the IAIK trust manager class of the same name: fetches a CRL from an LDAP entry's
// certificateRevocationList attribute, through JNDI, in a thread of its own.
package iaik.apps.trustmanager.net;

import iaik.x509.X509CRL;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class ReceiveCRLoverLDAP {

  private static final String ATTRIBUTE = "certificateRevocationList;binary";
  private final String url;
  private final String base;
  private volatile boolean done;
  private volatile String errorMessage;
  private volatile X509CRL crl;

  /** url names the server (ldap://host:port), base the entry that holds the CRL. */
  public ReceiveCRLoverLDAP(String url, String base) {
    this.url = url;
    this.base = base;
  }

  public void go() {
    Thread thread = new Thread(this::download, "CRL download");
    thread.setDaemon(true);
    thread.start();
  }

  private void download() {
    try {
      Hashtable<String, String> environment = new Hashtable<>();
      environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      environment.put(Context.PROVIDER_URL, url);
      environment.put("com.sun.jndi.ldap.connect.timeout", "10000");
      environment.put("java.naming.ldap.attributes.binary", "certificateRevocationList");
      DirContext context = new InitialDirContext(environment);
      try {
        Attribute attribute = context.getAttributes(base, new String[] {ATTRIBUTE}).get(ATTRIBUTE);
        if (attribute == null)
          throw new IllegalStateException("No certificateRevocationList in " + base);
        crl = new X509CRL(new ByteArrayInputStream((byte[]) attribute.get()));
      } finally {
        context.close();
      }
    } catch (Exception e) {
      errorMessage = e.toString();
    } finally {
      done = true;
    }
  }

  public boolean done() {
    return done;
  }

  /** The CRL, or null when the download failed. */
  public X509CRL getCRL() {
    return crl;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
