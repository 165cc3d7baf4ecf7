/*
 * Binds a queue of devices one at a time over one shared connection, tracking progress in phase
 * and guarding each phase with a single reposted timeout runnable. Connection statuses from the
 * adapter are posted to the main handler, so onConnection, the timeouts and all state changes run
 * on the main thread. Each task goes from closing any open link, to connecting and logging in, to
 * running MeshBinding, and back to closing. Its outcome lands in successList or failList, and both
 * lists are handed to onFinish once the queue is empty.
 */
package com.mivedex.mesh.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * 依次绑定多个设备: 断开当前连接 -> 用旧名字密码登录 -> MeshBinding -> 等断开 -> 下一个.
 * 回调都在主线程.
 */
public class BatchBinding {
    private final String TAG = "BatchBinding";
    private static final long LOGIN_TIMEOUT = 20000;
    private static final long BIND_TIMEOUT = 20000;
    private static final long CLOSE_TIMEOUT = 2000;

    private static final int IDLE = 0;
    private static final int CLOSING = 1;
    private static final int CONNECTING = 2;
    private static final int BINDING = 3;

    public interface OnBatchBindListener {
        void onStart();

        void onTargetStart(BindTask task);

        void onResult(boolean success, BindTask task, String msg);

        void onFinish(List<BindTask> successList, List<BindTask> failList);
    }

    private Handler handler = new Handler(Looper.getMainLooper());
    private List<BindTask> queue = new ArrayList<>();
    private List<BindTask> successList = new ArrayList<>();
    private List<BindTask> failList = new ArrayList<>();
    private OnBatchBindListener listener;
    private MeshAdapter adapter;
    private Disposable connectionTask;
    private BindTask current;
    private int phase = IDLE;

    /**
     * removeCallbacks comes before every post of this runnable, so at most one deadline is
     * pending. A close that times out is treated as done, while a stalled connect or bind is cut
     * off and failed.
     */
    private Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (phase == CLOSING) {
                next();
            } else if (phase == CONNECTING || phase == BINDING) {
                adapter.disconnect();
                finishTask(false, "超时", true);
            }
        }
    };

    public void start(List<BindTask> tasks, OnBatchBindListener l) {
        stop();
        listener = l;
        queue.addAll(tasks);
        // New lists are made rather than cleared, so lists already handed to an earlier onFinish
        // are left untouched.
        successList = new ArrayList<>();
        failList = new ArrayList<>();
        adapter = MyScanner.share().getConnecton();
        // 绑定期间不让自动登录抢占连接
        MyScanner.share().release();
        connectionTask = adapter.getConnectionPublish().subscribe(info -> {
                    int status = info.getStatus();
                    // Only the status int is captured before posting, so the event itself is
                    // handled on the main thread.
                    handler.post(() -> onConnection(status));
                },
                throwable -> Log.e(TAG, "connection: " + throwable));
        l.onStart();
        startNext();
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        if (connectionTask != null && !connectionTask.isDisposed()) {
            connectionTask.dispose();
        }
        queue.clear();
        if (current != null && adapter != null) {
            adapter.disconnect();
        }
        current = null;
        phase = IDLE;
        listener = null;
    }

    private void startNext() {
        handler.removeCallbacks(timeout);
        if (queue.isEmpty()) {
            if (connectionTask != null) {
                connectionTask.dispose();
            }
            phase = IDLE;
            current = null;
            // listener is cleared before onFinish, so a start() called from inside onFinish keeps
            // its new listener.
            OnBatchBindListener l = listener;
            listener = null;
            if (l != null) {
                l.onFinish(successList, failList);
            }
            return;
        }
        current = queue.remove(0);
        listener.onTargetStart(current);
        int status = adapter.getConnectionInfo().getStatus();
        // For status 200 or 1 the link is closed first, and connect() then waits, via next(), for
        // a close status or CLOSE_TIMEOUT.
        if (status == 200 || status == 1) {
            // 先断开当前连接, 断开事件到来后再连接
            phase = CLOSING;
            handler.postDelayed(timeout, CLOSE_TIMEOUT);
            adapter.disconnect();
        } else {
            connect();
        }
    }

    private void connect() {
        handler.removeCallbacks(timeout);
        phase = CONNECTING;
        handler.postDelayed(timeout, LOGIN_TIMEOUT);
        adapter.connect(current.device, current.password);
    }

    private void next() {
        handler.removeCallbacks(timeout);
        // current is null after finishTask, so a close ends that task; non-null means startNext
        // closed a link before this task's connect.
        if (current == null) {
            startNext();
        } else {
            connect();
        }
    }

    private void onConnection(int status) {
        if (phase == CLOSING) {
            if (status == -1 || status == -300) {
                next();
            }
        } else if (phase == CONNECTING) {
            if (status == 200) {
                handler.removeCallbacks(timeout);
                phase = BINDING;
                handler.postDelayed(timeout, BIND_TIMEOUT);
                final BindTask task = current;
                new MeshBinding(adapter, (success, t, msg) -> {
                    // Drops results that arrive after a timeout or stop has already moved on from
                    // this task.
                    if (task == current && phase == BINDING) {
                        finishTask(success, msg, true);
                    }
                }).execute(task);
            } else if (status == -200 || status == -300 || status == -1) {
                // Only status -200 waits for a close before the next task; -300 and -1 move on at
                // once.
                finishTask(false, "登录失败", status == -200);
            }
        }
    }

    /**
     * @param waitClose 连接正在断开, 等断开事件 (或超时) 后再开始下一个
     */
    private void finishTask(boolean success, String msg, boolean waitClose) {
        handler.removeCallbacks(timeout);
        BindTask task = current;
        // Cleared first so that the close event's next() starts the following task instead of
        // reconnecting this one.
        current = null;
        if (success) {
            successList.add(task);
        } else {
            failList.add(task);
        }
        if (waitClose) {
            phase = CLOSING;
            handler.postDelayed(timeout, CLOSE_TIMEOUT);
        } else {
            phase = IDLE;
            // Posted rather than called directly, so onResult below reaches the listener before
            // onTargetStart for the next task.
            handler.post(this::startNext);
        }
        if (listener != null) {
            listener.onResult(success, task, msg);
        }
    }
}
