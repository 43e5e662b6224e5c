/*
 * Keeps one process-wide connection to a remote bound service and routes requests and their
 * replies through it. init stores the context, queues the caller's callback and starts
 * bindService. notifyPending then answers the queued init callbacks in three cases: when
 * onServiceConnected runs, when bindService fails at once, or when a 3000 ms main-looper timeout
 * expires while the bind is still pending. When transfer is enabled, the first failure starts a
 * transfer activity and rebinds 300 ms later instead of reporting. request sends a RequestInfo
 * together with one shared callback stub, and keeps the caller's callback by key until the stub
 * receives a response for that key. mConnectionState (0 unbound, 1 binding, 2 bound) and
 * mRemoteService are shared by all these paths.
 */
package buoy.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.gamebox.plugin.gameservice.service.RequestInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import log.BuoyLog;
import util.AppUtils;

public class BuoyServiceApiClient {

    /**
     * Log tag for this class's BuoyLog calls.
     */
    private static final String INSTANCE = "BuoyServiceApiClient";
    private static final int RETRY_DELAY_MS = 300;

    /**
     * Created lazily by scheduleBindTimeout on the main looper to deliver the timeout message;
     * cancelBindTimeout removes that message and sets this back to null, so the next schedule
     * builds a fresh handler.
     */
    private Handler mHandler = null;
    /**
     * Besides marking the bound state in mConnectionState, this value is reused as the Handler
     * message code for the bind timeout.
     */
    private static final int STATE_BOUND = 2;

    /**
     * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
     */
    private static volatile BuoyServiceApiClient INSTANCE_GAMESDK = new BuoyServiceApiClient();

    /**
     * Target package for the bind and transfer intents; getPackageName supplies a fixed default
     * while this is null or empty.
     */
    private String mPackageName;

    private String mAppId;

    /**
     * Replaced on each init call that passes a non-null context and handler, so the latest
     * caller's context is the one used for binding, unbinding and opening views.
     */
    private WeakReference<Context> mContextRef;

    /**
     * Non-null only after onServiceConnected has produced a proxy; request treats null as not
     * bound, and disconnect, unbind or a failed remote call reset it to null.
     */
    private com.huawei.gamebox.plugin.gameservice.service.b_2 mRemoteService = null;

    /**
     * Allows one more try through the transfer activity after a failed or timed-out bind;
     * retryBind clears it, so a second failure is reported instead of retried.
     */
    private boolean mUseTransfer = false;

    // 0: unbound, 1: binding, 2: bound
    private int mConnectionState = 0;

    /**
     * Handed to the remote service with each request; the remote side calls back through its three
     * a(...) overloads.
     */
    private com.huawei.gamebox.plugin.gameservice.service.a_2 mRemoteCallback =
            new com.huawei.gamebox.plugin.gameservice.service.a_2.a_3() {
        @Override
        public void a(final int count) throws RemoteException {
            BuoyLog.debug(INSTANCE, "onInit:" + count);
        }

        @Override
        public void a(final String method, final String response) throws RemoteException {
            BuoyLog.info(INSTANCE, "response:" + method);
            BuoyLog.debug(INSTANCE, "method:" + method + ", response:" + response);
            if (mConnectionState != STATE_BOUND) {
                BuoyLog.error(INSTANCE, "response not bind, method:" + method);
            }

            try {
                if (TextUtils.isEmpty(method)) {
                    return;
                }

                ResponseCallback callback = mPendingCallbacks.get(method);
                if (callback != null) {
                    callback.onResult(0, response);
                }
            } catch (Exception e) {
                BuoyLog.error(INSTANCE, "handle the response meet exception");
            }
        }

        @Override
        public void a(final String taskId) throws RemoteException {
            BuoyLog.info(INSTANCE, "openView:" + taskId);
            if (null == mContextRef) {
                BuoyLog.error(INSTANCE, "mContext is null");
                return;
            }
            if (!AppUtils.isForeground(mContextRef.get(), getAppId())) {
                BuoyLog.info(INSTANCE, "remote open the view:" + taskId);
                ExternalViewLauncher launcher = new ExternalViewLauncher(mContextRef.get());
                launcher.openView(taskId);
            }

            if ((null != mContextRef.get()) && (mContextRef.get() instanceof Activity)) {
                Activity activity = (Activity) mContextRef.get();
                final ViewReadyListener viewReadyListener = BuoyListenerManager.getInstance().getOpenViewListener();
                if (null != viewReadyListener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewReadyListener.onReady();
                        }
                    });
                }
            }
        }
    };

    /**
     * The same instance is passed to bindService and to unbindService, which lets the platform
     * match the unbind to this binding.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            BuoyLog.info(INSTANCE, "onServiceDisconnected()...");
            mRemoteService = null;
            mConnectionState = 0;

            final ViewReadyListener viewReadyListener = BuoyListenerManager.getInstance().getDisconnectListener();
            if (null != viewReadyListener) {
                viewReadyListener.onReady();
            }
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BuoyLog.info(INSTANCE, "onServiceConnected()...");

            // The 3000 ms timeout is stopped first so it cannot unbind a connection that has just
            // succeeded.
            cancelBindTimeout();

            mRemoteService = com.huawei.gamebox.plugin.gameservice.service.b_2.a_2.a(iBinder);
            // A null proxy is reported to the waiting init callers as CODE_TIMEOUT.
            if (mRemoteService == null) {
                BuoyLog.error(INSTANCE, "create the remoteService failed");
                mConnectionState = 0;
                notifyPending(StatusCodes.CODE_TIMEOUT);
                return;
            }

            mConnectionState = STATE_BOUND;
            notifyPending(StatusCodes.CODE_SUCCESS);
        }
    };

    /**
     * Synchronized because request and registerCallback put entries, the response stub reads them,
     * and these calls can come from different threads.
     */
    private Map<String, ResponseCallback> mPendingCallbacks =
            Collections.synchronizedMap(new HashMap<String, ResponseCallback>());
    /**
     * Init callbacks waiting for the outcome of the bind under way; notifyPending answers each one
     * once and then empties the list.
     */
    private List<ResponseCallback> mPendingInitCallbacks = new ArrayList<ResponseCallback>();

    public static BuoyServiceApiClient getInstance() {
        return INSTANCE_GAMESDK;
    }

    private BuoyServiceApiClient() {
    }

    /**
     * If already bound, the handler gets CODE_SUCCESS at once. Otherwise the handler is queued,
     * and a bind starts only when none is in progress. Example: with calls A then B before the
     * connection arrives, A sets state 1 and binds, B is only queued, and onServiceConnected
     * answers both with 0. A null context or handler returns without any callback.
     */
    public void init(final Context context, final boolean transfer,
        final ResponseCallback handler) {
        BuoyLog.debug(INSTANCE, "start to init the service:" + context);

        if (null == context) {
            BuoyLog.error(INSTANCE, "param context is null");
            return;
        }

        if (null == handler) {
            BuoyLog.error(INSTANCE, "param handler is null");
            return;
        }

        //防止内存泄露，弱引用
        mContextRef = new WeakReference<Context>(context);

        if (mRemoteService != null) {
            BuoyLog.debug(INSTANCE, "remote service is binded");
            handler.onResult(StatusCodes.CODE_SUCCESS, null);
            return;
        }

        mPendingInitCallbacks.add(handler);

        if (mConnectionState == 1) {
            BuoyLog.debug(INSTANCE, "the remote service is binding");
            return;
        }

        // Set only when a new bind starts; a transfer flag passed by a caller who only joins the
        // queue is ignored.
        mUseTransfer = transfer;
        BuoyLog.debug(INSTANCE, "start to bind service.");
        bindService();
    }

    /**
     * Needs a prior successful init, and callback must not be null; when not bound, the callback
     * gets CODE_TIMEOUT at once and nothing is stored.
     */
    public void request(final RequestInfo requestInfo, final ResponseCallback callback) {

        if (mRemoteService == null) {
            BuoyLog.error(INSTANCE, "remote service is not binded");
            callback.onResult(StatusCodes.CODE_TIMEOUT, null);
            return;
        }

        try {
            BuoyLog.info(INSTANCE, "request:" + requestInfo.a());
            BuoyLog.debug(INSTANCE, "request info:" + requestInfo.toString());
            // Stored before the remote call so that a reply arriving during the call still finds
            // it.
            mPendingCallbacks.put(requestInfo.a(), callback);
            mRemoteService.a(requestInfo, mRemoteCallback);
        } catch (RemoteException e) {
            BuoyLog.error(INSTANCE, "call remoteService.request meet exception");
            callback.onResult(StatusCodes.CODE_TIMEOUT, null);
            // Dropping the proxy makes later requests fail at once; the next init sees no proxy
            // and binds again.
            mRemoteService = null;
        }
    }

    /**
     * Listens for responses to method without sending anything, and replaces any callback already
     * stored under that key, including one stored by request.
     */
    public void registerCallback(String method, ResponseCallback callback) {
        mPendingCallbacks.put(method, callback);
    }

    /**
     * Returns null once the context has been collected; init must have stored a context first.
     */
    public Context getContext() {
        return mContextRef.get();
    }

    /**
     * Also called by the bind timeout. Past the first null check, both the proxy and the state end
     * up reset.
     */
    public void unbind() {
        if (null == mContextRef) {
            BuoyLog.error(INSTANCE, "mContext is null");
            return;
        }

        Context appContext = mContextRef.get();
        BuoyLog.debug(INSTANCE, "call unbind service:" + appContext);
        // Without a context, unbindService cannot be called, so only the local state is reset.
        if (null == appContext) {
            BuoyLog.error(INSTANCE, "mContext is null, terminate failed");
            mRemoteService = null;
            mConnectionState = 0;
            return;
        }

        cancelBindTimeout();

        if (mServiceConnection == null) {
            BuoyLog.error(INSTANCE, "serverConnection is null");
        }
        try {
            // Uses the application context, as bindService does, so that the unbind refers to the
            // same binding.
            appContext.getApplicationContext().unbindService(mServiceConnection);
        } catch (Exception e) {
            BuoyLog.error(INSTANCE, "unbind service meet exception");
        }
        mRemoteService = null;
        mConnectionState = 0;
    }

    /**
     * State 1 is set before binding so that concurrent init calls only queue. A false result from
     * bindService resets the state to 0 and then either retries through the transfer activity or
     * reports CODE_TIMEOUT; a true result starts the 3000 ms timeout.
     */
    private void bindService() {
        mConnectionState = 1;
        BuoyLog.info(INSTANCE, "start to bind service");

        Context appContext = mContextRef.get();
        if (null != appContext) {
            Intent intent = new Intent("com.huawei.gamebox.GAME_BUOY_SERVICE");
            //加载服务时设置包名，以调用指定服务，防止冲突
            intent.setPackage(getPackageName());
            if (!appContext.getApplicationContext()
                    .bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                BuoyLog.error(INSTANCE, "bindService result is false!");
                mConnectionState = 0;
                if (mUseTransfer) {
                    retryBind();
                } else {
                    notifyPending(StatusCodes.CODE_TIMEOUT);
                }
            } else {
                //加载绑定服务的超时时间，避免绑定失败的情况下，执行阻塞
                scheduleBindTimeout();
            }
        } else {
            BuoyLog.error(INSTANCE, "bindService fail for context is null!");
        }
    }

    /**
     * Answers every non-null queued init callback with the same code, then empties the list; a
     * callback added after this waits for the next bind.
     */
    private void notifyPending(final int code) {
        for (ResponseCallback handler : mPendingInitCallbacks) {
            if (null == handler) {
                continue;
            }
            handler.onResult(code, null);
        }
        mPendingInitCallbacks.clear();
    }

    /**
     * Restarts the timeout: it removes any pending timeout message, or creates the handler if
     * there is none, then posts message STATE_BOUND to fire after 3000 ms.
     */
    private void scheduleBindTimeout() {
        if (null != mHandler) {
            mHandler.removeMessages(STATE_BOUND);
        } else {
            mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    if (null == message) {
                        return false;
                    }
                    if (message.what == STATE_BOUND) {
                        // unbind() resets the state, so remember whether binding was still pending
                        boolean wasBinding = mConnectionState == 1;
                        // unbind calls cancelBindTimeout, which sets mHandler to null, so the next
                        // bind creates a new handler.
                        unbind();
                        BuoyLog.error(INSTANCE, "In connect buoy service, bind service time out");
                        // Only a bind still in progress when the timeout fires is retried or
                        // reported as CODE_TIMEOUT.
                        if (wasBinding) {
                            mConnectionState = 0;
                            if (mUseTransfer) {
                                retryBind();
                            } else {
                                notifyPending(StatusCodes.CODE_TIMEOUT);
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        mHandler.sendEmptyMessageDelayed(STATE_BOUND, 3000L);
    }

    /**
     * Clears mUseTransfer, starts the transfer activity of the target package, then rebinds on the
     * main thread 300 ms later. If the activity fails to start, the failure is logged and the
     * rebind still happens.
     */
    private void retryBind() {
        mUseTransfer = false;
        Context appContext = mContextRef.get();
        if (null != appContext) {
            try {
                Intent transferIntent = new Intent("com.huawei.gamebox.transferactivity");
                transferIntent.setPackage(getPackageName());
                if (!(appContext instanceof Activity)) {
                    // Starting an activity from a non-Activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    transferIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                appContext.startActivity(transferIntent);
            } catch (Exception e) {
                BuoyLog.error(INSTANCE, "start transfer activity meet exception");
            }

            // Rebinds after RETRY_DELAY_MS (300 ms) so the transfer activity has time to start;
            // the Timer's thread then hands the bind to the main thread.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            bindService();
                        }
                    });
                }
            };
            Timer timer = new Timer();
            timer.schedule(task, RETRY_DELAY_MS);
        } else {
            BuoyLog.error(INSTANCE, "retryAidl fail for context is null!");
        }
    }

    /**
     * Called on connect and on unbind, so a bind that has already finished is not torn down later
     * by a stale timeout.
     */
    private void cancelBindTimeout() {
        if (null != mHandler) {
            mHandler.removeMessages(STATE_BOUND);
            mHandler = null;
        }
    }

    public String getPackageName() {
        if (TextUtils.isEmpty(mPackageName)) {
            return "com.huawei.appmarket";
        }
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    /**
     * Codes given to ResponseCallback.onResult; the tasks in this package treat only 0 as success.
     */
    private interface StatusCodes {
        int CODE_SUCCESS = 0;

        int CODE_FAILURE = 1;

        int CODE_TIMEOUT = 2;
    }

    /**
     * Shared by init and request; result is null for init and for failures, and carries the
     * response text when a response arrives.
     */
    public interface ResponseCallback {

        void onResult(int code, String result);
    }
}
