// Stand-in for the IAIK trust manager class of the same name: fetches a CRL over HTTP in a thread
// of its own.
package iaik.apps.trustmanager.net;

import iaik.x509.X509CRL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ReceiveCRLoverHTTP {

  private final String url;
  private volatile boolean done;
  private volatile int length = -1, current;
  private volatile String message = "waiting", malformedURLMessage, crlMessage;
  private volatile X509CRL crl;

  public ReceiveCRLoverHTTP(String url) {
    this.url = url;
  }

  /** Starts the download. */
  public void go() {
    Thread thread = new Thread(this::download, "CRL download");
    thread.setDaemon(true);
    thread.start();
  }

  private void download() {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(30000);
      message = "downloading " + url;
      length = connection.getContentLength();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; current += n)
          data.write(buffer, 0, n);
      }
      crl = new X509CRL(new ByteArrayInputStream(data.toByteArray()));
      message = "done";
    } catch (MalformedURLException e) {
      malformedURLMessage = e.getMessage();
      message = "failed";
    } catch (Exception e) {
      crlMessage = e.toString();
      message = "failed";
    } finally {
      done = true;
    }
  }

  public boolean done() {
    return done;
  }

  public String getMessage() {
    return message;
  }

  public int getLengthOfTask() {
    return length;
  }

  public int getCurrent() {
    return current;
  }

  /** The CRL, or null when the download failed. */
  public X509CRL getCRL() {
    return crl;
  }

  public String getMalformedURLExceptionMessage() {
    return malformedURLMessage;
  }

  public String getCRLExceptionMessage() {
    return crlMessage;
  }
}
