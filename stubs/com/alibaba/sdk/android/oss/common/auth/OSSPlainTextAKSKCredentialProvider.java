// Stand-in for Alibaba OSS's access key credentials
// (com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider).
package com.alibaba.sdk.android.oss.common.auth;

/**
 * Keeps both keys but exposes neither, unlike the library's class.
 */
public class OSSPlainTextAKSKCredentialProvider implements OSSCredentialProvider {

    private final String accessKeyId;
    private final String accessKeySecret;

    public OSSPlainTextAKSKCredentialProvider(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }
}
