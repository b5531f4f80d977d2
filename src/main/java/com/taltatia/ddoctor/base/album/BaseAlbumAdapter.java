/*
 * Base pager adapter that keeps the picture list and remembers which page view ViewPager last
 * marked as primary, so other code can act on the visible page.
 */
package com.taltatia.ddoctor.base.album;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.taltatia.ddoctor.base.model.PicModel;

import java.util.List;

/**
 * 图集 ViewPager 的 Adapter 基类，记录当前显示的那一页（AlbumPager 据此缩放/拖动）
 */
abstract class BaseAlbumAdapter extends PagerAdapter {

    protected final Context mContext;
    protected final List<PicModel> mUrlList;
    private View mPrimaryItem;

    public BaseAlbumAdapter(Context context, List<PicModel> urlList) {
        mContext = context;
        mUrlList = urlList;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Uses identity comparison, so subclasses must return the page View itself from
        // instantiateItem.
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The cast relies on that same rule; getPrimaryItem stays null until ViewPager first calls
        // this.
        mPrimaryItem = (View) object;
    }

    public View getPrimaryItem() {
        return mPrimaryItem;
    }
}
