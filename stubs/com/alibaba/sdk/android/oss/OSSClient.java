// Stand-in for Alibaba OSS's client (com.alibaba.sdk.android.oss.OSSClient): uploads go into the backend
// stand-in's FileStore by bucket and key, on a worker thread, with progress and completion callbacks
// as the SDK gives them.
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ddoctor.backend.FileStore;

public class OSSClient implements OSS {

    private static final int CHUNK = 64 * 1024;

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "oss-upload");
            t.setDaemon(true);
            return t;
        }
    });

    private final String endpoint;
    private final OSSCredentialProvider credentialProvider;

    public OSSClient(Context context, String endpoint, OSSCredentialProvider credentialProvider) {
        this.endpoint = endpoint;
        this.credentialProvider = credentialProvider;
    }

    /**
     * Unlike the SDK's asyncPutObject, which returns an OSSAsyncTask and sends the file to the
     * endpoint, this stub returns nothing, never uses the endpoint or the credentials, and keeps
     * the bytes in FileStore.
     */
    @Override
    public void asyncPutObject(final PutObjectRequest request,
            final OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                try {
                    data = upload(request);
                } catch (IOException e) {
                    completedCallback.onFailure(request, new ClientException(e), null);
                    return;
                }
                FileStore.put(request.getBucketName(), request.getObjectKey(), data);
                completedCallback.onSuccess(request, new PutObjectResult());
            }
        });
    }

    private byte[] upload(PutObjectRequest request) throws IOException {
        OSSProgressCallback<PutObjectRequest> progress = request.getProgressCallback();
        File file = new File(request.getUploadFilePath());
        try (InputStream in = new FileInputStream(file)) {
            long total = file.length();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[CHUNK];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                if (progress != null) {
                    progress.onProgress(request, out.size(), Math.max(total, out.size()));
                }
            }
            return out.toByteArray();
        }
    }
}
