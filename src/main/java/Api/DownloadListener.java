/*
 * Callback that reports download progress together with the total size.
 */
package Api;

public interface DownloadListener {
    //下载进度
    void onDownload(int progress,int totalSize);
}
