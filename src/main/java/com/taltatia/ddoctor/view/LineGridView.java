/*
 * A GridView that wraps any adapter so full-width header and footer views sit above and below the
 * data cells, and draws one-pixel lines between data cells after the children are drawn. The
 * wrapper reserves one whole row of cells per header and per footer, and pads the last data row up
 * to a multiple of the column count. The first cell of each header or footer row holds the real
 * view inside a container measured to the grid's inner width; the other cells in that row are
 * invisible placeholders. Grid positions map back to data indices through toItemIndex, which the
 * click wrapper and the drawing code both use.
 */
package com.taltatia.ddoctor.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 格子之间画分隔线的 GridView，支持整行宽的头部和尾部 View。
 * 点击回调里的 position 是数据项在 adapter 中的位置（不含头部）
 */
public class LineGridView extends GridView {

    /**
     * Order of addition is row order; each entry occupies one full row.
     */
    private final List<View> mHeaderViews = new ArrayList<>();
    private final List<View> mFooterViews = new ArrayList<>();
    private final Paint mLinePaint = new Paint();
    /**
     * Null until setAdapter receives a non-null adapter, and set back to null when null is passed.
     */
    private HeaderFooterAdapter mWrapAdapter;

    public LineGridView(Context context) {
        this(context, null);
    }

    public LineGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public LineGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLinePaint.setColor(0xffe5e5e5);
        mLinePaint.setStrokeWidth(1);
    }

    public void addHeaderView(View view) {
        mHeaderViews.add(view);
        // Views added before setAdapter need no notification, since the wrapper reads these lists
        // on each count.
        if (mWrapAdapter != null) {
            mWrapAdapter.notifyDataSetChanged();
        }
    }

    public void addFooterView(View view) {
        mFooterViews.add(view);
        if (mWrapAdapter != null) {
            mWrapAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Wraps the given adapter so the grid sees header rows, padded data cells and footer rows.
        mWrapAdapter = adapter == null ? null : new HeaderFooterAdapter(adapter);
        super.setAdapter(mWrapAdapter);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Turns the grid position into a data index, e.g. with 3 columns and one header,
                // position 5 becomes 5 - 3 = 2. Header, footer and padding cells yield -1 and the
                // click is dropped.
                int index = mWrapAdapter == null ? -1 : mWrapAdapter.toItemIndex(position);
                if (index >= 0) {
                    listener.onItemClick(parent, view, index, id);
                }
            }
        });
    }

    private int getColumns() {
        // Clamped to at least 1 because getNumColumns can report a value below 1 before layout;
        // this keeps every division and modulo by the column count from failing.
        return Math.max(1, getNumColumns());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Lines are drawn after the children so they lie over the cell content.
        super.dispatchDraw(canvas);
        if (mWrapAdapter == null) {
            return;
        }
        int columns = getColumns();
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            // Child i shows grid position first + i. Header, footer and padding cells map to -1
            // and get no lines.
            int index = mWrapAdapter.toItemIndex(first + i);
            if (index < 0) {
                continue;
            }
            View child = getChildAt(i);
            // No right-edge line in the last column, e.g. with 3 columns data indices 2, 5 and 8
            // skip it. Header rows are whole rows, so the data index modulo the column count
            // equals the cell's column.
            if (index % columns != columns - 1) {
                canvas.drawLine(child.getRight(), child.getTop(), child.getRight(), child.getBottom(), mLinePaint);
            }
            // Bottom line under each data cell; the padding cells of a short last row get none.
            canvas.drawLine(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom(), mLinePaint);
        }
    }

    // 头尾 View 放在每行第一格，宽度撑满整行
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the one-cell width the grid offers and forces the grid's inner width, so the
            // header spans the row over the invisible placeholders beside it.
            int width = LineGridView.this.getMeasuredWidth()
                    - LineGridView.this.getPaddingLeft() - LineGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class HeaderFooterAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;

        HeaderFooterAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            // Forwards changes of the wrapped adapter so the grid recounts header, data and footer
            // cells.
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int headerCells() {
            // One full row per header, e.g. 2 headers in 4 columns take 8 cells.
            return mHeaderViews.size() * getColumns();
        }

        // 数据项之后补齐最后一行的空格数
        private int itemCellsWithPadding() {
            int columns = getColumns();
            int count = mAdapter.getCount();
            // Rounds the item count up to whole rows: 7 items in 3 columns give (7 + 2) / 3 * 3 =
            // 9 cells; 0 items give 0.
            return (count + columns - 1) / columns * columns;
        }

        int toItemIndex(int position) {
            int index = position - headerCells();
            // Returns -1 for headers, footers and the padding cells after the last item.
            return index >= 0 && index < mAdapter.getCount() ? index : -1;
        }

        @Override
        public int getCount() {
            // With 1 header, 7 items, 1 footer and 3 columns: 3 + 9 + 3 = 15 cells.
            return headerCells() + itemCellsWithPadding() + mFooterViews.size() * getColumns();
        }

        @Override
        public Object getItem(int position) {
            int index = toItemIndex(position);
            return index >= 0 ? mAdapter.getItem(index) : null;
        }

        @Override
        public long getItemId(int position) {
            int index = toItemIndex(position);
            return index >= 0 ? mAdapter.getItemId(index) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because header, footer and padding cells are never enabled; see isEnabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int index = toItemIndex(position);
            return index >= 0 && mAdapter.isEnabled(index);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int index = toItemIndex(position);
            // Non-data cells use the ignore type so the grid does not recycle them into data
            // cells, which is why getViewTypeCount needs no extra type.
            return index >= 0 ? mAdapter.getItemViewType(index) : AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int index = toItemIndex(position);
            if (index >= 0) {
                // Data cells go to the wrapped adapter with the data index.
                return mAdapter.getView(index, convertView, parent);
            }
            int columns = getColumns();
            int headerCells = headerCells();
            View fixedView = null;
            if (position < headerCells) {
                // The row number picks the header: position 4 in 3 columns is row 1, the second
                // header.
                fixedView = mHeaderViews.get(position / columns);
            } else {
                // Padding cells after the last item give a negative value here and leave fixedView
                // null.
                int footerPosition = position - headerCells - itemCellsWithPadding();
                if (footerPosition >= 0) {
                    fixedView = mFooterViews.get(footerPosition / columns);
                }
            }
            // Only a row's first cell holds the real header or footer; the rest of the row gets
            // placeholders.
            if (fixedView != null && position % columns == 0) {
                ViewGroup oldParent = (ViewGroup) fixedView.getParent();
                if (oldParent instanceof FullWidthLayout) {
                    // Reuses the container that already holds this view.
                    return oldParent;
                }
                if (oldParent != null) {
                    // A view can have only one parent, so it is detached from any other parent
                    // before wrapping.
                    oldParent.removeView(fixedView);
                }
                FullWidthLayout container = new FullWidthLayout(parent.getContext());
                container.addView(fixedView);
                return container;
            }
            // 头尾所在行的其余格子、最后一行的空格：不可见的占位
            View placeholder = new View(parent.getContext());
            placeholder.setVisibility(INVISIBLE);
            if (fixedView != null) {
                // Copies the header or footer's last laid-out height so the placeholder does not
                // shorten the row; before the first layout this height is 0.
                placeholder.setMinimumHeight(fixedView.getHeight());
            }
            return placeholder;
        }
    }
}
