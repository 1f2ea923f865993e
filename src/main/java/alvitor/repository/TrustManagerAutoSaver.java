package alvitor.repository;

import iaik.apps.trustmanager.TrustmanagerAPI;

/**
 * Auto-Save Trust Manager. This is a background task that checks every minute
 * if the TrustManager was modified. In this case, the TrustManager will be
 * saved to preserve the data.
 */
class TrustManagerAutoSaver implements Runnable {

  private static final long SAVE_INTERVAL_MS = 60*1000; // every minute
  private static final boolean ENABLED = true;
  
  private TrustmanagerAPI trustManager;
  private volatile boolean running = true;

  TrustManagerAutoSaver(TrustmanagerAPI trustApi) {
    this.trustManager = trustApi;
  }

  void setRunning(boolean shouldRun) {
    running = shouldRun;
  }

  /**
   * Any exception ends autosaving for good; a stop or failure never triggers a final store.
   */
  public void run() {
    try {
      autoSave();
    } catch (Exception dontCare) {
      System.err.println("Error autosaving TrustManager, autosave deactivated:");
      dontCare.printStackTrace(System.err);
    }
    running = false;
  }

  void autoSave() throws Exception {
    while (true) {
      // Sleeping comes first, so the first save happens a minute after start and a stop is noticed
      // only after the current sleep.
      Thread.sleep(SAVE_INTERVAL_MS);
      if (!running) {
        return;
      } else if (trustManager.isModified()) {
        System.out.println("Auto-saving TrustManager...");
        trustManager.store();
      } else {
        System.out.println("Not saving TrustManager...");
      }
    }
  }
}
