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
   * @param url is the URL of the file being downloaded
   * @param contentLength is the file's length in bytes, or -1 if unknown
   * @param bytesRead is the number of the file's bytes read so far
   * @param completed is true once the file has been read to its end
   */
  void update(String url, long contentLength, long bytesRead,
              boolean completed);
}
