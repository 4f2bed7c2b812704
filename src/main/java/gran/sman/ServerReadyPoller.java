/*
 * Waits for a freshly started server to answer over HTTP: after updateServerParam it requests the
 * application URL every 2 seconds, for at most 150 tries (about five minutes). It gives up early
 * once the manager is shutting down or serverProcess is null.
 */
package gran.sman;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

final class ServerReadyPoller extends Thread {
  final ServerManager.StartListener listener;
  public final void run() {
    listener.manager.updateServerParam();
    // Poll the site until it answers without a 404, then enable the open-window controls
    for (int i = 0; i < 150; i++) {
      if (listener.manager.shutdown || listener.manager.serverProcess == null)
        break;
      URLConnection urlc = null;
      try {
        Thread.sleep(2000);
        urlc = new URL(listener.manager.srv.getHTTPSiteUrl()+SMNaming.applicationLabel).openConnection();
        // getHeaderField(0) is the HTTP status line; a refused connection throws instead, is
        // caught below, and the loop simply tries again.
        if (urlc != null && urlc.getHeaderField(0) != null && urlc.getHeaderField(0).indexOf("404") == -1) {
          if (listener.manager.srv.getSiteUrl().startsWith("https://")) {
            Thread.sleep(3000);
          }
          listener.manager.openWindowButton.setEnabled(true);
          listener.manager.openWindowMenuItem.setEnabled(true);
          break;
        }
      } catch (Exception err) {
        err.printStackTrace();
      } finally {
        // Releases the connection after every try, whether it succeeded or failed.
        if (urlc instanceof HttpURLConnection)
          ((HttpURLConnection) urlc).disconnect();
      }
    }
  }
  ServerReadyPoller(ServerManager.StartListener listener) {
    this.listener = listener;
  }
}
