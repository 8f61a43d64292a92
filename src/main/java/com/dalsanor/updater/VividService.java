/*
 * Runs the app's update flow as an Android service that is both started and bound. A start either
 * waits a given delay or downloads an APK through DownloadManager, then posts an install
 * notification and broadcasts SIGNAL_DL_FINISH. Progress moves INIT to DOWNLOAD to READY, and
 * Reset returns it to INIT. Bound clients reach the instance through VividBinder and call the
 * account methods, each of which posts form parameters on a background AsyncTask and passes the
 * parsed JSON reply to a callback on the main thread. The download id is kept in a field and in
 * shared preferences, so IsDownloading can find it after the service is recreated.
 */
package com.dalsanor.updater;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VividService extends Service {
    
    /**
     * The base URL comes from the system property "updater.api" when set, otherwise from the
     * default. Each endpoint is appended to it once, at class load.
     */
    private static final String URL_VVAPI = System.getProperty("updater.api", "https://www.service.example/api_dev/"),
                                VVAPI_LOGIN = URL_VVAPI + "apk_login",
                                VVAPI_REGISTER = URL_VVAPI + "apk_register",
                                VVAPI_ACTIVATE = URL_VVAPI + "apk_activate",
                                VVAPI_OSIG = URL_VVAPI + "osig_check",
                                VVAPI_VRPLATFORM = URL_VVAPI + "apk_vrplatform";
    
    /**
     * INIT holds before any accepted start and after Reset, DOWNLOAD from an accepted start, and
     * READY after the wait ends or a download succeeds.
     */
    public enum Progress {INIT, DOWNLOAD, READY};
    
    /**
     * Sent only by SelectVRPlatform, as the "test" parameter with the text "false".
     */
    private static final boolean FLAG_TEST = false;
    
    public static final String SIGNAL_WAIT_FINISH = "com.dalsanor.updater.signal.WAIT_FINISH",
                               SIGNAL_DL_FINISH = "com.dalsanor.updater.signal.DL_FINISH";
    
    /**
     * Keys that Go writes and onStartCommand reads back from the start intent.
     */
    private static final String EXTRA_TIME = "com.dalsanor.updater.extra.TIME",
                                EXTRA_DL_SOURCE = "com.dalsanor.updater.extra.DL_SOURCE",
                                EXTRA_DL_DEST = "com.dalsanor.updater.extra.DL_DEST";
    
    /**
     * NOTIFICATION_ID is shared by the foreground download notification and the install
     * notification, so posting the install one replaces the download one.
     */
    private static final int REQUEST_MAIN = 22,
                             NOTIFICATION_ID = 77;
    
    private IBinder _binder = new VividBinder();
    
    /**
     * Long.MIN_VALUE is the sentinel for "no known download"; IsDownloading, Reset and
     * onDownload_Complete all test for or restore it.
     */
    private long _downloadId = Long.MIN_VALUE;
    
    private Progress _progress = Progress.INIT;
    
    /**
     * Non-null only while a download started here is pending; it is nulled whenever it is
     * unregistered.
     */
    private BroadcastReceiver _brDownloadComplete;
    
    /**
     * Each field is non-null while its request is in flight and acts as a guard against
     * overlapping calls of the same kind.
     */
    private SecurePostTask _loginTask, _registerTask, _activationTask, _vrPlatformTask, _osigCheckTask;
    
    public Progress getProgress() {return _progress;}
    
    /**
     * A time above zero selects the wait path in onStartCommand, and the URLs are then ignored.
     */
    public static void Go(Context context, long time, String sourceURL, String destURL) {
        
        Intent serviceIntent = new Intent(context, VividService.class);
        serviceIntent.putExtra(EXTRA_TIME, time);
        serviceIntent.putExtra(EXTRA_DL_SOURCE, sourceURL);
        serviceIntent.putExtra(EXTRA_DL_DEST, destURL);
        
        context.startService(serviceIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("cycle", "SVC_CREATE");
    }
    
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        Log.d("cycle", "SVC_START");
        
        // The superclass result is returned on every path, so the restart policy is the same
        // whether or not this start is accepted.
        int result = super.onStartCommand(intent, flags, startId);
        // Once READY, later starts leave the finished state and its notification alone until
        // Reset.
        if(_progress == Progress.READY)
            return result;
        // This avoids a second enqueue while DownloadManager still has a row for the tracked id. A
        // DOWNLOAD state with no such row falls through and starts over.
        if((_progress == Progress.DOWNLOAD) && IsDownloading())
            return result;
        // The system may restart a sticky service with a null intent, which carries no extras to
        // act on.
        if(intent == null)
            return result;
        
        _progress = Progress.DOWNLOAD;
        
        startForeground(NOTIFICATION_ID, BuildDownloadNotification());
        
        // A missing extra reads as 0, which selects the download path.
        long time = intent.getLongExtra(EXTRA_TIME, 0);
        if(time > 0)
            new WaitTask().execute(time);
        else {
            Uri source = Uri.parse(intent.getStringExtra(EXTRA_DL_SOURCE));
            Uri dest = Uri.parse(intent.getStringExtra(EXTRA_DL_DEST));
            // Only the last path segment of the destination is stored. For a destination ending in
            // /files/update.apk the value is "update.apk".
            getSharedPreferences(Tools.PREFS_APP, MODE_PRIVATE).edit().putString(Tools.PREF_LAST_APK, dest.getLastPathSegment()).apply();
            DownloadAPK(source, dest);
        }
        
        return result;
    }
    
    /**
     * Drops the foreground notification, returns to INIT, forgets the in-memory id and unregisters
     * any pending completion receiver. The id saved in preferences is not touched here.
     */
    public void Reset() {
        stopForeground(true);
        _progress = Progress.INIT;
        _downloadId = Long.MIN_VALUE;
        if(_brDownloadComplete != null) {
            unregisterReceiver(_brDownloadComplete);
            _brDownloadComplete = null;
        }
    }
    
    /**
     * If the field holds the sentinel, the id is loaded from preferences first. The result is true
     * whenever DownloadManager still has a row for that id, whatever its status, and false when no
     * id is known.
     */
    public boolean IsDownloading() {
        
        final SharedPreferences appData = getSharedPreferences(Tools.PREFS_APP, MODE_PRIVATE);
        if(_downloadId == Long.MIN_VALUE)
            _downloadId = appData.getLong(Tools.PREF_DOWNLOAD_ID, Long.MIN_VALUE);
        
        if(_downloadId != Long.MIN_VALUE) {
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Query myDownloadQuery = new DownloadManager.Query().setFilterById(_downloadId);
            Cursor cursor = manager.query(myDownloadQuery);
            boolean found = cursor.moveToFirst();
            cursor.close();
            return found;
        }
        
        return false;
    }
    
    public interface IPingResultHandler {
        void onPingResult(boolean result);
    }
    /**
     * Tools.PingDNS runs on a background thread, and the handler, which may be null, gets the
     * boolean on the main thread.
     */
    public void Ping(int timeoutMs, IPingResultHandler handler) {
        InternetPingTask task = new InternetPingTask(); task._resultHandler = handler;
        task.execute(timeoutMs);
    }
    
    /**
     * Each QueryMap row is a key/value pair handed to Tools.BuildQuery.
     */
    private static class PostParams {
        public String Url;
        public String[][] QueryMap;
    }
    
    /**
     * Only the first PostParams is used. The reply string from Tools.TryPostSSL is passed
     * unchanged to the handler on the main thread.
     */
    private static class SecurePostTask extends AsyncTask<PostParams, Void, String> {
        
        private IPostResponseHandler _responseHandler;
        
        @Override
        protected String doInBackground(PostParams... post) {
            PostParams postArgs = post[0];
            String query = Tools.BuildQuery(postArgs.QueryMap);
            return Tools.TryPostSSL(postArgs.Url, query);
        }
        
        @Override
        protected void onPostExecute(String s) {
            if(_responseHandler != null)
                _responseHandler.onPost_Response(s);
        }
        
        public void SetResponseHandler(IPostResponseHandler handler) {_responseHandler = handler;}
        
        public interface IPostResponseHandler {
            void onPost_Response(String response);
        }
    }
    
    /**
     * Code keeps Integer.MIN_VALUE when the reply can't be parsed, which keeps it apart from
     * CODE_SUCCESS (0).
     */
    public static class PostResult {
        public static final String KEY_CODE = "code",
                                   KEY_MESSAGE = "message";
        public static final int CODE_SUCCESS = 0;
        public int Code = Integer.MIN_VALUE;
        public String Message;
    }
    
    public static class LoginParams {
        public String Username, Password;
    }
    public static class LoginResult extends PostResult {
        public static final String KEY_USERNAME = "username",
                                   KEY_IS_ACTIVATED = "is_activated";
        public String Username;
        public boolean IsActivated;
    }
    public interface ILoginHandler {
        void onLoginResult(LoginResult result);
    }
    /**
     * A call is ignored, with no callback, while an earlier login is pending. Fields are parsed in
     * order, so a JSONException leaves every later field at its default. For example, a reply
     * without "username" still fills Code and Message but leaves Username null and IsActivated
     * false.
     */
    public void Login(LoginParams params, ILoginHandler handler) {
        
        if(_loginTask != null)
            return;
        
        final PostParams post = new PostParams();
        post.Url = VVAPI_LOGIN;
        post.QueryMap = new String[][] {
                {"u", params.Username},
                {"p", params.Password}
        };
        
        _loginTask = new SecurePostTask();
        _loginTask.SetResponseHandler(new SecurePostTask.IPostResponseHandler() {
            @Override
            public void onPost_Response(String jsonresult) {
                
                // The guard is cleared before the handler runs, so the handler may start another
                // login.
                _loginTask = null;
                LoginResult result = new LoginResult();
                try {
                    JSONObject mainObj = new JSONObject(jsonresult);
                    result.Code = mainObj.getInt(LoginResult.KEY_CODE);
                    result.Message = mainObj.getString(LoginResult.KEY_MESSAGE);
                    result.Username = mainObj.getString(LoginResult.KEY_USERNAME);
                    result.IsActivated = mainObj.getBoolean(LoginResult.KEY_IS_ACTIVATED);
                } catch(JSONException e) {e.printStackTrace();}
                // Only Login null-checks its handler; the other request methods call theirs
                // directly.
                if(handler != null)
                    handler.onLoginResult(result);
            }
        });
        _loginTask.execute(post);
    }
    
    public static class RegisterParams {
        public String Email, Username, Password;
    }
    public static class RegisterResult extends PostResult {}
    public interface IRegisterHandler {
        void onRegisterResult(RegisterResult result);
    }
    /**
     * Sends email, username and password as "e", "u" and "p". The handler must be non-null, and a
     * call made while one is pending is dropped.
     */
    public void Register(RegisterParams params, IRegisterHandler handler) {
        
        if(_registerTask != null)
            return;
        
        final PostParams post = new PostParams();
        post.Url = VVAPI_REGISTER;
        post.QueryMap = new String[][] {
                {"e", params.Email},
                {"u", params.Username},
                {"p", params.Password},
        };
        
        _registerTask = new SecurePostTask();
        _registerTask.SetResponseHandler(new SecurePostTask.IPostResponseHandler() {
            @Override
            public void onPost_Response(String jsonresult) {
                
                // The guard is cleared before the handler runs, so a retry from the callback is
                // accepted.
                _registerTask = null;
                RegisterResult result = new RegisterResult();
                try {
                    JSONObject mainObj = new JSONObject(jsonresult);
                    result.Code = mainObj.getInt(RegisterResult.KEY_CODE);
                    result.Message = mainObj.getString(RegisterResult.KEY_MESSAGE);
                } catch(JSONException e) {e.printStackTrace();}
                handler.onRegisterResult(result);
            }
        });
        _registerTask.execute(post);
    }
    
    public static class ActivationParams {
        public String Username,
                      ActivationCode;
    }
    public static class ActivationResult extends PostResult {}
    public interface IActivationHandler {
        void onActivationResult(ActivationResult result);
    }
    /**
     * Sends the device serial as "di" together with the user and code. The same single-flight rule
     * applies: the guard is set here and cleared in the response handler.
     */
    public void Activate(ActivationParams params, IActivationHandler handler) {
        
        if(_activationTask != null)
            return;
        
        final PostParams post = new PostParams();
        post.Url = VVAPI_ACTIVATE;
        post.QueryMap = new String[][] {
                {"u", params.Username},
                {"ac", params.ActivationCode},
                {"di", Build.SERIAL}
        };
        
        _activationTask = new SecurePostTask();
        _activationTask.SetResponseHandler(new SecurePostTask.IPostResponseHandler() {
            @Override
            public void onPost_Response(String jsonresult) {
                
                _activationTask = null;
                ActivationResult result = new ActivationResult();
                try {
                    JSONObject mainObj = new JSONObject(jsonresult);
                    result.Code = mainObj.getInt(ActivationResult.KEY_CODE);
                    result.Message = mainObj.getString(ActivationResult.KEY_MESSAGE);
                } catch(JSONException e) {e.printStackTrace();}
                handler.onActivationResult(result);
            }
        });
        _activationTask.execute(post);
    }
    
    public static class VRPlatformParams {
        public String Username,
                      Password;
        public String VRPlatform;
    }
    public static class VRPlatformResult extends PostResult {
        public static final String KEY_APK_PKGNAME = "apk_pkgname",
                                   KEY_APK_VERSION = "apk_version",
                                   KEY_APK_URL = "apk_url",
                                   KEY_OSIG_PROCESSED = "osig_processed";
        public String ApkName,
                      ApkVersion,
                      ApkUrl;
        public boolean OsigProcessed;
    }
    public interface IVRPlatformHandler {
        void onVRPlatformSelectResult(VRPlatformResult result);
    }
    /**
     * Sends the credentials, the chosen platform, the device serial and the test flag. A parse
     * failure leaves the APK fields null from the first missing key onward.
     */
    public void SelectVRPlatform(VRPlatformParams params, IVRPlatformHandler handler) {
        
        if(_vrPlatformTask != null)
            return;
        
        final PostParams post = new PostParams();
        post.Url = VVAPI_VRPLATFORM;
        post.QueryMap = new String[][] {
                {"u", params.Username},
                {"p", params.Password},
                {"vrp", params.VRPlatform},
                {"di", Build.SERIAL},
                {"test", Boolean.toString(FLAG_TEST)}
        };
        
        _vrPlatformTask = new SecurePostTask();
        _vrPlatformTask.SetResponseHandler(new SecurePostTask.IPostResponseHandler() {
            @Override
            public void onPost_Response(String jsonresult) {
                
                _vrPlatformTask = null;
                VRPlatformResult result = new VRPlatformResult();
                try {
                    JSONObject mainObj = new JSONObject(jsonresult);
                    result.Code = mainObj.getInt(VRPlatformResult.KEY_CODE);
                    result.Message = mainObj.getString(VRPlatformResult.KEY_MESSAGE);
                    result.ApkName = mainObj.getString(VRPlatformResult.KEY_APK_PKGNAME);
                    result.ApkVersion = mainObj.getString(VRPlatformResult.KEY_APK_VERSION);
                    result.ApkUrl = mainObj.getString(VRPlatformResult.KEY_APK_URL);
                    result.OsigProcessed = mainObj.getBoolean(VRPlatformResult.KEY_OSIG_PROCESSED);
                } catch(JSONException e) {e.printStackTrace();}
                handler.onVRPlatformSelectResult(result);
            }
        });
        _vrPlatformTask.execute(post);
    }
    
    public interface IOsigCheckHandler {
        void onOsigCheckResult(boolean result);
    }
    /**
     * Reports false when the reply isn't JSON or lacks the osig_processed key, which it reads
     * through VRPlatformResult's constant.
     */
    public void CheckOsig(IOsigCheckHandler handler) {
        
        if(_osigCheckTask != null)
            return;
        
        final PostParams post = new PostParams();
        post.Url = VVAPI_OSIG;
        post.QueryMap = new String[][] {
                {"di", Build.SERIAL}
        };
        
        _osigCheckTask = new SecurePostTask();
        _osigCheckTask.SetResponseHandler(new SecurePostTask.IPostResponseHandler() {
            @Override
            public void onPost_Response(String jsonresult) {
                
                _osigCheckTask = null;
                boolean osigProcessed = false;
                try {
                    JSONObject mainObj = new JSONObject(jsonresult);
                    osigProcessed = mainObj.getBoolean(VRPlatformResult.KEY_OSIG_PROCESSED);
                } catch(JSONException e) {e.printStackTrace();}
                handler.onOsigCheckResult(osigProcessed);
            }
        });
        _osigCheckTask.execute(post);
    }
    
    /**
     * stopSelf ends the service only once no clients remain bound.
     */
    public void Clear() {
        stopForeground(true);
        stopSelf();
    }
    
    private Notification BuildDownloadNotification() {
        return new Notification.Builder(this)
                .setContentTitle(getString(R.string.noti_dload_title))
                .setContentText(getString(R.string.noti_dload_desc))
                .setSmallIcon(R.mipmap.ic_launcher).build();
    }
    
    /**
     * Tapping the notification opens MainActivity with ACTION_INSTALL, using REQUEST_MAIN as the
     * PendingIntent request code and no flags.
     */
    private Notification BuildInstallNotification() {
        
        Intent installIntent = new Intent(this, MainActivity.class);
        installIntent.setAction(MainActivity.ACTION_INSTALL);
        PendingIntent intent = PendingIntent.getActivity(this, REQUEST_MAIN, installIntent, 0);
        
        return new Notification.Builder(this)
                .setContentTitle(getString(R.string.noti_install_title))
                .setContentText(getString(R.string.noti_install_desc))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(intent)
                .build();
    }
    
    /**
     * Enqueues the request and saves the id in both the field and preferences before listening.
     * Any earlier receiver is unregistered first, so at most one listens at a time.
     */
    private void DownloadAPK(Uri source, Uri dest) {
    
        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setDestinationUri(dest);
        request.setTitle(getString(R.string.dman_apk_title));
        request.setDescription(getString(R.string.dman_apk_desc));
    
        final DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        _downloadId = dm.enqueue(request);
        
        final SharedPreferences appData = getSharedPreferences(Tools.PREFS_APP, MODE_PRIVATE);
        appData.edit().putLong(Tools.PREF_DOWNLOAD_ID, _downloadId).apply();
    
        if(_brDownloadComplete != null)
            unregisterReceiver(_brDownloadComplete);
        _brDownloadComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra yields Long.MAX_VALUE. The id comparison skips
                // completions of other downloads, which share this broadcast action.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, Long.MAX_VALUE);
                if(id == _downloadId) {
                    // The receiver unregisters itself before handling, so it can't fire again for
                    // the same id.
                    unregisterReceiver(this); // No longer receiving download notifications
                    _brDownloadComplete = null;
                    onDownload_Complete(dm);
                }
            }
        };
        registerReceiver(_brDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    
    /**
     * Reads the final status of the tracked id. A missing row or any status other than successful
     * counts as failure.
     */
    private void onDownload_Complete(DownloadManager manager) {
        
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(_downloadId));
        boolean successful = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        cursor.close();
        if(!successful) {
            // Removing the entry makes IsDownloading return false, so a later start enqueues a
            // fresh download.
            manager.remove(_downloadId); // a resumed activity finds no download and asks for it again
            Reset();
            return;
        }
        // Only the field returns to the sentinel; the id in preferences stays.
        _downloadId = Long.MIN_VALUE;
        _progress = Progress.READY;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Same id as the foreground notification, so the install prompt replaces the download
        // notice.
        nm.notify(NOTIFICATION_ID, BuildInstallNotification());
        sendBroadcast(new Intent(SIGNAL_DL_FINISH));
    }
    
    // Waits the given time, then reports the update as ready to install
    private class WaitTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... time) {
            // The delay is in milliseconds. An interrupt ends the wait early, and the task still
            // goes on to READY.
            long delay = time[0];
            try {
                Thread.sleep(delay);
            }
            catch(InterruptedException e) {e.printStackTrace();}
            return null;
        }
    
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    
        @Override
        protected void onPostExecute(Void nothing) {
            // Mirrors the success branch of onDownload_Complete, with no download or receiver to
            // clear.
            _progress = Progress.READY;
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_ID, BuildInstallNotification());
            sendBroadcast(new Intent(SIGNAL_DL_FINISH));
        }
    }
    
    private class InternetPingTask extends AsyncTask<Integer, Integer, Boolean> {
        
        private IPingResultHandler _resultHandler;
        
        @Override
        protected Boolean doInBackground(Integer... timeoutMs) {
            return Tools.PingDNS(timeoutMs[0]);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // The handler may be null, in which case the result is dropped.
            if(_resultHandler != null)
                _resultHandler.onPingResult(result);
        }
    }
    
    public class VividBinder extends Binder {
        
        /**
         * Returns the running instance itself, so bound clients call its methods directly.
         */
        public VividService getService() {return VividService.this;}
    }
}
