/*
 * Callback through which the refresh layout reports the header offset and refresh status.
 */
package com.taltatia.ddoctor.base.widget.refreshlayout;

public interface IRefreshLayoutHeaderListener {
    void onAnim(float top, int status);
}
