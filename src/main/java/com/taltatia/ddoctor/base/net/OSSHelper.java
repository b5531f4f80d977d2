/*
 * Lazily creates one shared OSS client for a fixed Beijing endpoint, using credentials from
 * KeyConstants, and names the bucket to use. Because the getter is synchronized, concurrent first
 * calls build only one client.
 */
package com.taltatia.ddoctor.base.net;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.base.KeyConstants;

public class OSSHelper {

    public static synchronized OSS getOSSService() {
        if (oss == null) {

            String endpoint = "oss-cn-beijing.aliyuncs.com";
            OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider
                    (KeyConstants.getOssAccessKey(),
                            KeyConstants.getOssScrectKey());
            oss = new OSSClient(DogDoctor.instance(), endpoint, credentialProvider);
        }
        return oss;
    }

    /**
     * This field is null until the first getOSSService call, and then that client is reused by
     * every later call.
     */
    private static OSS oss;

    public static String getBucket()
    {
        return "goudaifupic";
    }

}
