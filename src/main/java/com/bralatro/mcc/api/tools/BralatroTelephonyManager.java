/*
 * Picks which SIM subscription telephony data is read from on single- and dual-SIM Android
 * devices, then sends every telephony query to that subscription. setupBralatroTelephonyManager
 * works out a data SIM, an operator SIM (judged by MccServiceSettings.isOperatorSim) and a
 * collection SIM from two settings. It runs again whenever the SIM-change local broadcast arrives.
 * From Android N the queries go through a TelephonyManager bound to the collection subscription.
 * On dual-SIM devices before N they go through hidden per-subscription overloads found by
 * reflection, plus a status listener that caches cell and data-connection state. One shared
 * instance comes from getInstance, and its selection fields are rewritten by each setup run.
 */
package com.bralatro.mcc.api.tools;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.extensionfunctions.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class BralatroTelephonyManager {

    /**
     * The published result of the last setup run, read through isCollectionAllowed. Setup decides
     * in a local and writes this field only once, at its end.
     */
    private boolean allowCollection = false;
    /**
     * Every query is sent through this manager. From Android N, setup rebinds it to the collection
     * subscription; below N it stays the manager passed to the constructor.
     */
    private TelephonyManager mTelephonyManager;
    private boolean isDualSim;
    private boolean hasOperatorSim;
    private static BralatroTelephonyManager mBralatroTelephonyManager;
    /**
     * Exists only on dual-SIM devices below N when collection is allowed. Its cached values answer
     * getCellLocation, getDataState and getAllCellInfo there.
     */
    private MultiSimStatusListener multiSimStatusListener;
    /**
     * Keys are the caller's listeners and values their wrappers, so a later listen(listener,
     * LISTEN_NONE) unregisters the same wrapper object that was registered.
     */
    private final Map<PhoneStateListener, MultiSimListener> multiSimListeners = new HashMap<>();

    private boolean isSlot0Empty;
    private boolean isSlot1Empty;

    /**
     * Here -1 means no SIM holds that role. The slot fields hold 0 or 1, and the id fields hold
     * subscription ids.
     */
    private int operatorSlot = -1;
    private int operatorSimId = -1;
    private int collectionSlot = -1;
    private int collectionSimId = -1;
    private int dataSimSlot = -1;
    private int dataSimId = -1;

    public static BralatroTelephonyManager getInstance(Context context) {
        if (mBralatroTelephonyManager == null) {
            // Only the first caller's context is used, to look up the service and register the
            // receiver. Later calls ignore their argument and return the same object.
            mBralatroTelephonyManager = new BralatroTelephonyManager(context, (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        }
        return mBralatroTelephonyManager;
    }

    public BralatroTelephonyManager(Context context, TelephonyManager telephonyManager) {

        // At this point collectionSimId still holds its initializer -1, so this first manager is
        // bound to -1 until setup rebinds it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.mTelephonyManager = telephonyManager.createForSubscriptionId(this.collectionSimId);
        } else {
            this.mTelephonyManager = telephonyManager;
        }
        (LocalBroadcastManager.getInstance(context)).registerReceiver(mSimChangedReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.SIM_CARD_CHANGED_ACTION"));

        // Field initializers run before the constructor body, so mSimChangedReceiver was already
        // assigned when it was registered above. The setup here makes the first selection that the
        // broadcast later repeats.
        this.setupBralatroTelephonyManager(context);

    }

    /**
     * Reruns the whole SIM selection on each SIM-change broadcast. Exceptions are logged and not
     * rethrown, so a failed rerun leaves the previous selection fields partly reset.
     */
    private BroadcastReceiver mSimChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                Toast.debugToast(context, "New SIM detected. Setting up BralatroTelephonyManager");
                BralatroLogger.getInstance().log(getClass().getSimpleName(), "New SIM detected. Setting up BralatroTelephonyManager");
                setupBralatroTelephonyManager(context);

            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    };

    /**
     * getDeclaredMethod finds only methods declared on cls itself, not inherited ones, and a null
     * args array means no parameters. Any failure returns null, which every caller reads as
     * "overload not available" and answers with its own default.
     */
    private static Method getMethodViaReflection(Class<?> cls, String methodName, Class[] args) {
        Method m = null;

        try {
            m = cls.getDeclaredMethod(methodName, args);
        } catch (Exception e) {
        }

        return m;
    }

    public void setupBralatroTelephonyManager(Context context) {

        // These two settings pick one of the four collection rules applied below.
        boolean dataSimCollectionOnly = MccServiceSettings.getDataSimCollectionOnly();
        boolean allowCompetitorSim = MccServiceSettings.getAllowCompetitorSim();
        // Chosen afresh on each call in this local; the field is set once at the end, so readers
        // on other threads never see collection turned off midway.
        boolean allowCollection = false;
        hasOperatorSim = false;
        operatorSlot = -1;
        operatorSimId = -1;
        collectionSlot = -1;
        collectionSimId = -1;
        // A value of -2 survives only if getSimId throws; getSimId itself returns -1 for a slot
        // with no SIM.
        int slot0SimId = -2;
        int slot1SimId = -2;

        try {

            slot0SimId = this.getSimId(0);
            slot1SimId = this.getSimId(1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only -1 marks a slot as empty; -2 does not.
        if (slot0SimId == -1) {
            isSlot0Empty = true;
        }
        if (slot1SimId == -1) {
            isSlot1Empty = true;
        }

        // Dual SIM is decided by the maximum number of active subscriptions the device supports,
        // not by how many SIMs are inserted. Below Lollipop MR1, isDualSim keeps its earlier
        // value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            int maxSubscriptions = -1;
            if (subscriptionManager != null) {
                maxSubscriptions = subscriptionManager.getActiveSubscriptionInfoCountMax();
            }
            if (maxSubscriptions > 1) {
                isDualSim = true;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isDualSim) {

            // Slot 1 becomes the data SIM only if it is the default data subscription; otherwise
            // slot 0 is chosen, even when slot 0 is empty. Example: slot 0 id 3, slot 1 id 4,
            // default data 4 gives data slot 1, id 4.
            if (isEnabledDataUsingOperatorSim(slot1SimId)) {

                dataSimSlot = 1;
                dataSimId = slot1SimId;

            } else {

                dataSimSlot = 0;
                dataSimId = slot0SimId;
            }

            // getSimOperator returns null when its lookup fails, and that null is passed as is to
            // isOperatorSim.
            String simOperatorSim0 = getSimOperator(slot0SimId, context);
            String simOperatorSim1 = getSimOperator(slot1SimId, context);

            boolean isSimOperatorSim0 = MccServiceSettings.isOperatorSim(simOperatorSim0);
            boolean isSimOperatorSim1 = MccServiceSettings.isOperatorSim(simOperatorSim1);
            this.hasOperatorSim = isSimOperatorSim0 || isSimOperatorSim1;


            // When both SIMs count as operator SIMs, the one carrying data wins. Example: ids 3
            // and 4 with data on id 3 gives operator slot 0, id 3.
            if (isSimOperatorSim0 & isSimOperatorSim1) {

                if (slot1SimId == dataSimId) {

                    this.operatorSimId = slot1SimId;
                    this.operatorSlot = 1;

                } else {

                    this.operatorSimId = slot0SimId;
                    this.operatorSlot = 0;
                }

            } else if (isSimOperatorSim1) {

                this.operatorSimId = slot1SimId;
                this.operatorSlot = 1;

            } else if (isSimOperatorSim0) {

                this.operatorSimId = slot0SimId;
                this.operatorSlot = 0;

            }

            // The four rules are as follows. With data-only and competitor allowed, the data SIM
            // is used. With data-only alone, the data SIM is used only if it is also the operator
            // SIM. With competitor allowed alone, the operator SIM is used if any, else the data
            // SIM. With neither, only the operator SIM is used. Example: data-only on, competitor
            // off, operator id 3, data id 4 means 3≠4, so collection stays off with id -1.
            if (dataSimCollectionOnly && allowCompetitorSim) {

                collectionSimId = dataSimId;
                collectionSlot = dataSimSlot;
                allowCollection = true;

            } else if (dataSimCollectionOnly) {

                if (operatorSimId == dataSimId) {

                    collectionSimId = operatorSimId;
                    collectionSlot = operatorSlot;
                    allowCollection = true;
                }

            } else if (allowCompetitorSim) {

                allowCollection = true;

                if (hasOperatorSim) {

                    collectionSimId = operatorSimId;
                    collectionSlot = operatorSlot;

                } else {

                    collectionSimId = dataSimId;
                    collectionSlot = dataSimSlot;
                }


            } else if (hasOperatorSim) {

                allowCollection = true;
                collectionSimId = operatorSimId;
                collectionSlot = operatorSlot;

            }

            // When no collection SIM was chosen, this binds the manager to subscription id -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    mTelephonyManager = telephonyManager.createForSubscriptionId(collectionSimId);
                }
            }

            // Before N, the hidden per-subscription calls are relied on only when the default
            // subscription equals the collection id. A default of -1 from a failed reflection
            // lookup also turns collection off.
            if(allowCollection && Build.VERSION.SDK_INT < Build.VERSION_CODES.N && isDualSim){
                //Only do this if MultiSimDetection API predates Android N
                int defaultSubId = getDefaultSubId();

                if(defaultSubId!=-1 && defaultSubId==collectionSimId) {
                    // The selected DSS card is the default one we're good to go
                    BralatroLogger.getInstance().log(getClass().getName(), "The default Telephony Subscription ID " + defaultSubId + " is matching the collection one");

                } else {
                    allowCollection = false;
                    BralatroLogger.getInstance().log(getClass().getName(), "The default Telephony Subscription ID " + defaultSubId + " is NOT matching the collection one");
                }
            }

            BralatroLogger.getInstance().log(getClass().getName(), "Selected operator SIM slot/id: " + operatorSlot + " / " + operatorSimId
                    + "\nData Access SIM Slot/id: " + dataSimSlot + " / " + dataSimId
                    + "\nCollection SIM slot/id: " + collectionSlot + " / " + collectionSimId
                    + "\nDataSimCollectionOnly/allowCompetitorSim:  " + dataSimCollectionOnly + " / " + allowCompetitorSim);

            BralatroLogger.getInstance().log(getClass().getName(), "Finished setting up a dual SIM device. Collection allowed: " + allowCollection);

        } else {

            // Slot 0 is treated as the only SIM, and it is both the data SIM and the only operator
            // candidate.
            isDualSim = false;

            dataSimSlot = 0;
            dataSimId = slot0SimId;


            String simOperatorSim0 = this.getSimOperator(dataSimId, context);
            if (MccServiceSettings.isOperatorSim(simOperatorSim0)) {

                this.hasOperatorSim = true;
                operatorSimId = slot0SimId;
                operatorSlot = 0;
            }

            // In this path the data-only setting does not matter, because slot 0 is already the
            // data SIM. Collection needs only an operator SIM or permission for a competitor SIM.
            if (this.hasOperatorSim || allowCompetitorSim) {

                allowCollection = true;
                collectionSlot = 0;
                collectionSimId = slot0SimId;

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    mTelephonyManager = telephonyManager.createForSubscriptionId(collectionSimId);
                }
            }

            BralatroLogger.getInstance().log(getClass().getName(), "Selected operator SIM slot/id: " + operatorSlot + " / " + operatorSimId
                    + "\nData Access SIM Slot/id: " + dataSimSlot + " / " + dataSimId
                    + "\nCollection SIM slot/id: " + collectionSlot + " / " + collectionSimId
                    + "\nDataSimCollectionOnly/allowCompetitorSim:  " + dataSimCollectionOnly + " / " + allowCompetitorSim);
            BralatroLogger.getInstance().log(getClass().getName(), "Finished setting up a single SIM device. Collection allowed: " + allowCollection);

        }

        // Publishing here, after every branch, means isCollectionAllowed never reflects a
        // half-finished decision.
        this.allowCollection = allowCollection;

        // The old listener is dropped before a new one may be made, so repeated setups don't stack
        // listeners. It only ever exists below N, where mTelephonyManager is not rebound, so this
        // is the same manager it was registered on.
        if (multiSimStatusListener != null) {
            this.mTelephonyManager.listen(multiSimStatusListener, PhoneStateListener.LISTEN_NONE);
            multiSimStatusListener = null;
        }

        // The new listener is built with the collection id. It always listens for data connection
        // state, adds cell location only with coarse or fine location permission, and adds cell
        // info from Jelly Bean MR1.
        if (allowCollection && isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            multiSimStatusListener = new MultiSimStatusListener(collectionSimId);

            //So do we use LISTEN_CELL_LOCATION (and LISTEN_CELL_INFO on retrieved slot) / LISTEN_DATA_CONNECTION_STATE
            //or just the LISTEN_CELL_LOCATION ?
            int listenType = PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
            if (BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                BralatroTools.logWarning(getClass().getName(), "Location permission not available, not listening for cell location or cell info");

            } else {

                listenType = listenType | PhoneStateListener.LISTEN_CELL_LOCATION;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                    listenType = listenType | PhoneStateListener.LISTEN_CELL_INFO;
                }

            }

            this.mTelephonyManager.listen(multiSimStatusListener, listenType);

        }
    }

    /**
     * Returns a subscription id for the slot, -1 for an empty slot, or -2 if reading it threw.
     */
    private int getSimId(int slot) {

        int simId = -2;

        try {

            // The int[] form of getSubId is tried first. If the platform returns long[], the cast
            // fails, getIntSimID logs it and returns -1, and the long form is tried next.
            simId = this.getIntSimID(slot);

            if (simId < 0) {
                simId = this.getLongSimID(slot);
            }

            // A subscription id of Integer.MAX_VALUE is folded into -1, the same value as an empty
            // slot.
            if (simId == Integer.MAX_VALUE) {
                simId = -1;
            }

        } catch (Exception e) {

            BralatroLogger.getInstance().log(this.getClass().getName(), "Could not get simId for slot " + String.valueOf(slot));

        }

        return simId;

    }

    //Stock TelephonyManager Methods

    public int getPhoneCount() {
        // The number of phones supported by the device. For devices with dual SIM slots,
        // the value will typically be 2. In a single SIM device the value will be 1.
        // Note that this value is not necessarily the count of the number of SIM cards
        // installed because some phones are not registered in any network. However, for
        // devices with dual SIM slots, it indicates the max SIM cards can be installed.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Android M the method does not exist, so -1 is returned instead.
            return this.mTelephonyManager.getPhoneCount();
        }

        return -1;
    }

    /**
     * On dual-SIM devices below N the IMEI is read by slot. From Android O the public getImei of
     * the bound manager is used. Otherwise it goes through getDeviceId on the collection slot.
     */
    public String getImei() {

        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return this.getImei(this.collectionSlot);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                return this.mTelephonyManager.getImei();

            } else {

                return this.getDeviceId(this.collectionSlot);

            }
        }
    }

    /**
     * getMethod also finds inherited public methods. A missing getImei(int) falls back to
     * getDeviceId(slot), and any other failure returns null.
     */
    protected String getImei(int slot) {
        String imei = null;

        try {
            Class[] parameter = new Class[1];
            parameter[0] = int.class;

            Method method = Class.forName("android.telephony.TelephonyManager").getMethod("getImei", parameter);
            imei = (String) method.invoke(this.mTelephonyManager, slot);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            imei = this.getDeviceId(slot);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imei;
    }

    public String getDeviceSoftwareVersion() {

        // The slot overload is passed the collection slot (0 or 1), not a subscription id.
        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return this.getDeviceSoftwareVersion(this.collectionSlot);
        } else {
            return this.mTelephonyManager.getDeviceSoftwareVersion();
        }
    }

    /**
     * Returns null when the int overload is missing or the call fails.
     */
    private String getDeviceSoftwareVersion(int slot) {

        String dsv = null;
        Method m = getMethodViaReflection(mTelephonyManager.getClass(), "getDeviceSoftwareVersion", new Class[]{int.class});

        if (m != null) {

            try {
                dsv = (String) m.invoke(this.mTelephonyManager, slot);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return dsv;
    }

    @Deprecated
    public String getDeviceId() {

        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return this.getDeviceId(this.collectionSlot);
        } else {
            return mTelephonyManager.getDeviceId();
        }
    }

    @Deprecated
    public String getDeviceId(int slot) {

        // A negative slot is clamped to 0. Example: collectionSlot -1 when no collection SIM was
        // chosen reads slot 0.
        if (slot < 0) {
            slot = 0;
        }

        String deviceId = null;
        Method m = getMethodViaReflection(mTelephonyManager.getClass(), "getDeviceId", new Class[]{int.class});

        if (m != null) {

            try {
                deviceId = (String) m.invoke(this.mTelephonyManager, slot);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return deviceId;
    }

    @Deprecated
    public CellLocation getCellLocation() {

        // On dual SIM below N the answer is the listener's cached value. It is null when no
        // listener exists, which happens whenever collection was not allowed.
        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            if (this.multiSimStatusListener != null) {

                return this.multiSimStatusListener.getLastCellLocation();
            }

            return null;

        } else {
            return mTelephonyManager.getCellLocation();
        }
    }

    public String getNetworkOperatorName() {

        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Unlike the slot-based getters above, this and the following dual-SIM getters pass
            // the collection subscription id.
            return this.getNetworkOperatorName(collectionSimId);
        } else {
            return mTelephonyManager.getNetworkOperatorName();
        }
    }

    private String getNetworkOperatorName(int simId) {

        String networkOperatorName = null;
        // Returns null when the int overload is missing or the call fails.
        Method m = getMethodViaReflection(mTelephonyManager.getClass(), "getNetworkOperatorName", new Class[]{int.class});

        if (m != null) {

            try {
                networkOperatorName = (String) m.invoke(this.mTelephonyManager, simId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return networkOperatorName;
    }

    public String getNetworkOperator() {

        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return this.getNetworkOperator(collectionSimId);
        } else {
            return this.mTelephonyManager.getNetworkOperator();
        }
    }

    private String getNetworkOperator(int simId) {

        // Reads getNetworkOperator by subscription id, trying the long parameter form first, then the
        // int form, then getNetworkOperatorForSubscription, its name on Android 5.1 and 6.
        String simOperator = (String) this.callReflectionLongSimMethod("getNetworkOperator", simId);

        if (simOperator == null) {
            simOperator = (String) this.callReflectionIntSimMethod("getNetworkOperator", simId);
        }

        if (simOperator == null) {
            simOperator = (String) this.callReflectionIntSimMethod("getNetworkOperatorForSubscription", simId);
        }

        return simOperator;
    }


    public int getNetworkType() {

        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return this.getNetworkType(collectionSimId);
        } else {
            return mTelephonyManager.getNetworkType();
        }

    }

    private int getNetworkType(int simId) {

        // The fallback value -1 is returned when the overload is missing or the call fails.
        int networkType = -1;
        Method m = getMethodViaReflection(mTelephonyManager.getClass(), "getNetworkType", new Class[]{int.class});

        if (m != null) {

            try {
                networkType = (Integer) m.invoke(this.mTelephonyManager, simId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return networkType;
    }

    public int getVoiceNetworkType() {

        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return this.getVoiceNetworkType(collectionSimId);
        } else {
            return mTelephonyManager.getVoiceNetworkType();
        }

    }

    /**
     * Returns -1 when the overload is missing or the call fails.
     */
    private int getVoiceNetworkType(int simId) {
        int networkType = -1;
        Method m = getMethodViaReflection(mTelephonyManager.getClass(), "getVoiceNetworkType", new Class[]{int.class});

        if (m != null) {

            try {
                networkType = (Integer) m.invoke(this.mTelephonyManager, simId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return networkType;
    }

    public int getSimState() {

        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return this.getSimState(this.collectionSimId);
        } else {
            return this.mTelephonyManager.getSimState();
        }

    }

    /**
     * Returns -1 when the overload is missing or the call fails.
     */
    private int getSimState(int simId) {
        int simState = -1;
        Method m = getMethodViaReflection(mTelephonyManager.getClass(), "getSimState", new Class[]{int.class});

        if (m != null) {

            try {
                simState = (Integer) m.invoke(this.mTelephonyManager, simId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return simState;
    }

    public String getSimOperator(Context context) {
        // Uses the collection subscription on every device and version, with no dual-SIM check.
        return this.getSimOperator(collectionSimId, context);
    }

    /**
     * Below Android Q the hidden overload is tried with a long id, then an int id. From Q a
     * manager is created for the id. Any exception yields null, which setup passes straight to
     * isOperatorSim.
     */
    private String getSimOperator(int simId, Context context) {

        try {

            String simOperator = null;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                simOperator = (String) this.callReflectionLongSimMethod("getSimOperator", simId);

                if (simOperator == null) {
                    simOperator = (String) this.callReflectionIntSimMethod("getSimOperator", simId);
                }

            } else {

                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    simOperator = telephonyManager.createForSubscriptionId(simId).getSimOperator();
                }

            }

            return simOperator;

        } catch (Exception e) {
            return null;
        }
    }

    public String getSimOperatorName() {

        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return this.getSimOperatorName(collectionSimId);
        } else {
            return this.mTelephonyManager.getSimOperatorName();
        }

    }

    private String getSimOperatorName(int simId) {

        String simOperatorName = null;
        Method m = getMethodViaReflection(mTelephonyManager.getClass(), "getSimOperatorName", new Class[]{int.class});

        if (m == null) {
            // If getSimOperatorName(int) is missing, it tries the per-subscription name instead;
            // null if both are missing.
            m = getMethodViaReflection(mTelephonyManager.getClass(), "getSimOperatorNameForSubscription", new Class[]{int.class});
        }

        if (m != null) {

            try {
                simOperatorName = (String) m.invoke(this.mTelephonyManager, simId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return simOperatorName;
    }

    public String getSimCountryIso() {

        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return this.getSimCountryIso(collectionSimId);
        } else {
            return this.mTelephonyManager.getSimCountryIso();
        }
    }

    private String getSimCountryIso(int simId) {
        String simCountryIso = null;
        // Returns null when the overload is missing or the call fails.
        Method m = getMethodViaReflection(mTelephonyManager.getClass(), "getSimCountryIso", new Class[]{int.class});

        if (m != null) {

            try {
                simCountryIso = (String) m.invoke(this.mTelephonyManager, simId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return simCountryIso;
    }

    public String getSimSerialNumber() {

        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            return this.getSimSerialNumber(collectionSimId);

        } else {

            return this.mTelephonyManager.getSimSerialNumber();

        }

    }

    private String getSimSerialNumber(int simId) {
        String simSerialNumber = null;
        // Returns null when the overload is missing or the call fails.
        Method m = getMethodViaReflection(mTelephonyManager.getClass(), "getSimSerialNumber", new Class[]{int.class});

        if (m != null) {

            try {
                simSerialNumber = (String) m.invoke(this.mTelephonyManager, simId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return simSerialNumber;
    }

    public String getSubscriberId() {

        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return this.getSubscriberId(collectionSimId);
        } else {
            return this.mTelephonyManager.getSubscriberId();
        }
    }

    private String getSubscriberId(int simId) {
        String subscriberId = null;
        // Returns null when the overload is missing or the call fails.
        Method m = getMethodViaReflection(mTelephonyManager.getClass(), "getSubscriberId", new Class[]{int.class});

        if (m != null) {

            try {
                subscriberId = (String) m.invoke(this.mTelephonyManager, simId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return subscriberId;
    }

    public int getCallState() {

        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return this.getCallState(collectionSimId);
        } else {
            return this.mTelephonyManager.getCallState();
        }
    }

    private int getCallState(int simId) {
        int callState = -1;
        // Returns -1 when the overload is missing or the call fails.
        Method m = getMethodViaReflection(mTelephonyManager.getClass(), "getCallState", new Class[]{int.class});

        if (m != null) {

            try {
                callState = (Integer) m.invoke(this.mTelephonyManager, simId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return callState;
    }

    public int getDataState() {

        // On dual SIM below N this is the listener's last cached data-connection state, or -1 when
        // no listener is registered.
        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            if (this.multiSimStatusListener != null) {
                return this.multiSimStatusListener.getLastDataConnectionState();
            }

            return -1;

        } else {
            return this.mTelephonyManager.getDataState();
        }
    }

    public void listen(PhoneStateListener listener, int request) {

        // Below N on dual SIM, each caller listener is wrapped in a MultiSimListener built with
        // the collection id current at that moment. The same wrapper is reused until it is
        // unregistered.
        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            MultiSimListener multiSimListener = multiSimListeners.get(listener);
            if (multiSimListener == null) {
                multiSimListener = new MultiSimListener(this.collectionSimId, listener);
                multiSimListeners.put(listener, multiSimListener);
            }
            this.mTelephonyManager.listen(multiSimListener, request);
            // After unregistering, the mapping is removed, so a later registration builds a fresh
            // wrapper with the then-current collection id.
            if (request == PhoneStateListener.LISTEN_NONE) {
                multiSimListeners.remove(listener);
            }

        } else {

            this.mTelephonyManager.listen(listener, request);
        }


    }

    public List<CellInfo> getAllCellInfo() {

        // Because && binds tighter than ||, this reads as (dual SIM and below N) or below Jelly
        // Bean MR1. On a single-SIM device below MR1 no listener exists, so the result is null.
        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

            if (this.multiSimStatusListener != null) {
                return this.multiSimStatusListener.getLastCellInfo();
            }

            return null;

        } else {

            return this.mTelephonyManager.getAllCellInfo();
        }

    }

    public void requestCellInfoUpdate(Executor executor, TelephonyManager.CellInfoCallback callback) {

        // Below Android Q this does nothing and the callback is never invoked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.mTelephonyManager.requestCellInfoUpdate(executor, callback);
        }

    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    public ServiceState getServiceState() {

        if (this.isDualSim && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return this.getServiceState(this.collectionSimId);
        } else {
            return this.mTelephonyManager.getServiceState();
        }

    }

    private ServiceState getServiceState(int simId) {
        ServiceState serviceState = null;
        // The subscription id goes to the hidden getServiceStateForSubscriber; the result is null
        // when it is missing or fails.
        Method m = getMethodViaReflection(mTelephonyManager.getClass(), "getServiceStateForSubscriber", new Class[]{int.class});

        if (m != null) {

            try {
                serviceState = (ServiceState) m.invoke(this.mTelephonyManager, simId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return serviceState;
    }

    // Custom Methods

    public boolean isEnabledDataUsingOperatorSim(int operatorSimId) {

        // The parameter shadows the field of the same name; setup passes slot 1's id here. The
        // result is true only when the given id equals the default data subscription.
        boolean enabledDataUsingOperatorSim = false;

        // Below Lollipop MR1 the answer is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                enabledDataUsingOperatorSim = SubscriptionManager.getDefaultDataSubscriptionId() == operatorSimId;
            } else {

                try {

                    // The int getter runs first. If the hidden method returns long, the Integer
                    // cast throws, is caught, and the long attempt below runs. A negative result
                    // from both falls through to false.
                    int defaultDataSubId = this.getDefaultDataSubIdInt();
                    if (defaultDataSubId > -1) {
                        return defaultDataSubId == operatorSimId;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    long defaultDataSubId = this.getDefaultDataSubIdLong();

                    if (defaultDataSubId > -1) {
                        return defaultDataSubId == operatorSimId;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return enabledDataUsingOperatorSim;
    }

    public boolean isEnabledDataUsingOperatorSim() {
        // Uses the operator SIM chosen by the last setup; -1 when none was found.
        return this.isEnabledDataUsingOperatorSim(operatorSimId);
    }

    /**
     * getDefaultDataSubId is called statically, so the receiver is null. The result is -1 if the
     * class or method is missing or the call fails.
     */
    private int getDefaultDataSubIdInt() {
        int defaultDataSubId = -1;

        Method m = null;

        try {

            Class cls = Class.forName("android.telephony.SubscriptionManager");
            m = getMethodViaReflection(cls, "getDefaultDataSubId", null);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (m != null) {

            try {
                defaultDataSubId = (Integer) m.invoke(null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return defaultDataSubId;
    }

    /**
     * The same lookup as the int version, but expecting a long result, for platforms whose getter
     * returns long.
     */
    private long getDefaultDataSubIdLong() {

        long defaultDataSubId = -1;

        Method m = null;

        try {

            Class cls = Class.forName("android.telephony.SubscriptionManager");
            m = getMethodViaReflection(cls, "getDefaultDataSubId", null);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (m != null) {

            try {
                defaultDataSubId = (Long) m.invoke(null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return defaultDataSubId;
    }

    /**
     * Used only in the pre-N dual-SIM check that the default subscription matches the collection
     * id. The result is -1 on any failure.
     */
    private int getDefaultSubId() {

        int defaultSubId = -1;

        Method m = null;

        try {

            Class cls = Class.forName("android.telephony.SubscriptionManager");
            m = getMethodViaReflection(cls, "getDefaultSubId", null);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (m != null) {
            try {
                defaultSubId = (Integer) m.invoke(null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return defaultSubId;
    }

    /**
     * Reads the first element of the long[] that getSubId returns, by parsing its decimal text. A
     * value outside the int range, an empty array or any other failure is swallowed and gives -1.
     */
    private int getLongSimID(int slot) {
        int mSimID = -1;
        long[] mTemp;
        try {
            Class<?> mClass = Class.forName("android.telephony.SubscriptionManager");
            Method method = mClass.getMethod("getSubId", int.class);
            mTemp = (long[]) method.invoke(null, slot);
            mSimID = Integer.parseInt("" + mTemp[0]);

        } catch (Exception e) {
        }

        return mSimID;
    }

    /**
     * The int[] variant returns -1 on failure after logging it, which makes getSimId fall back to
     * the long variant.
     */
    private int getIntSimID(int slot) {
        int mSimID = -1;
        int[] mTemp;

        try {
            Class<?> mClass = Class.forName("android.telephony.SubscriptionManager");
            Method method = mClass.getMethod("getSubId", int.class);
            mTemp = (int[]) method.invoke(null, slot);

            mSimID = Integer.parseInt("" + mTemp[0]);

        } catch (ClassNotFoundException e) {
            BralatroTools.logError(BralatroTelephonyManager.class.getName(), e.toString());
        } catch (IllegalAccessException e) {
            BralatroTools.logError(BralatroTelephonyManager.class.getName(), e.toString());
        } catch (InvocationTargetException e) {
            BralatroTools.logError(BralatroTelephonyManager.class.getName(), e.toString());
        } catch (NoSuchMethodException e) {
            BralatroTools.logError(BralatroTelephonyManager.class.getName(), e.toString());
        } catch (Exception e) {
            BralatroTools.logError(BralatroTelephonyManager.class.getName(), e.toString());
        }

        return mSimID;
    }

    /**
     * Returns whatever the int-parameter overload returns, as an Object for the caller to cast, or
     * null when it is missing or the call fails.
     */
    private Object callReflectionIntSimMethod(String methodName, int simId) {

        Object response = null;
        Method m = getMethodViaReflection(mTelephonyManager.getClass(), methodName, new Class[]{int.class});

        if (m != null) {

            try {
                response = m.invoke(this.mTelephonyManager, simId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return response;
    }

    /**
     * The int id is widened to long (5 becomes 5L) so it matches the long-parameter overload. The
     * result is null when that overload is missing or fails.
     */
    private Object callReflectionLongSimMethod(String methodName, int simId) {

        Object response = null;
        Method m = getMethodViaReflection(mTelephonyManager.getClass(), methodName, new Class[]{long.class});

        if (m != null) {

            try {
                response = m.invoke(this.mTelephonyManager, (long) simId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

        return response;
    }

    public boolean isCollectionAllowed() {
        return allowCollection;
    }

    public boolean isDualSim() {
        return isDualSim;
    }

    public boolean hasOperatorSim() {
        return hasOperatorSim;
    }

    private int getOperatorSimId() {
        return operatorSimId;
    }

    private int getOperatorSlot() {
        return operatorSlot;
    }

    /**
     * Returns -1 when the last setup chose no collection SIM.
     */
    public int getCollectionSlot() {
        return collectionSlot;
    }

    public int getCollectionSimId() {
        return collectionSimId;
    }

    /**
     * Set on every setup run: slot 0 unless slot 1 is the default data SIM on a dual-SIM device.
     */
    public int getDataSimSlot() {
        return dataSimSlot;
    }

    public int getDataSimId() {
        return dataSimId;
    }
}
