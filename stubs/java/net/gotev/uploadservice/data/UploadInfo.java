// Stand-in for net.gotev:uploadservice 4.x, which is not served (only 3.3, another API):
// what the observer is told about an upload.
package net.gotev.uploadservice.data;

public class UploadInfo {

    private final String uploadId;

    public UploadInfo(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUploadId() {
        return uploadId;
    }
}
