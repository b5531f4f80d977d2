/*
 * Runs a subclass's backgroundTask on a shared cached thread pool and passes its return value to
 * uiCallBack. Each hop into and out of that pool goes through mHandler.run. Work starts from the
 * constructor, so creating an instance is what launches it.
 */
package com.taltatia.ddoctor.base;

import com.taltatia.ddoctor.base.net.NetHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 创建即开始的异步任务：backgroundTask 在子线程执行，结果经 handler 交给 uiCallBack；handler 取消后不再执行
 */
public abstract class BaseTask<T> {
    /**
     * Shared by all tasks; a cached pool reuses idle threads and creates new ones when all are
     * busy.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final NetHandler mHandler;

    public BaseTask(NetHandler handler) {
        mHandler = handler;
        // 先排到 handler 线程，等子类的字段初始化完成后再进入子线程
        mHandler.run(new Runnable() {
            @Override
            public void run() {
                EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // If this throws, the posting below is never reached and uiCallBack is not
                        // called.
                        final T result = backgroundTask();
                        mHandler.run(new Runnable() {
                            @Override
                            public void run() {
                                uiCallBack(result);
                            }
                        });
                    }
                });
            }
        });
    }

    protected abstract T backgroundTask();

    /**
     * Empty by default, so subclasses that only need backgroundTask can leave it out.
     */
    protected void uiCallBack(T result) {
    }
}
