// Stand-in for Alibaba OSS's credential provider (com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider).
package com.alibaba.sdk.android.oss.common.auth;

public interface OSSCredentialProvider {
}
