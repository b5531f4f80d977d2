/*
 * Animates a coin image falling in six columns on a SurfaceView, then shows yellow text that rises
 * before the animation stops. surfaceCreated reads the view size, places the coins and starts a
 * worker thread. That thread calls myDraw then logic about every 50 ms until running is cleared,
 * either by logic when the text has risen far enough or by surfaceDestroyed. Call setDrawTxt and
 * setGbBitmap before the surface is created, because the text position is fixed in surfaceCreated.
 */
package com.taltatia.ddoctor.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.taltatia.ddoctor.R;

import java.util.Random;

public class FallGoldCoinSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
        Runnable {
    private static final Random RNG = new Random();
    FallFinishListener fallFinishListener;
    private SurfaceHolder sfh = null;
    private Paint paint;
    private Paint paintTxt;
    private Thread th;
    private Canvas canvas;
    private Bitmap gbBitmap = null;
    private Bitmap bgCoinBitmap = null;
    private boolean running = false;
    // 是否绘制金币掉落
    private boolean drawFallCoinFlg = true;
    // 是否绘制金币数文字
    private boolean drawCoinNumber = false;
    // 绘制文字内容
    private String drawTxt = "";
    // 文字宽度
    private float widthTxt = 0;
    // 文字x坐标
    private float posisionTxtX = 0;
    // 文字y坐标
    private float posisionTxtY = 0;

    /**
     * Only index 0 is ever loaded and drawn; every coin uses that one bitmap.
     */
    Bitmap[] bitmap_snows = new Bitmap[6];
    /**
     * Only the first six slots are filled by addRandomSnow and read by myDraw and logic.
     */
    private Coordinate[] snows = new Coordinate[10];
    int view_height = 0;
    int view_width = 0;

    public FallGoldCoinSurfaceView(Context context) {
        super(context);
        this.sfh = this.getHolder();
        this.sfh.addCallback(this);
        paint = new Paint();
        paint.setAntiAlias(true);

        paintTxt = new Paint();
        paintTxt.setColor(Color.YELLOW);
        paintTxt.setTextSize(COIN_NUM_SIZE);
        paintTxt.setAntiAlias(true);

        bgCoinBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.bg_coin))
                .getBitmap();

        this.setFocusable(true);

    }

    /**
     * The measured width only centres the text when surfaceCreated runs afterwards; a later call
     * leaves the x position unchanged.
     */
    public void setDrawTxt(String text) {
        drawTxt = text;
        widthTxt = this.paintTxt.measureText(this.drawTxt);
    }

    private class Coordinate {
        public int x, y;

        public Coordinate(int newX, int newY) {
            x = newX;
            y = newY;
        }

        @Override
        public String toString() {
            return "Coordinate: [" + x + "," + y + "]";
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        view_width = this.getWidth();
        view_height = this.getHeight();
        // Example: a width of 1080 and a text width of 400 give x = 340.
        posisionTxtX = (view_width - widthTxt) / 2;
        posisionTxtY = view_height - 10;

        // 加载图片
        LoadSnowImage();
        // 添加雪花点
        addRandomSnow();

        running = true;
        th = new Thread(this);
        th.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
    }

    public void myDraw() {

        try {
            // lockCanvas returns null when the surface is not ready, and that frame is then
            // skipped.
            canvas = sfh.lockCanvas();
            if (canvas != null) {
                // 防止背景是黑色
                if (gbBitmap == null) {
                    // CLEAR wipes the surface to transparent, and SRC is restored so later bitmaps
                    // draw over it.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawPaint(paint);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                } else {
                    // 背景图片
                    canvas.drawBitmap(gbBitmap, 0.0f, 0.0f, paint);
                }
                // 盛载金币背景
                canvas.drawBitmap(bgCoinBitmap, (view_width - bgCoinBitmap.getWidth()) / 2,
                        view_height - bgCoinBitmap.getHeight() - 2, paint);
                // 金币下落
                if (drawFallCoinFlg) {
                    for (int i = 0; i < 6; i++) {
                        canvas.drawBitmap(bitmap_snows[0], snows[i].x, snows[i].y, paint);
                    }
                }
                // 绘制获取的金币数
                if (drawCoinNumber) {
                    canvas.drawText(drawTxt, posisionTxtX, posisionTxtY, paintTxt);
                }
            }
        } catch (Exception e) {
        } finally {
            if (canvas != null) {
                sfh.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Each coin moves down 50 px per frame until its y reaches view_height. As soon as any coin
     * gets there, all coins stop being drawn, even though the others keep moving.
     */
    private void logic() {
        // 金币掉落效果
        for (int i = 0; i < 6; i++) {
            if (snows[i].y >= view_height) {
                drawFallCoinFlg = false;
                continue;
            }
            snows[i].y += 50;

        }
        // 金币下落完，显示金币数并上移
        if (!drawFallCoinFlg) {
            drawCoinNumber = true;
            // The text rises 15 px per frame from height minus 10. With a height of 1920 it moves
            // from 1910 to 1280 or above, about 42 frames, and then the loop ends.
            posisionTxtY -= 15;
            if (posisionTxtY <= view_height * 2 / 3) {
                drawCoinNumber = false;
                running = false;
                if (fallFinishListener != null) {
                    // This runs on the worker thread, not the UI thread.
                    fallFinishListener.onFallFinished();
                }
            }
        }
    }

    @Override
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            myDraw();
            logic();
            long end = System.currentTimeMillis();
            // Frames are paced to about 50 ms each; a frame that took longer is followed by no
            // sleep.
            if (end - start < 50) {
                try {
                    Thread.sleep(50 - (end - start));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setGbBitmap(Bitmap gb) {
        this.gbBitmap = gb;
    }

    public void LoadSnowImage() {
        Resources r = this.getContext().getResources();
        bitmap_snows[0] = ((BitmapDrawable) r.getDrawable(R.drawable.ic_coin)).getBitmap();
    }

    private static final int COIN_NUM_SIZE = 200;

    public void addRandomSnow() {
        // Coin x positions step by 20% of the width. A width of 1000 gives 200, 400, up to 1200.
        // Each y is a random start between 0 and 99.
        int randomWith = (int) (view_width * 0.2);
        for (int i = 0; i < 6; i++) {
            snows[i] = new Coordinate((i + 1)* randomWith, RNG.nextInt(100));
        }
    }

    public void setFallFinishListener(FallFinishListener fallFinishListener) {
        this.fallFinishListener = fallFinishListener;
    }

    /**
     * Called once when the rising text reaches two thirds of the view height.
     */
    public interface FallFinishListener {
        void onFallFinished();

    }
}
