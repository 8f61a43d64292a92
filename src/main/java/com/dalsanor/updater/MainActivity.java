/*
 * Runs a step-by-step flow: login or registration, account activation, platform selection, an
 * optional osig check, then checking, downloading and installing a home APK and launching it. The
 * activity binds VividService in onCreate. The login, registration, activation, platform and osig
 * steps each run a network check and ping through that service, then call it with a handler whose
 * onService_ method picks the next Progress value. SetProgress records the step and swaps the
 * matching fragment into the LogoFragment container; entering CHECK starts the version comparison.
 * Download completion arrives as a broadcast and resumes through Continue, which waits for window
 * focus, while installer outcomes return through onActivityResult.
 */
package com.dalsanor.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends Activity {
    private static final String VAR_USER = "Username";
    private static final String VAR_PWHASH = "PWHash";

    private static final String VAR_LATEST_VERSION = "LatestVersion";
    private static final String VAR_INSTALLED_VERSION = "InstalledVersion";
    private static final String VAR_DOWNLOAD_URL = "DownloadURL";
    private static final String VAR_DOWNLOAD_ID = "DownloadID";
    private static final String VAR_PROGRESS = "Progress";

    private static final String VAR_LOGIN_STATUS = "LoginStatus";
    private static final String VAR_DOWNLOADED_APK = "DownloadedAPK";
    private static final String VAR_INSTALL_FINISHED = "InstallFinished";
    private static final String VAR_DOWNLOAD_FINISHED = "DownloadFinished";
    private static final String VAR_DOWNLOADED_VERSION = "DownloadedVersion";

    /**
     * Sent as the data type with the APK URI in both installer intents, so the system resolves
     * them to a package installer.
     */
    private static final String MIME_APK = "application/vnd.android.package-archive";
    /**
     * Opened with ACTION_VIEW by the login fragment's recover listener.
     */
    private static final String URL_RECOVER = "https://www.vision-account.example/reset_password";

    /**
     * Passed as the timeout argument of VividService.Ping on every connectivity check.
     */
    private static final int PING_TIMEOUT = 1000;

    private boolean _TEST = false;
    /**
     * Package that is installed, version-checked and launched. It starts at Tools.PKG_HOME and is
     * replaced by ApkName from a successful platform-selection result, so FindHomePackage and
     * DoReadyLaunch use the server's package from then on.
     */
    private String _homePackageName = Tools.PKG_HOME;

    public static final String ACTION_INSTALL = "com.dalsanor.updater.action.INSTALL";
    /**
     * Request codes that tell results apart in onActivityResult: REQUEST_INSTALL comes back from
     * an installer intent and REQUEST_PERMISSION from the unknown-sources settings screen.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_INSTALL = 2;
    private static final int REQUEST_PERMISSION = 3;

    /**
     * Steps of the flow. SetProgress maps every value except INIT to a fragment. INIT only marks
     * that no step has been chosen yet, which lets the first service connection run CheckService.
     */
    enum Progress {
        INIT, LOGIN, REGISTER, ACTIVATE, PLATFORM, OSIG, CHECK, DOWNLOAD, INSTALL, FINISH
    }
    /**
     * Current step; SetProgress is the only method that changes it.
     */
    private Progress _progress = Progress.INIT;


    /**
     * Each screen is created once with the activity. _logoFrag is the container added to
     * main_frame; the rest are handed to it in onPostCreate and swapped in by SetProgress and the
     * result handlers.
     */
    private LogoFragment _logoFrag = new LogoFragment();
    private BusyFragment _busyFrag = new BusyFragment();
    private LoginFragment _loginFrag = new LoginFragment();
    private RegisterFragment _registerFrag = new RegisterFragment();
    private ActivationFragment _activationFrag = new ActivationFragment();
    private VRPlatformFragment _vrplatFrag = new VRPlatformFragment();
    private OsigFragment _osigFrag = new OsigFragment();
    private ProgressFragment _progressFrag = new ProgressFragment();
    private ReadyFragment _readyFrag = new ReadyFragment();


    // // BINDING //
    private VividConnection _vividConnection;

    /**
     * Holds the binder while the service is connected. The outer _vividConnection field is
     * non-null from BindVividService until UnbindVividService, but its Binder exists only after
     * onServiceConnected. Every _vividConnection.Binder.getService() call therefore relies on the
     * connection having completed.
     */
    private class VividConnection implements ServiceConnection {
        public VividService.VividBinder Binder;

        @Override
        public void onServiceConnected(ComponentName cn, IBinder b) {
            Log.d("cycle", "SVC BOUND");
            // The cast relies on the IBinder handed back for the VividService intent being its
            // VividBinder.
            Binder = (VividService.VividBinder) b;

            // AUTOCHECK AFTER SERVICE BIND
            if (_progress == Progress.INIT) {
                // Runs only while no step has been chosen, so a reconnect after the flow has moved
                // on does not reset the screen.
                CheckService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // After this, the binder is unavailable until the next onServiceConnected.
            Binder = null;
        }
    }

    // // PROPERTIES //
    private ArrayList<String> _users;
    /**
     * Username from the last DoLogin, DoRegister or AutoLogin. While it is null, CheckService
     * sends the user to the login screen. _cachedPw holds the plain password only when saving is
     * chosen, and _cachedPwHash is the Tools.Hash value sent with requests and the launch intent.
     */
    private String _cachedUser;
    private String _cachedPw;
    private String _cachedPwHash;
    /**
     * State of the login form's save checkbox; it decides whether the plain password is written to
     * preferences after a successful login.
     */
    private boolean _saveCredentials;
    /**
     * Set by DoVRPlatformSelect before the request so that onService_VRPlatformResult can switch
     * on it; Logout resets it to None.
     */
    private Tools.VRPlatform _vrPlatform;

    /**
     * Set when the platform result reports osig as not processed. While true, DoApkUpdate goes to
     * download even when the versions match. Only Logout clears it.
     */
    private boolean _pendingOsig;
    /**
     * _installedApkVersion is "None" when the home package is absent; the latest version and
     * download URL come from the platform-selection result.
     */
    private String _installedApkVersion;
    private String _latestApkVersion;
    private String _downloadUrl;

    /**
     * Set when Continue runs without window focus; onWindowFocusChanged replays Continue once
     * focus arrives.
     */
    private boolean _pendingContinue;
    /**
     * Set by the download-finished broadcast or when the service reports READY. It makes Continue
     * install rather than restart the download.
     */
    private boolean _downloadFinished;
    /**
     * True once the installed home package matches the latest version; Continue then moves from
     * INSTALL to FINISH.
     */
    private boolean _installFinished;

    private Uri _downloadedApkFile;
    private Uri _downloadedApkCont;
    /**
     * Non-null only while registered. Every unregister path checks it and then nulls it, so the
     * receiver is never unregistered twice.
     */
    private BroadcastReceiver _brDownloadFinished;

    // // CALLBACK HANDLERS //
    private VividService.ILoginHandler _onLoginResult = new VividService.ILoginHandler() {
        @Override
        public void onLoginResult(VividService.LoginResult result) {
            onService_LoginResult(result);
        }
    };
    /**
     * Like the login handler above, this and the following handler fields forward each service
     * callback to the matching onService_ method. That method swaps back from the busy view and
     * chooses the next step.
     */
    private VividService.IRegisterHandler _onRegisterResult = new VividService.IRegisterHandler() {
        @Override
        public void onRegisterResult(VividService.RegisterResult result) {
            onService_RegisterResult(result);
        }
    };
    private VividService.IActivationHandler _onActivationResult = new VividService.IActivationHandler() {
        @Override
        public void onActivationResult(VividService.ActivationResult result) {
            onService_ActivationResult(result);
        }
    };
    private VividService.IVRPlatformHandler _onVRPlatformResult = new VividService.IVRPlatformHandler() {
        @Override
        public void onVRPlatformSelectResult(VividService.VRPlatformResult result) {
            onService_VRPlatformResult(result);
        }
    };
    private VividService.IOsigCheckHandler _onOsigResult = new VividService.IOsigCheckHandler() {
        @Override
        public void onOsigCheckResult(boolean result) {
            onService_OsigCheckResult(result);
        }
    };


    // // ANDROID LIFE-CYCLE //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("cycle", "CREATE");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // // READ USER CACHE
        SharedPreferences settings = getSharedPreferences(Tools.PREFS_APP, MODE_PRIVATE);
        Set<String> savedUsers = settings.getStringSet(Tools.PREF_USERS, null);
        // getStringSet returns null when nothing is stored. The returned set must not be modified,
        // so it is copied into a new list that later logins can append to; the set does not keep
        // order.
        _users = savedUsers == null ? new ArrayList<String>() : new ArrayList<>(savedUsers);
        _loginFrag.SetUserCache(_users.toArray(new String[_users.size()]));

        // The container is added once. All later screen changes go through its SwapFragment.
        getFragmentManager().beginTransaction().add(R.id.main_frame, _logoFrag).commit();

        // // BIND SERVICE
        BindVividService();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        // Gives the container every swappable screen and wires each screen's listener to the
        // matching Do method or step change.
        super.onPostCreate(savedInstanceState);

        final Fragment[] frags = { _busyFrag, _loginFrag, _registerFrag, _activationFrag, _vrplatFrag, _osigFrag, _progressFrag, _readyFrag };
        _logoFrag.Populate(frags);

        _logoFrag.SetMenuClickedListener(new LogoFragment.IMenuClickedListener() {
            @Override
            public void onMenuClicked(int id) {
                if(id == R.id.menuaction_logout) {
                    Logout();
                }
            }
        });
        _loginFrag.SetLoginListener(new LoginFragment.ILoginListener() {
            @Override
            public void onLogin_Submit(String user, String pw, boolean save) {
                _saveCredentials = save;
                // Only the hash is sent to the service. The plain password stays in memory only
                // when saving is chosen, so onService_LoginResult can store it.
                _cachedPw = save ? pw : null;

                String pwh = Tools.Hash(pw);
                DoLogin(user, pwh);
            }
        });
        _loginFrag.SetRegisterListener(new LoginFragment.IRegisterListener() {
            @Override
            public void onLogin_Register() {
                SetProgress(Progress.REGISTER);
            }
        });
        _loginFrag.SetRecoverListener(new LoginFragment.IRecoverListener() {
            @Override
            public void onLogin_Recover() {
                // Opens the password-recovery page in whatever app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_RECOVER));
                startActivity(intent);
            }
        });
        _registerFrag.SetRegisterListener(new RegisterFragment.IRegisterListener() {
            @Override
            public void onRegister_Submit(String email, String user, String pw) {
                // Hashed the same way as a login, so the automatic login after a successful
                // registration can reuse _cachedPwHash.
                String pwh = Tools.Hash(pw);
                DoRegister(email, user, pwh);
            }
        });
        _registerFrag.SetCancelListener(new RegisterFragment.ICancelListener() {
            @Override
            public void onRegister_Cancel() {
                SetProgress(Progress.LOGIN);
            }
        });
        _activationFrag.SetActivationListener(new ActivationFragment.IActivationListener() {
            @Override
            public void onActivation_Submit(String code) {
                DoActivation(code);
            }
        });
        _vrplatFrag.SetSelectListener(new VRPlatformFragment.ISelectListener() {
            @Override
            public void onVRPlatform_Select(Tools.VRPlatform platform) {
                DoVRPlatformSelect(platform);
            }
        });
        _osigFrag.SetProceedListener(new OsigFragment.IProceedListener() {
            @Override
            public void onOsig_Proceed() {
                DoOsigCheck();
            }
        });
        _readyFrag.SetLaunchListener(new ReadyFragment.ILaunchListener() {
            @Override
            public void onReady_Launch() {
                // Launches with the user and hash cached by the last DoLogin or DoRegister.
                DoReadyLaunch(_cachedUser, _cachedPwHash);
            }
        });
    }

    @Override
    protected void onDestroy() {
        Log.d("cycle", "DESTROY");
        // Unbinding also resets a stale download state and drops the download receiver before the
        // activity goes away.
        UnbindVividService();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d("cycle", "RESUME");
        super.onResume();
        // Resumes any pending download or install step; Continue defers itself when the window
        // lacks focus.
        Continue(); // automatically defer to onWindowFocusChanged if unfocused
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        Log.d("cycle", "WINFOCUS " + focused);
        super.onWindowFocusChanged(focused);

        // defer continue till focused
        if (focused && _pendingContinue) {
            // Focus gains with nothing deferred do not re-run Continue.
            Continue();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only logs; nothing is put into the bundle, and the flow state is rebuilt from the
        // service in CheckService.
        Log.d("cycle", "SAVE");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d("cycle", "RESTORE");
        super.onRestoreInstanceState(savedInstanceState);
    }


    // // INTERNALS: VividService Interaction //
    private boolean BindVividService() {
        // Returns true without binding again when a connection object already exists.
        if (_vividConnection != null) { return true; }

        _vividConnection = new VividConnection();
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected fires later and runs
        // the first CheckService.
        return bindService(new Intent(this, VividService.class), _vividConnection, Context.BIND_AUTO_CREATE);
    }

    private void UnbindVividService() {
        if (_vividConnection != null) {
            // Binder may still be null if the connection never completed.
            VividService svc = _vividConnection.Binder != null ? _vividConnection.Binder.getService() : null;
            // A service left at DOWNLOAD with no active download is reset so that the next bind
            // does not resume a dead download. A download still in progress is left alone.
            if (svc != null && svc.getProgress() == VividService.Progress.DOWNLOAD && !svc.IsDownloading()) {
                CleanService();
            }
            // A receiver registered on this activity has to be unregistered before the activity is
            // destroyed.
            if (_brDownloadFinished != null) {
                unregisterReceiver(_brDownloadFinished);
                _brDownloadFinished = null;
            }

            unbindService(_vividConnection);
            _vividConnection = null;
        }
    }


    // // INTERNALS: General //

    /**
     * Resumes the current pending state.
     * Will postpone the action if the window hasn't gained focus.
     */
    private void Continue() {
        // Continue acts only on DOWNLOAD and INSTALL. Other steps wait for user input, and FINISH
        // additionally re-pings on each run.
        Log.d("cycle", "CONT foc " + hasWindowFocus());

        // if not focused, postpone till focus obtained
        if (!hasWindowFocus()) {
            // Deferred; onWindowFocusChanged calls Continue again once focus arrives.
            _pendingContinue = true;
            return;
        }

        _pendingContinue = false;
        Log.d("cycle", "CONT prog " + _progress.toString());

        switch (_progress) {
            case DOWNLOAD:
                // if an apk was downloaded, try to install
                VividService svc = _vividConnection.Binder.getService();
                // After a finished download the service state is cleared and the file named in
                // PREF_LAST_APK is located. Each URI is built only if PromptAPKDownload has not
                // already set it, and then the install begins.
                if (_downloadFinished) {
                    Log.d("cycle", "GOINSTALL");
                    svc.Clear();
                    File apkFile = FindDownload();
                    if (_downloadedApkFile == null) {
                        _downloadedApkFile = Uri.fromFile(apkFile);
                    }
                    if (_downloadedApkCont == null) {
                        _downloadedApkCont = FileProvider.getUriForFile(this, getString(R.string.auth_fileprovider), apkFile);
                    }
                    InstallAPK();
                } else if (!svc.IsDownloading()) { // a download was not requested, may be resume
                    CleanService();
                    DoApkUpdate();
                }
                break;
            case INSTALL:
                // INSTALL advances only after onResult_Install has confirmed the expected version
                // is installed.
                if (_installFinished) {
                    SetProgress(Progress.FINISH);
                }
                break;
        }

        // At FINISH every resume pings, so an offline toast shows before the user launches.
        if (_progress == Progress.FINISH) {
            VividService.IPingResultHandler internetResult = new VividService.IPingResultHandler() {
                @Override
                public void onPingResult(boolean result) {
                    onPingAny(result);
                }
            };
            CheckConnection(internetResult);
        }
    }

    /**
     * Fills the login form from saved credentials only when the save flag is on and both user and
     * password are non-empty; it does not submit. _cachedUser and _cachedPw are overwritten from
     * preferences even when it returns false.
     */
    private boolean AutoLogin() {
        // INITIAL CREDENTIAL CACHE CHECK
        SharedPreferences settings = getSharedPreferences(Tools.PREFS_APP, MODE_PRIVATE);
        _cachedUser = settings.getString(Tools.PREF_CACHEDUSER, null);
        _cachedPw = settings.getString(Tools.PREF_CACHEDPW, null);
        _saveCredentials = settings.getBoolean(Tools.PREF_SAVEME, false);

        if (_saveCredentials && !TextUtils.isEmpty(_cachedUser) && !TextUtils.isEmpty(_cachedPw)) {
            _loginFrag.SetSaveCheckbox(_saveCredentials);
            _loginFrag.SetCredentials(_cachedUser, _cachedPw);

            return true;
        }

        return false;
    }

    /**
     * Clears the flow flags and cached credentials, turns saving off and removes the stored
     * password. It keeps PREF_CACHEDUSER and the user list.
     */
    private void Logout() {
        _vrPlatform = Tools.VRPlatform.None;
        _pendingOsig = false;
        _downloadFinished = false;
        _installFinished = false;

        _logoFrag.SetUsername(null);
        _cachedUser = null;
        _cachedPw = null;
        _cachedPwHash = null;

        SharedPreferences settings = getSharedPreferences(Tools.PREFS_APP, MODE_PRIVATE);
        // apply writes preferences asynchronously.
        settings.edit().putBoolean(Tools.PREF_SAVEME, false).remove(Tools.PREF_CACHEDPW).apply();

        _loginFrag.SetSaveCheckbox(false);

        SetProgress(Progress.LOGIN);
    }

    /**
     * Check if internet connection is available.
     * @param action After connection confirmed successful, invoke the action.
     */
    private void TryAfterPing(final Tools.IAction action) {
        // Runs the action only after a successful ping. Without a network, CheckConnection shows a
        // toast and never calls this handler; a failed ping shows the offline toast. On success
        // the busy view is shown until the result handler swaps its screen back.
        CheckConnection(new VividService.IPingResultHandler() {
            @Override
            public void onPingResult(boolean result) {
                onPingAny(result);

                if (result) {
                    // swap to busy view
                    _logoFrag.SwapFragment(_busyFrag);
                    action.Invoke();
                }
            }
        });
    }

    // // INTERNALS: Services Interaction //
    private void DoLogin(final String user, final String pwh) {
        // Cached before the ping, so the activation and platform steps and the post-registration
        // login can use these values.
        _cachedUser = user;
        _cachedPwHash = pwh;

        TryAfterPing(new Tools.IAction() {
            @Override
            public void Invoke() {
                VividService.LoginParams lp = new VividService.LoginParams();
                lp.Username = user;
                lp.Password = pwh;

                // send login to svc
                _vividConnection.Binder.getService().Login(lp, _onLoginResult);
            }
        });
    }

    /**
     * Works like DoLogin but sends an email too; the user and hash are cached for the automatic
     * login after success.
     */
    private void DoRegister(final String email, final String user, final String pwh) {
        _cachedUser = user;
        _cachedPwHash = pwh;

        TryAfterPing(new Tools.IAction() {
            @Override
            public void Invoke() {
                VividService.RegisterParams p = new VividService.RegisterParams();
                p.Email = email;
                p.Username = user;
                p.Password = pwh;

                // send registration to svc
                _vividConnection.Binder.getService().Register(p, _onRegisterResult);
            }
        });
    }

    /**
     * Sends the activation code with the username cached by the last login or registration.
     */
    private void DoActivation(final String code) {
        TryAfterPing(new Tools.IAction() {
            @Override
            public void Invoke() {
                VividService.ActivationParams p = new VividService.ActivationParams();
                p.Username = _cachedUser;
                p.ActivationCode = code;

                // send activation to svc
                _vividConnection.Binder.getService().Activate(p, _onActivationResult);
            }
        });
    }

    private void DoVRPlatformSelect(final Tools.VRPlatform vrp) {
        // Stored before the request because the result handler switches on it.
        _vrPlatform = vrp;

        TryAfterPing(new Tools.IAction() {
            @Override
            public void Invoke() {
                VividService.VRPlatformParams p = new VividService.VRPlatformParams();
                p.Username = _cachedUser;
                p.Password = _cachedPwHash;
                // The platform enum's name is sent as its string.
                p.VRPlatform = vrp.toString();

                // send platform selection to svc
                _vividConnection.Binder.getService().SelectVRPlatform(p, _onVRPlatformResult);
            }
        });
    }

    private void DoOsigCheck() {
        TryAfterPing(new Tools.IAction() {
            @Override
            public void Invoke() {
                // Only the handler is passed; the service's boolean result drives the next step.
                _vividConnection.Binder.getService().CheckOsig(_onOsigResult);
            }
        });
    }

    /**
     * Looks up the home package's launcher intent and passes the user and hash as extras "u" and
     * "p", with the user again as "arguments".
     */
    private void DoReadyLaunch(String user, String pwHash) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(_homePackageName);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // SINGLE_TOP reuses an instance that is already on top instead of starting another.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // // AUGMENT INTENT //
        launchIntent.putExtra("u", user);
        launchIntent.putExtra("p", pwHash);
        launchIntent.putExtra("arguments", user);

        startActivity(launchIntent);
    }

    private void DoApkUpdate() {
        // // CHECK APK VERSIONING //
        CheckService();
        // CheckService runs first and may itself move to DOWNLOAD; the comparison below still
        // follows. This call refreshes _installedApkVersion, giving "None" when the package is
        // absent.
        FindHomePackage();

        // Both no pending osig and exact string equality are needed. For example, installed "1.2"
        // with latest "1.2" goes to FINISH, while "1.2" against "1.3", or "None" against "1.3",
        // goes to CheckAPK with the download URL.
        boolean osigReady = !_pendingOsig;
        if (osigReady && _installedApkVersion.contentEquals(_latestApkVersion)) {
            String msg = String.format(getString(R.string.dload_info_ok),
                    _installedApkVersion);
            Tools.QuickToast(this, msg);

            _installFinished = true;
            SetProgress(Progress.FINISH);
        } else {
            String msg = String.format(getString(R.string.dload_info_update),
                    _latestApkVersion, _installedApkVersion);
            Tools.QuickToast(this, msg);

            // initiate download/install
            CheckAPK(_downloadUrl);
        }
    }

    /**
     * Maps the service's state to a screen. With no cached user it shows the prefilled login. A
     * DOWNLOAD state shows progress only while actually downloading; otherwise the service is
     * reset. READY means an earlier download finished, so Continue will install. Other service
     * states change nothing.
     */
    private void CheckService() {
        Log.d("cycle", "CHECKSVC");
        VividService svc = _vividConnection.Binder.getService();
        VividService.Progress prog = svc.getProgress();

        if (_cachedUser == null) {
            // The login fragment is swapped in first, then AutoLogin fills it.
            SetProgress(Progress.LOGIN);
            AutoLogin();
            return;
        }

        switch (prog) {
            case DOWNLOAD:
                if (svc.IsDownloading()) { // will be true if operating
                    SetProgress(Progress.DOWNLOAD);
                } else {
                    CleanService();
                }
                break;
            case READY:
                _downloadFinished = true;
                SetProgress(Progress.DOWNLOAD);
                break;
        }
    }

    /**
     * Resets the service and drops any finish receiver so that a later DownloadAPK registers a
     * fresh one.
     */
    private void CleanService() {
        _vividConnection.Binder.getService().Reset();

        if (_brDownloadFinished != null) {
            unregisterReceiver(_brDownloadFinished);
            _brDownloadFinished = null;
        }
    }


    // // INTERNALS: Tools //
    private void QuickAlert(String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(msg);
        b.show();
    }

    private String GetID() { return Build.SERIAL; }

    /**
     * Linear scan of installed packages for the home package. Returns null and records "None" when
     * it is absent.
     */
    private PackageInfo FindHomePackage() {
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        PackageInfo pack = null;

        // find installed home package
        for (PackageInfo p : packs) {
            if (p.packageName.equals(_homePackageName)) {
                pack = p;
                break;
            }
        }

        // The version name is kept as a string and later compared by exact equality.
        _installedApkVersion = pack != null ? pack.versionName : "None";
        return pack;
    }

    private File FindDownload() {
        // get from cache
        SharedPreferences settings = getSharedPreferences(Tools.PREFS_APP, MODE_PRIVATE);
        // PREF_LAST_APK holds a file name inside the app's external files directory; with none
        // stored, null is returned.
        String last = settings.getString(Tools.PREF_LAST_APK, null);
        if (last != null) {

            Uri fileUri = Uri.fromFile(getExternalFilesDir(null)).buildUpon().appendPath(last).build();
            // The path goes from Android Uri to java.net.URI to File, giving the file inside that
            // directory.
            return new File(URI.create(fileUri.toString()));
        }
        return null;
    }

    /**
     * Two stages: a local network check, then a background ping. The handler is called only if the
     * ping is issued.
     */
    private void CheckConnection(VividService.IPingResultHandler handler) {
        // anyway, check internet connection
        boolean netExist = Tools.CheckNetwork(this);
        if (netExist) {
            // background ping with result
            _vividConnection.Binder.getService().Ping(PING_TIMEOUT, handler);
        } else {
            Tools.QuickToast(this, getString(R.string.msg_nogateway));
        }
    }


    /**
     * Decide whether to download or prompt the user if apk already exists.
     *
     * @param base APK Uri
     */
    private void CheckAPK(String base) {
        // The local file name is the URL's last path segment. For example, a URL ending in
        // /builds/home-2.apk is saved as home-2.apk in the external files directory.
        Uri source = Uri.parse(base);
        String apkName = source.getLastPathSegment();

        Uri fileUri = Uri.fromFile(getExternalFilesDir(null)).buildUpon().appendPath(apkName).build();
        final File apkFile = new File(URI.create(fileUri.toString()));
        // An existing file with that name triggers a prompt to install it or download again.
        if (apkFile.exists()) {
            PromptAPKDownload(source, fileUri, apkFile);
        } else {
            DownloadAPK(source, fileUri);
        }
    }

    /**
     * The dialog is not cancelable, so one of the two buttons must be chosen.
     */
    private void PromptAPKDownload(final Uri source, final Uri dest, final File apkFile) {
        AlertDialog.Builder b = new AlertDialog.Builder(this).setCancelable(false).setMessage(getString(R.string.dload_prompt_exists))
                .setPositiveButton(getString(R.string.action_install), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the existing file directly: content URI for N and later, and the
                        // destination file URI for older versions.
                        Uri contentUri = FileProvider.getUriForFile(MainActivity.this, getString(R.string.auth_fileprovider), apkFile);
                        _downloadedApkFile = dest;
                        _downloadedApkCont = contentUri;

                        InstallAPK();
                    }
                })
                .setNegativeButton(getString(R.string.action_redownload), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the old file so the new download writes a fresh copy under the
                        // same name.
                        apkFile.delete();
                        DownloadAPK(source, dest);
                    }
                });
        // The window exists only after show, so gravity is set afterwards.
        Dialog prompt = b.show();
        prompt.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     *
     * @param source APK URI
     * @param dest Download destination
     */
    private void DownloadAPK(Uri source, Uri dest) {
        // Shows download progress and clears the finished flag before listening for the signal.
        SetProgress(Progress.DOWNLOAD);
        _downloadFinished = false;

        // capture finished signal
        _brDownloadFinished = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One-shot: the receiver unregisters itself on the first signal, then resumes
                // through Continue.
                unregisterReceiver(this);
                _brDownloadFinished = null;
                onReceive_DownloadFinished();
            }
        };
        registerReceiver(_brDownloadFinished, new IntentFilter(VividService.SIGNAL_DL_FINISH));

        // Starts the download in the service with the source URL and destination file URI as
        // strings.
        VividService.Go(this, 0, source.toString(), dest.toString());
    }

    /**
     * Install an APK on the device.
     * On Android O+ the install permission may need to be granted first.
     */
    private void InstallAPK() {
        // Shows the instruction dialog, then checks install permission, then launches the
        // installer.
        SetProgress(Progress.INSTALL);

        final Tools.IAction doInstall = new Tools.IAction() {
            @Override
            public void Invoke() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(_downloadedApkFile, MIME_APK);
                    startActivityForResult(install, REQUEST_INSTALL);
                } else {
                    // On O and later without permission, the settings screen opens instead. Its
                    // result, REQUEST_PERMISSION, re-enters InstallAPK.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            !getPackageManager().canRequestPackageInstalls()) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:com.dalsanor.updater"));
                        startActivityForResult(intent, REQUEST_PERMISSION);
                        return;
                    }

                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setDataAndType(_downloadedApkCont, MIME_APK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivityForResult(intent, REQUEST_INSTALL);
                }
            }
        };

        // show install instruction first
        PromptInstallInstruction(new Tools.IAction() {
            @Override
            public void Invoke() {
                // On O and later the package manager decides; earlier versions read
                // INSTALL_NON_MARKET_APPS. A missing setting leaves allow false.
                boolean allow = false;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        allow = getPackageManager().canRequestPackageInstalls();
                    } else if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1) {
                        allow = true;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                if (!allow) { // if not allowed, prompt for permission first
                    // When not allowed, the permission dialog explains first and then runs the
                    // same install, which on O and later opens the settings screen.
                    PromptInstallPermission(doInstall);
                    return;
                }

                // PROCEED WITH INSTALL
                doInstall.Invoke();
            }
        });
    }

    /**
     * Not cancelable, so the callback runs only through the OK button.
     */
    private void PromptInstallInstruction(final Tools.IAction onConfirm) {
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onConfirm.Invoke();
            }
        };
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("Important!")
                .setMessage(getString(R.string.install_instruct))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.action_ok), ocl);
        Dialog prompt = b.show();
        prompt.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Same shape as the instruction dialog, with the permission text.
     */
    private void PromptInstallPermission(final Tools.IAction onConfirm) {
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onConfirm.Invoke();
            }
        };
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("Permission Required")
                .setMessage(getString(R.string.install_permission))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.action_ok), ocl);
        Dialog prompt = b.show();
        prompt.getWindow().setGravity(Gravity.BOTTOM);
    }


    // // INTERNALS: User Events //
    private void SetProgress(Progress prog) {
        // Records the step, updates the progress header when the step has one, swaps in the step's
        // fragment and starts the update check for CHECK.
        Log.d("cycle", "PROG " + prog.toString());
        _progress = prog;

        Fragment f = null;
        // Integer.MIN_VALUE means "no header", a value no string resource id takes.
        int headerRes = Integer.MIN_VALUE;
        // INIT has no case, so it neither swaps nor sets a header.
        switch (prog) {
            case LOGIN:
                f = _loginFrag;
                break;
            case DOWNLOAD:
                headerRes = R.string.prog_head_download;
                f = _progressFrag;
                break;
            case INSTALL:
                headerRes = R.string.prog_head_install;
                f = _progressFrag;
                break;
            case ACTIVATE:
                f = _activationFrag;
                break;
            case PLATFORM:
                f = _vrplatFrag;
                break;
            case OSIG:
                f = _osigFrag;
                break;
            case FINISH:
                f = _readyFrag;
                break;
            case REGISTER:
                f = _registerFrag;
                break;
            case CHECK:
                headerRes = R.string.prog_head_check;
                f = _progressFrag;
                break;
        }

        // update progress header before swap
        if (headerRes != Integer.MIN_VALUE) {
            // The header is set and refreshed before the swap so the progress screen appears with
            // the right title.
            _progressFrag.VM.Header = getString(headerRes);
            _progressFrag.Refresh();
        }

        // swap in frag
        if (f!= null) { _logoFrag.SwapFragment(f); }

        // start the update check
        if (prog == Progress.CHECK) {
            // Can call SetProgress again from inside this call, moving to FINISH or DOWNLOAD.
            DoApkUpdate();
        }
    }

    // // OVERRIDES //
    @Override
    public void onBackPressed() {
        // From registration, back returns to login; everywhere else a confirm dialog asks first.
        if (_progress == Progress.REGISTER) {
            SetProgress(Progress.LOGIN);
            return;
        }

        // A yes runs the default back handling; no just closes the dialog.
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.super.onBackPressed();
            }
        };

        // prompt user for exit
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(getString(R.string.prompt_quit_title))
                .setPositiveButton(getString(R.string.action_yes), l)
                .setNegativeButton(getString(R.string.action_no), null);
        b.show();
    }


    // // EVENTS //
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // CANCELLED INSTALL //
        if (resultCode == RESULT_CANCELED) {
            // Only a cancelled install result is checked against the installed package.
            switch (requestCode) {
                case REQUEST_INSTALL:
                    onResult_Install();
                    break;
            }

        }

        // back from permission screen, try install again
        if (requestCode == REQUEST_PERMISSION) {
            Log.d("RESULT","PERMISSION req:" + requestCode + " res:" + resultCode);
            // Whatever the settings screen returns, the install is retried, and the permission is
            // checked again there.
            InstallAPK();
        }
        if (resultCode != RESULT_OK) { return; }
    }

    /**
     * The install counts as done only if the home package exists with exactly the latest version,
     * for example installed "1.3" with latest "1.3". Continue then moves to FINISH on the next
     * resume. Otherwise a dialog offers a retry or a logout.
     */
    private void onResult_Install() {
        // check if app is installed
        PackageInfo pi = FindHomePackage();
        // Refreshes _installedApkVersion before the comparison.
        _installFinished = pi != null && _installedApkVersion.contentEquals(_latestApkVersion);
        if (!_installFinished) {
            DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // retry!
                    InstallAPK();
                }
            };
            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // go back to login screen
                    Logout();
                }
            };

            AlertDialog.Builder b = new AlertDialog.Builder(this).setCancelable(false).setMessage(getString(R.string.install_incomplete))
                    .setPositiveButton(getString(R.string.action_yes), retry)
                    .setNegativeButton(getString(R.string.action_no), cancel);

            Dialog prompt = b.show();
            prompt.getWindow().setGravity(Gravity.BOTTOM);
            return;
        }
    }

    /**
     * Continue installs now, or once the window regains focus.
     */
    private void onReceive_DownloadFinished() {
        _downloadFinished = true;
        Continue();
    }

    /**
     * Any failed ping shows the offline toast; success shows nothing.
     */
    private void onPingAny(boolean result) {
        if (!result) {
            Tools.QuickToast(this, getString(R.string.msg_offline));
        }
    }

    // ServiceHandlers
    private boolean CheckResult(VividService.PostResult r) {
        // A non-success code shows the service's message. Callers then return, leaving the current
        // form visible for a retry.
        if (r.Code != VividService.PostResult.CODE_SUCCESS) {
            Tools.LongToast(this, r.Message);
            return false;
        }
        return true;
    }
    /**
     * Swaps back from the busy view first, so a failed login leaves the login form showing.
     */
    private void onService_LoginResult(VividService.LoginResult r) {
        _logoFrag.SwapFragment(_loginFrag);

        if (!CheckResult(r)) { return; }

        SharedPreferences.Editor e = getSharedPreferences(Tools.PREFS_APP, MODE_PRIVATE).edit();
        // Passing null to putString removes the key, so the password is stored only when saving is
        // chosen.
        e.putString(Tools.PREF_CACHEDUSER, r.Username).putString(Tools.PREF_CACHEDPW, _saveCredentials ? _cachedPw : null).putBoolean(Tools.PREF_SAVEME, _saveCredentials);

        // A new username is added to the list, the form's suggestions and the stored set.
        if (!_users.contains(r.Username)) {
            _users.add(r.Username);
            _loginFrag.SetUserCache(_users.toArray(new String[_users.size()]));

            e.putStringSet(Tools.PREF_USERS, new HashSet<>(_users));
        }
        e.apply();
        if (!_saveCredentials) { _loginFrag.ClearPassword(); } // clear pw on frag

        _logoFrag.SetUsername(r.Username);
        // An account that is not activated goes to the activation step; otherwise it goes to
        // platform selection.
        if (!r.IsActivated) {
            SetProgress(Progress.ACTIVATE);
        } else {
            SetProgress(Progress.PLATFORM);
        }
    }
    /**
     * On success, clears the form and logs in with the user and hash that DoRegister cached.
     */
    private void onService_RegisterResult(VividService.RegisterResult r) {
        _logoFrag.SwapFragment(_registerFrag);

        // A failure leaves the registration form showing with its input.
        if (!CheckResult(r)) { return; }

        // wipe reg form
        _registerFrag.ClearUser();
        _registerFrag.ClearPassword();

        // attempt auto login
        SetProgress(Progress.LOGIN);
        DoLogin(_cachedUser, _cachedPwHash);
    }
    /**
     * A successful activation leads to platform selection; a failure leaves the activation screen.
     */
    private void onService_ActivationResult(VividService.ActivationResult r) {
        _logoFrag.SwapFragment(_activationFrag);
        if (!CheckResult(r)) { return; }

        SetProgress(Progress.PLATFORM);
    }
    /**
     * Saves the target package, its latest version and download URL, which DoApkUpdate and
     * DoReadyLaunch use. One platform goes straight to CHECK; the other needs the osig step unless
     * the result says it was processed. Any other platform value leaves the selection screen
     * showing.
     */
    private void onService_VRPlatformResult(VividService.VRPlatformResult r) {
        _logoFrag.SwapFragment(_vrplatFrag);
        if (!CheckResult(r)) { return; }

        // set vars
        _homePackageName = r.ApkName;
        _latestApkVersion = r.ApkVersion;
        _downloadUrl = r.ApkUrl;

        // procedure
        switch (_vrPlatform) {
            case Daydream:
                SetProgress(Progress.CHECK);
                return;
            case GearVR:
                if (!r.OsigProcessed) { // must check osig first
                    _pendingOsig = true;
                    SetProgress(Progress.OSIG);
                } else {
                    SetProgress(Progress.CHECK);
                }
                return;
        }
    }
    /**
     * A false result shows the not-ready message, and the user can press proceed again. A true
     * result moves to CHECK, but _pendingOsig stays set, so DoApkUpdate still downloads.
     */
    private void onService_OsigCheckResult(boolean result) {
        _logoFrag.SwapFragment(_osigFrag);

        if (!result) {
            // cannot advance, prompt retry
            _osigFrag.ShowMessage_NotReady();
        } else {
            SetProgress(Progress.CHECK);
        }
    }
}
