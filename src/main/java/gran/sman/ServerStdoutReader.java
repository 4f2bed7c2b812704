/*
 * Copies the server process's stdout line by line into ServerManager.log with an empty prefix,
 * stopping at end of stream, on shutdown or once serverProcess is null.
 */
package gran.sman;

import java.io.BufferedReader;
import java.io.InputStreamReader;

final class ServerStdoutReader extends Thread {
  final ServerManager.StartListener listener;
  public final void run() {
    try (BufferedReader br = new BufferedReader(new InputStreamReader(listener.manager.serverProcess.getInputStream()))) {
      String line;
      while ((line = br.readLine()) != null) {
        if (listener.manager.shutdown)
          break;
        if (listener.manager.serverProcess == null)
          break;
        // Reset before each line because the stderr reader writes to the same static log.
        ServerManager.log.setPrefix("");
        ServerManager.log.println(line);
      }
      listener.manager.serverOutputStreamClosed();
    } catch (Exception err) {
      err.printStackTrace();
      ServerManager.log.debug(""+err);
    }
  }
  ServerStdoutReader(ServerManager.StartListener listener) {
    this.listener = listener;
  }
}
