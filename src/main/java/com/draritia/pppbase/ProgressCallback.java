package com.draritia.pppbase;

/**
 * ProgressCallback is an interface for communication on download progress.
 * The caller can use these callbacks to present the download progress as it
 * occurs to the user.
 */
public interface ProgressCallback {
  /***
   * Progress callback that gives the implemented interface an opportunity to present
   * the download state of the application to the user.
   *
   * @param setId is the set ID of the set being updated
   * @param totalDownloadCount is the total number of files to download
   * @param currentDownloadCount is the number of files that have been downloaded
   * @param mandatoryUpdate is true if this update is mandatory
   */
  void update(String setId, long totalDownloadCount, long currentDownloadCount,
              boolean mandatoryUpdate);
}
