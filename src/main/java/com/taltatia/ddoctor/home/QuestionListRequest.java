/*
 * Wraps a caller-supplied URL in a request that reports method code 1 to its base class.
 */
package com.taltatia.ddoctor.home;

import com.taltatia.ddoctor.base.net.AbstractRequest;

public class QuestionListRequest extends AbstractRequest{
	

    public QuestionListRequest(String url)
    {
        super(url);
    }

    // 1 = POST
    @Override
    public int getMethod()
    {
        return 1;
    }
}
