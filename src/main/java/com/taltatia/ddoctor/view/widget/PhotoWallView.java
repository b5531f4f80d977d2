/*
 * Lays out up to nine network images in a grid whose arrangement depends on how many URLs are set,
 * and opens an album screen at the tapped picture. setupView creates all nine image views once,
 * with rounded corners when a positive radius attribute is given. setUrls keeps the first nine
 * URLs, loads them into the first views, wires click handlers and requests a new layout. onMeasure
 * then sizes the view and each used child from the URL count and the available width, and onLayout
 * places those children with the same cell arithmetic while collapsing the unused ones. The URL
 * list is the state all three steps share, so measure and layout must see the same count.
 */
package com.taltatia.ddoctor.view.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.album.AlbumActivity;
import com.taltatia.ddoctor.base.image.PDGlide;
import com.taltatia.ddoctor.base.image.RadiusImageView;
import com.taltatia.ddoctor.base.model.PicModel;
import com.taltatia.ddoctor.base.utils.DeviceUtils;

import java.util.ArrayList;

public class PhotoWallView extends ViewGroup {

    /**
     * Corner radius in pixels, read from the first attribute of the PhotoWallView styleable; any
     * value above zero makes every child a RadiusImageView instead of a plain ImageView.
     */
    private int radius;

    /**
     * Fixed pool of IMAGE_COUNT children created in setupView; child i loads urls.get(i), and
     * children past urls.size() stay attached but are collapsed in onLayout.
     */
    private ArrayList<ImageView> imageViews;
    /**
     * URLs currently shown, at most IMAGE_COUNT; its size picks the branch in both onMeasure and
     * onLayout.
     */
    private ArrayList<String> urls;
    private static final int IMAGE_COUNT = 9;
    /**
     * Gap in pixels between neighbouring cells, used both horizontally and vertically, with a
     * default from DeviceUtils.dip2px(3.0F).
     */
    private int spacePX = DeviceUtils.dip2px(3.0F);

    public PhotoWallView(Context context) {
        this(context, null);
    }

    public PhotoWallView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor chains to this one, so the attributes are read and the nine children are
     * added once per instance.
     */
    public PhotoWallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setupView(context, attrs);
    }

    private void setupView(Context context, AttributeSet attrs) {
        // Index 0 is read directly, so it must match the position of the radius attribute in the
        // styleable; a missing attribute yields 0 and plain ImageViews.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PhotoWallView);
        radius = a.getDimensionPixelSize(0, 0);

        urls = new ArrayList<>();
        imageViews = new ArrayList<>();
        // All nine children are added up front, whatever number of URLs arrives later, so setUrls
        // and the measure and layout code can index them without creating views.
        for (int i = 0; i < IMAGE_COUNT; i++) {
            if (radius > 0) {
                RadiusImageView imageView = new RadiusImageView(context);
                // RadiusImageView receives its radius through a public field rather than a setter.
                imageView.radius = radius;
                // Cells get exact sizes that rarely match the picture's aspect ratio, so
                // CENTER_CROP scales each image to fill its cell and crops the overflow.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageViews.add(imageView);
                addView(imageView);
            } else {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageViews.add(imageView);
                addView(imageView);
            }
        }
    }

    /**
     * Takes effect only on the next measure and layout pass, because this setter requests none
     * itself.
     */
    public void setSpacePX(int spacePX) {
        this.spacePX = spacePX;
    }

    /**
     * The argument must not be null, since its size is read first; items beyond the ninth are
     * dropped, so passing 12 URLs shows the first 9 in the 3x3 arrangement.
     */
    public void setUrls(ArrayList<String> urls) {
        // The list is cleared and refilled in place rather than replaced, so the field stays the
        // same object that onMeasure and onLayout read.
        this.urls.clear();
        this.urls.addAll(urls.subList(0, Math.min(urls.size(), IMAGE_COUNT)));
        // A new layout pass is needed because the URL count decides both the measured height and
        // where each child goes.
        requestLayout();

        // One PicModel list is built for the whole set and captured by every click listener, so
        // tapping any image opens the album with all shown pictures.
        final ArrayList<PicModel> picModels = new ArrayList<>();
        final int size = this.urls.size();
        for (int i = 0; i < size; i++) {
            PDGlide.loadNetImage(imageViews.get(i), this.urls.get(i));

            PicModel picModel = new PicModel();
            String url = this.urls.get(i);
            // Only the URL is known here, so it fills the thumbnail link, the full-size link and
            // the id alike.
            picModel.thumbLink = url;
            picModel.srcLink = url;
            picModel.id = url;

            picModels.add(picModel);
            // The loop index is copied to a final local so each anonymous listener keeps its own
            // position; tapping the third image passes 2 as the position.
            final int finalI = i;
            imageViews.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), AlbumActivity.class);
                    // The intent carries the full picture list and the start position under the
                    // keys BUNDLE_PICS and BUNDLE_POSITION.
                    intent.putParcelableArrayListExtra("BUNDLE_PICS", picModels);
                    intent.putExtra("BUNDLE_POSITION", finalI);
                    getContext().startActivity(intent);
                }
            });
        }
    }

    /**
     * Height comes only from the available width and the URL count; the height spec plays no part
     * after the superclass call. super.onMeasure runs first so an empty URL list, which matches no
     * case, still leaves a default measured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        switch (urls.size()) {
            case 1:
                // One image becomes a square as wide as the available width, for example 300 by
                // 300 pixels.
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec));
                imageViews.get(0).measure(
                        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY));
                break;
            case 2: {
                // Two images share one row: with width 300 and a 3 pixel gap each cell is (300 -
                // 3) / 2 = 148, and integer division drops the leftover pixel.
                int width = (MeasureSpec.getSize(widthMeasureSpec) - spacePX) / 2;
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), width);
                imageViews.get(0).measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                );
                imageViews.get(1).measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                );
                break;
            }
            case 3: {
                // Three equal squares in one row: (300 - 6) / 3 = 98 pixels each, giving a view 98
                // pixels tall.
                int width = (MeasureSpec.getSize(widthMeasureSpec) - spacePX * 2) / 3;
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), width);
                imageViews.get(0).measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                );
                imageViews.get(1).measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                );
                imageViews.get(2).measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                );
                break;
            }
            case 4: {
                // From four images on, the cell is a third of the width minus two gaps, and a wide
                // cell spans two cells plus the gap between them, 98 * 2 + 3 = 199 for width 300,
                // so it lines up with two squares in another row.
                int leftWidth = (MeasureSpec.getSize(widthMeasureSpec) - spacePX * 2) / 3;
                // Two rows of cells with one gap between them: 199 pixels tall for width 300.
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), leftWidth * 2 + spacePX);
                // Children 0 and 3 are wide and children 1 and 2 are square, giving a top row of
                // wide then square and a bottom row of square then wide.
                imageViews.get(0).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth * 2 + spacePX, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(1).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(2).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(3).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth * 2 + spacePX, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );
                break;
            }
            case 5: {
                int leftWidth = (MeasureSpec.getSize(widthMeasureSpec) - spacePX * 2) / 3;
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), leftWidth * 2 + spacePX);
                // Five images: three squares on the top row, then wide child 3 and square child 4
                // on the second row.
                imageViews.get(0).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(1).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(2).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(3).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth * 2 + spacePX, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(4).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );
                break;
            }
            case 6: {
                int leftWidth = (MeasureSpec.getSize(widthMeasureSpec) - spacePX * 2) / 3;
                // Six images fill two full rows of three squares.
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), leftWidth * 2 + spacePX);
                imageViews.get(0).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(1).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(2).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(3).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(4).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(5).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );
                break;
            }
            case 7: {
                int leftWidth = (MeasureSpec.getSize(widthMeasureSpec) - spacePX * 2) / 3;
                // Three rows: 98 * 3 + 3 * 2 = 300 for width 300, so seven or more images form a
                // square block.
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), leftWidth * 3 + spacePX * 2);
                // Seven images: wide then square on the first row, square then wide on the second,
                // and three squares on the third.
                imageViews.get(0).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth * 2 + spacePX, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(1).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(2).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(3).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth * 2 + spacePX, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(4).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(5).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(6).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );
                break;
            }
            case 8: {
                int leftWidth = (MeasureSpec.getSize(widthMeasureSpec) - spacePX * 2) / 3;
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), leftWidth * 3 + spacePX * 2);
                // Eight images: three squares, then wide child 3 beside square child 4, then three
                // squares.
                imageViews.get(0).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(1).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(2).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(3).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth * 2 + spacePX, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(4).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(5).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(6).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(7).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );
                break;
            }
            case 9: {
                int leftWidth = (MeasureSpec.getSize(widthMeasureSpec) - spacePX * 2) / 3;
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), leftWidth * 3 + spacePX * 2);
                // Nine images form a full 3x3 grid of squares.
                imageViews.get(0).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(1).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(2).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(3).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(4).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(5).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(6).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(7).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );

                imageViews.get(8).measure(
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY)
                );
                break;
            }

        }
    }

    /**
     * Positions repeat the cell arithmetic of onMeasure so each child's left and top offsets match
     * the sizes it was given there. The l, t, r and b bounds are not used because children are
     * placed in this view's own coordinates. Unused children are collapsed first so none from an
     * earlier, larger URL set keeps its old bounds.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int size = urls.size();
        hideImageViewFromIndex(size);
        switch (size) {
            case 1:
                layoutImageView(0, 0, 0);
                break;
            case 2:
                // MeasureSpec.getSize only strips the mode bits, so for an ordinary measured width
                // it returns that width unchanged and the cell equals the one computed in
                // onMeasure.
                int width = (MeasureSpec.getSize(getMeasuredWidth()) - spacePX) / 2;
                layoutImageView(0, 0, 0);
                // The second cell starts after the first cell and one gap: 148 + 3 = 151 for width
                // 300.
                layoutImageView(1, width + spacePX, 0);
                break;
            case 3:
                int launch_width = (MeasureSpec.getSize(getMeasuredWidth()) - spacePX * 2) / 3;
                layoutImageView(0, 0, 0);
                layoutImageView(1, spacePX + launch_width, 0);
                // Column x offsets are 0, cell + gap and 2 * (cell + gap): 0, 101 and 202 for
                // width 300.
                layoutImageView(2, spacePX * 2 + launch_width * 2, 0);
                break;
            case 4:
                int leftWidth = (MeasureSpec.getSize(getMeasuredWidth()) - spacePX * 2) / 3;
                layoutImageView(0, 0, 0);
                // Child 1 sits in the third column after wide child 0, at 2 * 98 + 2 * 3 = 202 for
                // width 300.
                layoutImageView(1, leftWidth * 2 + spacePX * 2, 0);
                layoutImageView(2, 0, spacePX + leftWidth);
                // The second row starts at cell + gap, 101 for width 300, and wide child 3 begins
                // at the second column so it ends flush with the right edge.
                layoutImageView(3, spacePX + leftWidth, spacePX + leftWidth);
                break;
            case 5:
                int space5 = (MeasureSpec.getSize(getMeasuredWidth()) - spacePX * 2) / 3;
                layoutImageView(0, 0, 0);
                layoutImageView(1, spacePX + space5, 0);
                layoutImageView(2, spacePX * 2 + space5 * 2, 0);
                layoutImageView(3, 0, spacePX + space5);
                // Child 4 takes the third column of the second row, leaving the first two columns
                // to wide child 3.
                layoutImageView(4, spacePX * 2 + space5 * 2, spacePX + space5);
                break;
            case 6:
                int space6 = (MeasureSpec.getSize(getMeasuredWidth()) - spacePX * 2) / 3;
                layoutImageView(0, 0, 0);
                layoutImageView(1, spacePX + space6, 0);
                layoutImageView(2, spacePX * 2 + space6 * 2, 0);
                layoutImageView(3, 0, spacePX + space6);
                layoutImageView(4, spacePX + space6, spacePX + space6);
                layoutImageView(5, spacePX * 2 + space6 * 2, spacePX + space6);
                break;
            case 7:
                int space7 = (MeasureSpec.getSize(getMeasuredWidth()) - spacePX * 2) / 3;
                layoutImageView(0, 0, 0);
                // The third row starts at 2 * (cell + gap), 202 for width 300, matching the 300
                // pixel height from onMeasure.
                layoutImageView(1, space7 * 2 + spacePX * 2, 0);
                layoutImageView(2, 0, spacePX + space7);
                layoutImageView(3, spacePX + space7, spacePX + space7);
                layoutImageView(4, 0, spacePX * 2 + 2 * space7);
                layoutImageView(5, spacePX + space7, spacePX * 2 + space7 * 2);
                layoutImageView(6, spacePX * 2 + space7 * 2, spacePX * 2 + space7 * 2);
                break;
            case 8:
                int space8 = (MeasureSpec.getSize(getMeasuredWidth()) - spacePX * 2) / 3;
                layoutImageView(0, 0, 0);
                layoutImageView(1, spacePX + space8, 0);
                layoutImageView(2, spacePX * 2 + space8 * 2, 0);
                layoutImageView(3, 0, spacePX + space8);
                // Child 4 fills the third column of the second row after wide child 3, and the
                // third row holds three squares.
                layoutImageView(4, spacePX * 2 + space8 * 2, spacePX + space8);
                layoutImageView(5, 0, spacePX * 2 + 2 * space8);
                layoutImageView(6, space8 + spacePX, spacePX * 2 + 2 * space8);
                layoutImageView(7, space8 * 2 + spacePX * 2, spacePX * 2 + 2 * space8);
                break;
            case 9:
                int space9 = (MeasureSpec.getSize(getMeasuredWidth()) - spacePX * 2) / 3;
                layoutImageView(0, 0, 0);
                layoutImageView(1, spacePX + space9, 0);
                layoutImageView(2, spacePX * 2 + space9 * 2, 0);
                layoutImageView(3, 0, spacePX + space9);
                layoutImageView(4, spacePX + space9, spacePX + space9);
                layoutImageView(5, spacePX * 2 + space9 * 2, spacePX + space9);
                layoutImageView(6, 0, spacePX * 2 + 2 * space9);
                layoutImageView(7, spacePX + space9, spacePX * 2 + 2 * space9);
                layoutImageView(8, spacePX * 2 + space9 * 2, spacePX * 2 + 2 * space9);
                break;

        }

    }

    // Collapses the unused image views so they take no space
    private void hideImageViewFromIndex(int indexFrom) {
        // Collapsing starts at the URL count: with 5 URLs children 5 to 8 are collapsed, and with
        // none all nine are.
        int size = imageViews.size();
        for (int i = indexFrom; i < size; i++) {
            imageViews.get(i).layout(0, 0, 0, 0);
        }
    }

    /**
     * Places one child at offset l, t with the size it received in onMeasure, so it must run after
     * that child was measured in the same pass.
     */
    private void layoutImageView(int index, int l, int t) {
        ImageView iv = imageViews.get(index);
        iv.layout(l, t, l + iv.getMeasuredWidth(), t + iv.getMeasuredHeight());
    }

}
