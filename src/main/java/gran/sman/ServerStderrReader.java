/*
 * Copies the server process's stderr line by line into ServerManager.log with an empty prefix. It
 * stops at end of stream, on shutdown, or once serverProcess is null.
 */
package gran.sman;

import java.io.BufferedReader;
import java.io.InputStreamReader;

final class ServerStderrReader extends Thread {
  final ServerManager.StartListener listener;
  public final void run() {
    try (BufferedReader br = new BufferedReader(new InputStreamReader(listener.manager.serverProcess.getErrorStream()))) {
      String line;
      while ((line = br.readLine()) != null) {
        if (listener.manager.shutdown)
          break;
        if (listener.manager.serverProcess == null)
          break;
        ServerManager.log.setPrefix("");
        ServerManager.log.println(line);
      }
      // Reached on end of stream or either break, but skipped when reading throws.
      listener.manager.serverOutputStreamClosed();
    } catch (Exception err) {
      err.printStackTrace();
      ServerManager.log.debug(""+err);
    }
  }
  ServerStderrReader(ServerManager.StartListener listener) {
    this.listener = listener;
  }
}
