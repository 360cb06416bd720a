/*
 * Holds the process-wide application core. The constructor stores the singleton, builds a
 * Toothpick scope from getGraphModules, picks an image folder, creates an EventBus and registers
 * itself on it, refreshes locale helpers, creates the checkout and payment controllers, adds
 * memory and configuration callbacks, sets feature flags and fixes the URLs from the production
 * environment. Most static helpers go through Instance(), so init must run before any of them or
 * they hit a null instance. The reader helpers combine the UserModel's selected reader type with
 * connection details kept in PreferencesManager.
 */
package com.fenvevo.merchant;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.fenvevo.android.logging.LogConfig;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.Reporting.HockeyUtil;
import com.fenvevo.merchant.controllers.CheckoutFlowController;
import com.fenvevo.merchant.controllers.PaymentController;
import com.fenvevo.merchant.helpers.PythiaHelper;
import com.fenvevo.merchant.helpers.VatRateHelper;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.util.EnvironmentUtil;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.Serializable;

import org.greenrobot.eventbus.ThreadMode;

import toothpick.Scope;
import toothpick.Toothpick;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import toothpick.config.Module;

public class CoreState {
    /**
     * Last constructed instance; each construction overwrites it, and it is null until the first
     * constructor call.
     */
    private static CoreState sInstance;
    /**
     * Created in the constructor, so getBus returns null before the first CoreState exists, and a
     * second construction replaces it with a new bus.
     */
    private static EventBus sBus;
    /**
     * Once the constructor finishes this always ends in File.separator, so callers can append a
     * file name directly.
     */
    private static String sImagePathDirectory;
    private static final String STATIC_URL = "https://static.fenvevo.com/";
    /**
     * Opened on this instance; get and inject resolve through it.
     */
    private final Scope mScope;
    /**
     * Created lazily by getUserPreferences, so read it only through that method.
     */
    private PreferencesManager mUserPreferences = null;
    private String mApiBaseUrl;
    private String mApiDashboardUrl;
    private String mApiTransactionGatewayUrl;
    private String mApiTriangleUrl;
    private String mResetPasswordUrl;
    private Context mContext;
    private CheckoutFlowController mCheckoutFlowController;
    private String mEnvironmentName;
    private String mPosUrl;
    /**
     * Set true by the trim-memory callback when the UI is hidden; in this class only
     * setAppInBackground can clear it.
     */
    private boolean mAppInBackground;
    private boolean mSecureGrpcConnection;
    private PaymentController mPaymentController;
    public CoreState(final Context context) {
        // Assigned first so that code reached during construction that calls Instance() sees this
        // object rather than null or an older instance.
        sInstance = this;

        LogConfig.setLogLevel("WARN");
        LogConfig.setDeobfuscateMode(false);

        // The application context is kept instead of the passed one, and it must be set before
        // createGraph because getGraphModules hands it to both modules.
        mContext = context.getApplicationContext();
        mScope = createGraph();
        initialiseImageLoader(mContext);
        // Uses the external files dir when external storage is mounted, else the cache dir. If
        // that throws, for instance on a null directory from getExternalFilesDir, it falls back to
        // the cache dir and finally to the bare package name, which is a relative path.
        try {
            final File directory = CoreState.isSdPresent() ? mContext.getExternalFilesDir(null)
                    : mContext.getCacheDir();
            sImagePathDirectory = directory.getAbsolutePath();
        } catch (final Exception e) {
            try {
                sImagePathDirectory = mContext.getCacheDir().getAbsolutePath();
            } catch (final Exception e1) {
                sImagePathDirectory = mContext.getPackageName();
            }
        }

        // With event inheritance a subscriber for a type also receives events of its subtypes, so
        // the Object subscriber logEvent is handed every posted event.
        sBus = EventBus.builder().eventInheritance(true).build();
        sBus.register(this);

        // Appended after the fallbacks so every branch, including the package-name one, yields a
        // path ending in a separator.
        sImagePathDirectory += File.separator;
        sumUpInitialize();
        updateLocales();
        createControllers();

        initComponentCallback();
        initFeatures();
        // Always the production environment; setEnvironment cannot change it later because it
        // throws.
        setUrls(EnvironmentUtil.getEnvironment("production"));

        // isSDK compares fixed literals, so this branch is decided by constants, not run-time
        // state; get relies on mScope, which createGraph set earlier.
        if (!isSDK()) {
            final PythiaHelper pythiaHelper = get(PythiaHelper.class);
            pythiaHelper.init();
        }
    }

    public static CoreState Instance() {
        return sInstance;
    }

    /**
     * Clears the GMX Bluetooth Smart address and connection mode and the Air Bluetooth Smart
     * address; the Air connection mode is left as it was.
     */
    public static void clearCardTerminalSettings() {
        Instance().getUserPreferences().setPinPlusGmxBtSmartAddress(null);
        Instance().getUserPreferences().setPinPlusGmxConnectionMode(ConnectionMode.NOT_SET);
        Instance().getUserPreferences().setPinPlusAirBtSmartAddress(null);
    }

    private void createControllers() {
        mCheckoutFlowController = new CheckoutFlowController();
        mPaymentController = new PaymentController();
    }

    public static String getApiBaseUrl() {
        return Instance().mApiBaseUrl;
    }

    public static String getApiTransactionGatewayUrl() {
        return Instance().mApiTransactionGatewayUrl;
    }

    public static String getApiTriangleUrl() {
        return Instance().mApiTriangleUrl;
    }

    public static EventBus getBus() {
        return sBus;
    }

    /**
     * Returns null when no reader is selected. GMX and Air read their stored mode and CHIPSIG is
     * always CABLE. Any other type, such as PAX_STONE_READER, throws IllegalStateException, so
     * callers must check the reader type first.
     */
    public static ConnectionMode getConnectionMode() {
        final ReaderType readerType = getReaderType();
        if (readerType == null) {
            return null;
        }
        final ConnectionMode connectionMode;
        switch (readerType) {
            case PINPLUS_GMX:
                connectionMode = Instance().getUserPreferences().getPinPlusGmxConnectionMode();
                break;
            case PINPLUS_AIR:
                connectionMode = Instance().getUserPreferences().getPinPlusAirConnectionMode();
                break;
            case CHIPSIG:
                connectionMode = ConnectionMode.CABLE;
                break;
            default:
                throw new IllegalStateException("Unknown reader type " + readerType);
        }
        return connectionMode;
    }

    public static String getCurrentEnvironmentName() {
        return Instance().mEnvironmentName;
    }

    public static String getImagesFolder() {
        return sImagePathDirectory;
    }

    /**
     * Resolves UserModel from the scope on each call; the null checks in the callers show the
     * selected type may be null.
     */
    public static ReaderType getReaderType() {
        return Instance().get(UserModel.class).getSelectedReaderType();
    }

    public static String getResetPasswordUrl() {
        return Instance().mResetPasswordUrl;
    }

    /**
     * Sets the log stack-trace index, then constructs CoreState, which stores itself as the
     * instance; calling it again replaces the singleton, the bus and the scope.
     */
    public static void init(final Context ctx) {
        LogConfig.setStackTraceElementIndex(
                LogConfig.StackTraceElementIndex.ON_DEVICE);
        new CoreState(ctx);
    }

    /**
     * Registered on the application context, so it lives as long as the process. A configuration
     * change such as a locale switch re-runs updateLocales on the current instance, and
     * TRIM_MEMORY_UI_HIDDEN marks the app as backgrounded.
     */
    private void initComponentCallback() {
        mContext.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(final Configuration newConfig) {
                CoreState.Instance().updateLocales();
            }

            @Override
            public void onLowMemory() {

            }

            @Override
            public void onTrimMemory(final int level) {
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    mAppInBackground = true;
                }

            }
        });
    }

    private void initFeatures() {
        FeatureUtils.setFeature(
                "sumup_reward_history",
                true);
        FeatureUtils.setFeature(
                "sumup_feature_sumup_2_0",
                true);
        FeatureUtils.setFeature(
                "sumup_reward_bonus_progress",
                true);
        FeatureUtils.setFeature(
                "sumup_feature_catalog_2_0",
                true);
        FeatureUtils.setFeature(
                "sumup_new_troubleshooting_flow",
                false);
    }

    /**
     * Initialises the image loader singleton once, with memory and disk caching as default display
     * options; if it is already initialised, for instance by an earlier CoreState, it returns and
     * keeps the existing configuration.
     */
    private static void initialiseImageLoader(final Context context) {
        if (ImageLoader.getInstance().isInited()) {
            return;
        }

        final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();

        final ImageLoaderConfiguration.Builder config =
                new ImageLoaderConfiguration.Builder(context)
                        .defaultDisplayImageOptions(displayOptions);
        ImageLoader.getInstance().init(config.build());
    }

    public static boolean isApp() {
        return !isSDK();
    }

    /**
     * The package literal is fixed, so isBetaApp, isDev0App and isKiwiApp give constant results
     * for this build.
     */
    public static boolean isBetaApp() {
        return StringUtils.containsIgnoreCase("com.fenvevo.merchant", "beta");
    }

    /**
     * Delegates to isPinPlusBluetoothReaderSelected, so only PIN+ readers count as Bluetooth here.
     */
    public static boolean isBluetoothReaderSelected() {
        return isPinPlusBluetoothReaderSelected();
    }

    public static boolean isChipSigReaderSelected() {
        return ReaderType.CHIPSIG == getReaderType();
    }

    public static boolean isDev0App() {
        return StringUtils.containsIgnoreCase("com.fenvevo.merchant", "dev0");
    }

    public static boolean isHockeyCrashReports() {
        return false;
    }

    public static boolean isHockeyUpdates() {
        return false;
    }

    public static boolean isKiwiApp() {
        return StringUtils.containsIgnoreCase("com.fenvevo.merchant", "kiwi");
    }

    /**
     * Same test as isStoneReaderSelected: true only for PAX_STONE_READER.
     */
    public static boolean isPaylevenReaderType() {
        final ReaderType readerType = getReaderType();
        if (readerType == null) {
            return false;
        }
        return readerType == ReaderType.PAX_STONE_READER;
    }

    /**
     * A null reader type fails the GMX comparison, so the lite flag is read only when a GMX is
     * selected.
     */
    public static boolean isPinLite() {
        if (getReaderType() != ReaderType.PINPLUS_GMX) {
            return false;
        }
        return Instance().getUserPreferences().getPinPlusIsPinLiteReader();
    }

    public static boolean isPinPlusAirSelected() {
        return ReaderType.PINPLUS_AIR == getReaderType();
    }

    public static boolean isPinPlusAirUsbSelected() {
        if (isPinPlusAirSelected()) {
            return Instance().getUserPreferences()
                    .getPinPlusAirConnectionMode() == ConnectionMode.CABLE;
        }
        return false;
    }

    /**
     * An Air reader counts whatever its stored connection mode, even CABLE; a GMX counts only when
     * its mode is BLUETOOTH_SMART.
     */
    public static boolean isPinPlusBluetoothReaderSelected() {
        if (!isPinPlusSelected()) {
            return false;
        }
        return isPinPlusAirSelected() || isPinPlusGMXBtSmartSelected();
    }

    /**
     * @return true if the reader selected is a PIN+ GMX reader connected via Bluetooth Smart
     */
    public static boolean isPinPlusGMXBtSmartSelected() {
        if (isPinPlusGMXSelected()) {
            return Instance().getUserPreferences()
                    .getPinPlusGmxConnectionMode() == ConnectionMode.BLUETOOTH_SMART;
        }
        return false;
    }

    /**
     * @return true if the reader selected is a PIN+ GMX reader
     */
    public static boolean isPinPlusGMXSelected() {
        return ReaderType.PINPLUS_GMX == getReaderType();
    }

    /**
     * @return true if the reader selected is a PIN+ GMX reader connected by cable
     */
    public static boolean isPinPlusGmxAudioSelected() {
        if (isPinPlusGMXSelected()) {
            return Instance().getUserPreferences().getPinPlusGmxConnectionMode()
                    == ConnectionMode.CABLE;
        } else {
            return false;
        }
    }

    public static boolean isPinPlusSelected() {
        final ReaderType readerType = getReaderType();
        if (readerType == null) {
            return false;
        }
        switch (readerType) {
            case PINPLUS_AIR:
            case PINPLUS_GMX:
                return true;
            default:
                return false;
        }
    }

    public static boolean isPrintingEnabled() {
        return true;
    }

    public static boolean isProxyMode() {
        return false;
    }

    /**
     * Both arguments are fixed literals, so the result never changes at run time; isApp is its
     * negation.
     */
    public static boolean isSDK() {
        return StringUtils.containsIgnoreCase("sdkProd", "sdk");
    }

    public static boolean isSdPresent() {
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    public static boolean isSdkApp() {
        return StringUtils.containsIgnoreCase("sdkProd", "sdkapp");
    }

    public static boolean isStoneReaderSelected() {
        final ReaderType readerType = getReaderType();
        if (readerType == null) {
            return false;
        }
        return readerType == ReaderType.PAX_STONE_READER;
    }

    /**
     * For Air the stored connection mode decides; for GMX either the Wuble or the PinCSR
     * preference flag does, regardless of the GMX connection mode; any other type, and null, gives
     * false.
     */
    public static boolean isWakeUpPinPlusBtSmartReader() {
        if (getReaderType() == ReaderType.PINPLUS_AIR) {
            return Instance().getUserPreferences()
                    .getPinPlusAirConnectionMode() == ConnectionMode.BLUETOOTH_SMART;
        } else {
            if (getReaderType() == ReaderType.PINPLUS_GMX) {
                return Instance().getUserPreferences().getPinPlusIsWubleReader() || Instance()
                        .getUserPreferences()
                        .getPinPlusIsPinCSRReader();
            } else {
                return false;
            }
        }
    }

    /**
     * Runs the shared logout first, then clears the stored user name.
     */
    public static void logout() {
        Utils.logout();
        Instance().getUserPreferences().setUserName(null);
    }

    /**
     * URLs are joined by plain concatenation, so apiUrl and dashboardUrl must already end with a
     * slash: an apiUrl of A/ gives a base of A/api/0.1/ and a triangle URL of A/, and a
     * dashboardUrl of D/ gives a reset URL of D/reset_password.
     */
    private void setUrls(final Environment environment) {
        final String apiUrl = environment.getApiUrl();
        final String emvUrl = environment.getEmvUrl();
        final String dashboardUrl = environment.getDashboardUrl();
        final String posUrl = environment.getPosUrl();
        mEnvironmentName = environment.getName();
        mApiBaseUrl = apiUrl + "api/0.1/";

        mApiTriangleUrl = apiUrl;
        mApiTransactionGatewayUrl = emvUrl;
        mResetPasswordUrl = dashboardUrl + "reset_password";

        mApiDashboardUrl = dashboardUrl;
        mPosUrl = posUrl;
        mSecureGrpcConnection = environment.isGrpcSecureConnection();
    }

    public static boolean areEnvironmentChangesAllowed() {
        return false;
    }

    private void sumUpInitialize() {
        OSUtils.initialize();
    }

    /**
     * Opens a scope keyed on this instance and installs the modules from getGraphModules; since
     * this runs from the constructor, an override of either method runs before a subclass's fields
     * are initialised.
     */
    protected Scope createGraph() {
        final Scope scope = Toothpick.openScope(this);
        scope.installModules(getGraphModules());
        return scope;
    }

    /**
     * Whether the result is new or shared depends on the binding; the trackers in
     * ToothpickAppModule, for example, are singletons.
     */
    public <T> T get(final Class<T> klass) {
        return mScope.getInstance(klass);
    }

    public String getApiDashboardUrl() {
        return mApiDashboardUrl;
    }

    public CheckoutFlowController getCheckoutFlowController() {
        return mCheckoutFlowController;
    }

    public Context getContext() {
        return mContext;
    }

    public String getStaticUrl() {
        return STATIC_URL;
    }

    public boolean isDhlApp() {
        return false;
    }

    public Scope getGraph() {
        return mScope;
    }

    protected Module[] getGraphModules() {
        return new Module[]{
                new ToothpickCoreModule(mContext),
                new ToothpickAppModule(mContext)
        };
    }

    /**
     * Replaces every occurrence of the first literal in the package name with the second and, when
     * asked, appends the version code in brackets: package a.b with code 42 gives a.b (42), and a
     * failed version lookup shows Integer.MAX_VALUE.
     */
    public String getId(final boolean appendVersionCode) {
        final String id = mContext.getPackageName().replace("kaching",
                "sumup");
        if (!appendVersionCode) {
            return id;
        }
        return id + " (" + getVersionCode() + ")";
    }

    public PaymentController getPaymentController() {
        return mPaymentController;
    }

    public String getPosUrl() {
        return mPosUrl;
    }

    public boolean isAppInBackground() {
        return mAppInBackground;
    }

    /**
     * Prefix test on the name set by setUrls, so any name that begins with production counts.
     */
    public boolean isProductionEnvironment() {
        return getCurrentEnvironmentName().startsWith("production"); }

    public boolean isSecureGrpcConnection() {
        return mSecureGrpcConnection;
    }

    public void setAppInBackground(final boolean appInBackground) {
        this.mAppInBackground = appInBackground;
    }

    /**
     * Always throws, matching areEnvironmentChangesAllowed returning false; the environment stays
     * the one chosen in the constructor.
     */
    public void setEnvironment(final Environment environment) {
        throw new IllegalStateException(
                "Environment changes not allowed");
    }

    public void showHockeyAppUpdateNofiticationIfApplicable(final Activity activity) {
        HockeyUtil.showHockeyAppUpdateNofiticationIfApplicable(activity);
    }

    /**
     * Runs from the constructor and again on every configuration change, so the VAT rate and time
     * helpers refresh their locale-dependent state.
     */
    public void updateLocales() {
        VatRateHelper.configChanged();
        TimeUtils.configChanged();
    }

    /**
     * Subscribes to Object on the main thread, so with event inheritance every event posted on
     * this bus is delivered here; the body does nothing with it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void logEvent(final Object event) {
    }

    /**
     * Creates the PreferencesManager on the first call and returns that same object afterwards.
     */
    public PreferencesManager getUserPreferences() {
        if (mUserPreferences == null) {
            mUserPreferences = new PreferencesManager();
        }
        return mUserPreferences;
    }

    /**
     * Reads the installed package info; if the package cannot be found it returns
     * Integer.MAX_VALUE instead of throwing.
     */
    public int getVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Same lookup as getVersionCode, returning an empty string when the package is not found.
     */
    public String getVersionText() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void inject(final Object target) {
        Toothpick.inject(target, mScope);
    }

    /**
     * Receives reader-library log events on the main thread and forwards each message as a log
     * action through rpcManager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReaderLibLogEvent(final BackendLogEvent backendLogEvent) {
        rpcManager.Instance().postAction(new rpcActionLog(backendLogEvent.getMessage()));
    }

    /**
     * Defaults to production when the key is absent; setUrls does not consult this value.
     */
    public String getSelectedEnvironment() {
        final String selectedEnvironmentName = getUserPreferences().getString("environment_name", null);
        return selectedEnvironmentName == null ? "production" : selectedEnvironmentName;
    }

    public String getPythiaEnvironment() {
        final String pythiaEnvironmentName = getUserPreferences().getString("pythia_environment_name", null);
        return pythiaEnvironmentName == null ? "production" : pythiaEnvironmentName;
    }

    public void setPythiaEnvironment(final String name) {
        getUserPreferences().setKV("pythia_environment_name", name);
    }

    /**
     * The Air 3G flag is checked before the pin-pad flag, so a 3G Air reports 3g even with a pin
     * pad. GMX yields pin+ lite or pin+ from the lite flag, CHIPSIG yields C&S, and any other
     * type, or none, yields unknown.
     */
    public String getSumUpReaderName() {
        if (getReaderType() == ReaderType.PINPLUS_AIR) {
            if (getUserPreferences().isThreeG()) {
                return "3g";
            }
            if (getUserPreferences().getPinPlusAirHasPinPad()) {
                return "air";
            } else {
                return "air lite";
            }
        } else {
            if (getReaderType() == ReaderType.PINPLUS_GMX) {
                if (getUserPreferences().getPinPlusIsPinLiteReader()) {
                    return "pin+ lite";
                } else {
                    return "pin+";
                }
            } else {
                if (getReaderType() == ReaderType.CHIPSIG) {
                    return "C&S";
                } else {
                    return "unknown";
                }
            }
        }
    }

    public String getStoneEnvironment() {
        final String environmentName = getUserPreferences().getString("stone_environment_name", null);
        return environmentName == null ? "production" : environmentName;
    }

    public void setStoneEnvironment(final String stoneEnvironment) {
        getUserPreferences().setKV("stone_environment_name", stoneEnvironment);
    }

    /**
     * Value holder for one environment's endpoints and gRPC security flag; isCustom starts false
     * and is the only field with a setter.
     */
    public static final class Environment implements Serializable {
        private final String mApiUrl;
        private final String mDashboardUrl;
        private final String mEmvUrl;
        private final String mName;
        private final String mPosUrl;
        private boolean mIsCustom;
        private boolean mIsGrpcSecureConnection;

        public Environment(final String name, final String apiUrl, final String emvUrl,
                           final String dashboardUrl, final String posUrl,
                           final boolean grpcSecureConnection) {
            mName = name;
            mApiUrl = apiUrl;
            mEmvUrl = emvUrl;
            mDashboardUrl = dashboardUrl;
            mPosUrl = posUrl;
            mIsGrpcSecureConnection = grpcSecureConnection;
        }

        public final String getApiUrl() {
            return mApiUrl;
        }

        public final String getDashboardUrl() {
            return mDashboardUrl;
        }

        public final String getEmvUrl() {
            return mEmvUrl;
        }

        public final String getName() {
            return mName;
        }

        public final String getPosUrl() {
            return mPosUrl;
        }

        public final boolean isCustom() {
            return mIsCustom;
        }

        public final void setCustom(final boolean custom) {
            mIsCustom = custom;
        }

        public final boolean isGrpcSecureConnection() {
            return mIsGrpcSecureConnection;
        }
    }
}
