/*
 * Runs a WLAN RF test screen and a broadcast command interface, and both end in numbered commands
 * sent over Binder to WlanDutService. onCreate unloads any running Wi-Fi or hotspot driver, starts
 * wlandutservice and waits for its binder; then two HandlerThreads take over. CommandHandler
 * checks each incoming WIFI_TEST_INDICATION command and runs one at a time, while DriverHandler
 * loads, swaps or unloads the test or normal driver through mfgloader and reports back with
 * EVENT_DRIVER_STATUS. mFirmware and mCurrentCmd carry the state between them: while no driver is
 * loaded, commands other than OD, NF, CD and NU are answered NG. CD or NU unloads the driver and
 * finishes the activity, and the pause or destroy path sends the last response. The Tx and Rx
 * panels keep dialog selections in pos* strings, and their Start items replay those strings
 * through dutCommand, which also posts every result to the status text.
 */
package com.sec.android.app.wlantest;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.SystemService;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.widget.SwipeDismissLayout;
import com.samsung.android.wifi.SemWifiManager;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the wake lock from onCreate until a CD or NU command, or destruction, tears the driver
 * down. It also restores the BLE scan and the watch Wi-Fi settings it changed.
 */
public class WlanTest extends Activity {
	
	/**
	 * Records which driver DriverHandler last loaded. NotSet means no driver is up, and
	 * CommandHandler then refuses most commands.
	 */
	private static enum FWMode {
		NotSet, TestMode, NormalMode
	}
	
	/**
	 * dutCommand sends the ordinal over Binder, and the receiver matches CMDID extras against
	 * ordinals, so the order of these constants is part of the wire format. Inserting or
	 * reordering constants changes every code after that point. INVALID must stay last, because it
	 * is the fallback when no ordinal matches.
	 */
	private static enum DutId {
		OD,		//0
			CD,		//1
			DR,		//2
			AM,		//3
			SA,		//4
			SP,		//5
			CH,		//6
			TG,		//7
			BI,		//8
			PL,		//9
			TS,		//10
			TP,		//11
			RS,		//12
			RP,		//13
			RE,		//14
			RG,		//15
			SB,		//16
			BW,		//17
			NF,		//18
			NU,		//19
			JN,		//20
			JN2G,	//21
			JN5G,	//22
			GR,		//23
			ALL,		//24
			RD,		//25
			CE,		//26
			RU,		//27
			BC,		//28
			XX,		//29
			MON_START_20,				//30
			MON_START_40,				//31
			MON_START_80,				//32
			MON_START_160,				//33
			MON_START_80_80,			//34
			MON_STATUS,				//35
			MON_STOP,				//36
			MON_LOAD_FW,				//37
			MON_TCPDUMP,	//38
			GC,		//39
			SC,		//40
			MV,		//41
			RO,		//42
			RC,		//43
			RT,		//44
			INVALID // should be last.
	}

	/**
	 * Set after the Bluetooth-driven TS or RS path in CommandHandler has already run the command,
	 * so the next TS, TP, RS or RP on 2.4 GHz is skipped once instead of being sent twice.
	 */
	boolean isBtTest = false;
	/**
	 * True when the current band is 2.4 GHz. It is updated by the Tx band dialog (position 0) and
	 * by an SB command whose data is "1".
	 */
	boolean is24G = true;
	
	private ListView mTxParamListView = null;
	private ListView mRxParamListView = null;
	private IntentFilter mIntentFilter = null;
	private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Milliseconds the Bluetooth-driven TS path sleeps between TS and TP. An incoming DR command
	 * on 2.4 GHz rewrites it; data "6" or "06", for example, gives 4000 on brcmwlan and 3000
	 * elsewhere.
	 */
	private long txWaitTime = 4000;
	private long rxWaitTime = 1000;
	private boolean isTxTestPassed = false;
	private boolean sprdwlan = false;
	private boolean mtkwlan = false;
	private boolean brcmwlan = false;
	private boolean qca6391wlan = false;
	/**
	 * Set when onPause has already done the driver teardown after CD or NU, so onDestroy does not
	 * unload, broadcast or quit the loopers a second time.
	 */
	private boolean isFinishOnPause = false;
	/**
	 * True only when the launch intent's MODE extra equals "manual". onCreate then loads the test
	 * driver straight away instead of waiting for an OD command.
	 */
	private boolean isManual = false;
	private String testType;

	/**
	 * Static feature switches that pick which resource arrays fill the Tx and Rx dialogs, and
	 * which extra commands the Start sequences send. Changing one changes both the list contents
	 * and the pos* codes that the click listeners derive from list positions.
	 */
	static class SecProductFeature_WLAN {
		public static boolean SEC_PRODUCT_FEATURE_WLAN_SUPPORT_MIMO = true;
		public static boolean SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AC = false;	// not support 80211ac
		public static boolean SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AX = false;	// not support 80211ax
		public static boolean SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AX_6GHZ = false;	// not support 80211ax 6GHz
		public static boolean SEC_PRODUCT_FEATURE_WLAN_SUPPORT_SCAN_CORE = false;	// not support scan Core
	}

	LinearLayout linStatus = null;
	RelativeLayout absTxTest = null;
	RelativeLayout absRxTest = null;

	private Button mRxTestBtn;
	private Button mTxTestBtn;
	SwipeDismissLayout mBaseFrameLayout;
	private ScrollView mScrollView;

	/**
	 * While false, dutCommand only buffers its messages instead of posting them. The ALL command
	 * clears it so its nested calls do not each update the screen.
	 */
	private boolean mIsScreenOn = true;
	private String mBufferedResultMessage = "";
	/**
	 * Holds the ordinal of a finished CD or NU whose response still has to be sent. -1 means none
	 * pending. CD is ordinal 1 and NU is 19, so the "> 0" checks in onPause and onDestroy find a
	 * pending response.
	 */
	private int mDriverUnloadCmdId = -1;
	private String mDriverUnloadResult = "";

	/* Drivers and terminal manager */
	private WifiManager mWifiManager;
	private SemWifiManager mSemWifiManager;
	/**
	 * Written by DriverHandler on its own thread and read by CommandHandler and the lifecycle
	 * methods. onPause and onDestroy only start an unload when it is not NotSet.
	 */
	private FWMode mFirmware;

	private TextView mTextView;

	/* Thread for communication with driver */
	private DriverHandler mDriverHandler;
	private CommandHandler mCommandHandler;
	
	/* WakeLock - keeps device awake */
	private PowerManager.WakeLock mWakeLock;
	
	/*
	 * Receiver for incoming test command intents
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Turns a test-command broadcast into a CommandArgs and queues it on the command thread,
		// so the receiver never blocks on driver or Binder work.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "In mReceiver getAction : " + action);
			Log.d(TAG, "BYPASS = " + intent.getIntExtra("BYPASS", 0));
			Log.d(TAG, "S_DATA = " + intent.getStringExtra("S_DATA"));

			if (action.equals(WIFI_TEST_INDICATION)) {
				CommandArgs cmdArgs = new CommandArgs();
				int cmd;

				cmdArgs.data = intent.getStringExtra("S_DATA");

				// BYPASS 0 means CMDID is already a DutId ordinal as an int. Otherwise CMDID is a
				// hex sub-command string that convertSubCmd maps to an ordinal.
				if (intent.getIntExtra("BYPASS", 0) == 0) {	// origin command
					cmd = intent.getIntExtra("CMDID", -1);
					Log.d(TAG, "SEC_CMDID = " + cmd);
				} else {	// resend bt command
					cmd = convertSubCmd(intent.getStringExtra("CMDID"));
					Log.d(TAG, "SEC_CMDID = " + cmd);
					Log.d(TAG, "convertSubCmd = " + cmd);
				}

				// A cmd with no matching ordinal, such as -1 for a missing extra or -2 from
				// convertSubCmd, leaves INVALID, and CommandHandler answers NG for it.
				cmdArgs.cmdId = DutId.INVALID;

				for (DutId id : DutId.values()) {
					if (id.ordinal() == cmd) {
						cmdArgs.cmdId = id;
						break;
					}
				}

				Log.i(TAG, "Command ID <" + cmdArgs.cmdId + ">, Command Data<" + cmdArgs.data + "> ");

				Message msg = new Message();
				msg.what = EVENT_COMMAND_RECEIVED;
				msg.obj = cmdArgs;
				mCommandHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Static backing lists for the two RFTestItemAdapters. setTxLayout and setRxLayout clear them
	 * first, so a new activity instance does not add its items after the old ones.
	 */
	private static final ArrayList<TestItem> TxParameters = new ArrayList<TestItem>();
	private static final ArrayList<TestItem> RxParameters = new ArrayList<TestItem>();

	private static RFTestItemAdapter mTxParamListAdapter = null;
	private static RFTestItemAdapter mRxParamListAdapter = null;
	/**
	 * Each pos* field holds the string that the Start sequences pass as command data. The dialog
	 * click listeners set them from list positions; they are not the displayed labels.
	 */
	String posBurstTx;		// Burst Interval
	String posPayloadTx;	// Payload Length
	String posBandTx;		// Band - 1 is 2.4GHz, 2 is 5G

	String posChannelTx;
	String posAntennaTx;
	String posTxRate;
	String posPreambleTx;
	String posBandwidthTx;
	String posPacketTx;
	String posPower;
	String posBandwidthRx;

	String posBandRx;
	String posChannelRx;
	String posOfdmaRx;
	String posChannelencodingRx;
	String posChannelencodingTx;
	String posOfdmaTx;
	String posResourceunitTx;
	String posAntennaRx;
	String posResourceunitRx;
	String posRxRuRate;
	String posBssColorRx;
	private int mPosition;
	private String mPreviousWifiSetting;

	TestItem startTxItem;
	TestItem packetTxItem;
	ListView packetTx;
	TestItem antennaTxItem;
	ListView antennaTx;

	TestItem bandwidthTxItem;
	ListView bandwidthTx;

	TestItem bandTxItem;
	ListView bandTx;

	TestItem powerItem;
	ListView power;

	TestItem channelTxItem;
	ListView channelTx;

	TestItem preambleItem;
	ListView preamble;

	TestItem txRateItem;
	ListView txRate;

	TestItem payloadTxItem;
	EditText payload;

	TestItem burstTxItem;
	EditText burst;

	TestItem startRxItem;

	TestItem antennaRxItem;
	ListView antennaRx;

	TestItem bandRxItem;
	ListView bandRx;

	TestItem channelRxItem;
	ListView channelRx;

	TestItem receivedRxItem;
	TestItem errorRxItem;
	TestItem perRxItem;

	private final static String TAG = "WlanTest";

	// Action of incoming test commands
	public static final String WIFI_TEST_INDICATION 		= "com.sec.android.app.wlantest.WIFI_TEST_INDICATION";
	// Permission that the sender of test commands must hold
	public static final String WIFI_TEST_PERMISSION 		= "com.sec.android.app.wlantest.permission.WIFI_TEST";

	// Events
	private final static int EVENT_CHANGE_DRIVER			= 0x104;
	/**
	 * Message codes shared by the three handlers. LOAD, UNLOAD and CHANGE go to DriverHandler,
	 * DRIVER_STATUS and COMMAND_RECEIVED to CommandHandler, and GUI_UPDATE to myGUIUpdateHandler.
	 */
	private final static int EVENT_LOAD_DRIVER				= 0x102;
	private final static int EVENT_UNLOAD_DRIVER			= 0x103;

	private final static int EVENT_DRIVER_STATUS            = 0x105;

	private final static int EVENT_COMMAND_RECEIVED        		= 0x106;
	private final static int EVENT_GUI_UPDATE        		= 0x101;

	// Base retry count for service and driver waits
	private final static int DRIVERTIMEOUT					= 50;

	/**
	 * Action of every reply broadcast. Replies carry the request's DutId ordinal in CMDID and the
	 * result string in S_DATA.
	 */
	public static final String WIFI_TEST_RESPONSE = "com.sec.android.app.wlantest.WIFI_TEST_RESPONSE";	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "on create");
		setContentView(R.layout.main);
		Log.e(TAG, "Mode : " + getIntent().getExtra("MODE")); 
		//	Registering the WlanTest's Broadcast Receiver
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(WIFI_TEST_INDICATION);

		mTextView = findViewById(R.id.status);
		mScrollView = findViewById(R.id.ScrollView1);

		mTxTestBtn = findViewById(R.id.btnTxTest);
		mRxTestBtn = findViewById(R.id.btnRxTest);

		mBaseFrameLayout = findViewById(R.id.baseContainer);
		mTxTestBtn.setOnClickListener(mTestBtnListener);
		mRxTestBtn.setOnClickListener(mTestBtnListener);
		mBaseFrameLayout.setOnDismissedListener(mOnSwipeDismissed);
		mBaseFrameLayout.setDismissable(true);

		// SCREEN_BRIGHT with ON_AFTER_RELEASE keeps the screen on for the whole test session. The
		// lock is released after a CD or NU, or at teardown, and onResume takes it again.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK 
				| PowerManager.ON_AFTER_RELEASE, 
				"WlanTest");
		mWakeLock.acquire();

		mFirmware = FWMode.NotSet;
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mSemWifiManager = (SemWifiManager)getSystemService("sem_wifi");

		// Driver loads and Binder calls block for seconds, so each runs on its own HandlerThread.
		// The UI thread only receives text through myGUIUpdateHandler.
		HandlerThread driverThread = new HandlerThread("Driver Handler Thread");
		driverThread.start();
		mDriverHandler = new DriverHandler(driverThread.getLooper());

		HandlerThread commandThread = new HandlerThread("Command Handler Thread");
		commandThread.start();
		mCommandHandler = new CommandHandler(commandThread.getLooper());

		Log.d(TAG, "In onCreate...Registering main Receiver[mReceiver]!!!");
		// The receiver is registered only after both handlers exist, because onReceive posts
		// straight to mCommandHandler. Passing WIFI_TEST_PERMISSION means only broadcasters
		// holding that permission are delivered.
		registerReceiver(mReceiver, mIntentFilter, WIFI_TEST_PERMISSION, null);
		
		disableWearWifiMediator();

		boolean isNormalDriverLoaded = mWifiManager.isWifiEnabled();
		boolean isApDriverLoaded = mWifiManager.isWifiApEnabled();
		Log.e(TAG, "...isNormalDriverLoaded : " + isNormalDriverLoaded);
		Log.e(TAG, "...isApDriverLoaded : " + isApDriverLoaded);

		boolean isStatusOK = true;

		// With scan-always-available on, the normal driver can stay loaded while Wi-Fi reports
		// disabled, so the setting is turned off. When Wi-Fi is already disabled, the code waits
		// up to 5 × 10 polls for wlan.driver.status to read "unloaded".
		if (Settings.Global.getInt(getContentResolver(), Settings.Global.WIFI_SCAN_ALWAYS_AVAILABLE, 0) == 1) {
			Settings.Global.putInt(getContentResolver(), Settings.Global.WIFI_SCAN_ALWAYS_AVAILABLE, 0);

			if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
				if (!"OK".equals(checkDriverResult("wlan.driver.status", "unloaded", 5))) {
					isStatusOK = false;
				}
			}
		}

		
		// A loaded station or hotspot driver has to be unloaded before the test driver can load.
		// The result of waiting for "unloaded" replaces isStatusOK, which gates the manual-mode
		// load further down.
		if (isNormalDriverLoaded) {
			Log.e(TAG, "...WiFi Driver already loaded!!!Removing the Drivers!!");
			Message msg = new Message();
			msg.what = EVENT_GUI_UPDATE;
			msg.obj = "\nUnloading Normal Driver and Loading Mfg Driver\n";
			myGUIUpdateHandler.sendMessage(msg);
			mWifiManager.setWifiEnabled(false);

			isStatusOK = "OK".equals(checkDriverResult("wlan.driver.status", "unloaded", 5));

		} else if(isApDriverLoaded)  {
			Log.e(TAG, "...WiFi AP Driver already loaded!!!Removing the Drivers!!");
			Message msg = new Message();
			msg.what = EVENT_GUI_UPDATE;
			msg.obj = "\nUnloading AP Driver and Loading Mfg Driver\n";
			myGUIUpdateHandler.sendMessage(msg);
			mWifiManager.stopSoftAp();

			isStatusOK = "OK".equals(checkDriverResult("wlan.driver.status", "unloaded", 5));
		}

		// Starts the DUT service only when init does not already report it running; starting it
		// twice would make startService wait for it to stop.
		if (!"running".equals(SystemProperties.get("init.svc.wlandutservice"))) {
			Log.e(TAG, "...Start wlandutservice !!!");
			startService("wlandutservice");
		} else {
			Log.e(TAG, "...wlservice is already started!!!");
		}

		/* Checking wlandutservice has started */
		for (int tryLoadWlService = DRIVERTIMEOUT - 1; tryLoadWlService >= 0; tryLoadWlService--) {
			// Polls up to DRIVERTIMEOUT (50) times, 100 ms apart, which is about five seconds.
			// Each pass needs both the init state "running" and a non-null binder. On the last
			// pass (count 0) a failure notice is posted, but onCreate carries on with mWLService
			// possibly null, and dutCommand then returns NG.
			String status = SystemProperties.get("init.svc.wlandutservice");

			Log.e(TAG, "init.svc.wlandutservice : " + status);

			if (status.equals("running")) {
				mWLService = ServiceManager.getService("WlanDutService");

				if (mWLService != null) {
					Log.i(TAG, "get WlanDutService successfully");
					break;
				} else {
					Log.e(TAG, "fail to get WlanDutService but we will try more!");
				}
			}

			if (tryLoadWlService == 0) {
				Message msg = new Message();
				msg.what = EVENT_GUI_UPDATE;
				msg.obj = "\nFail to Launch wlandutservice\nPlease retry!\n";
				myGUIUpdateHandler.sendMessage(msg);
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}

			Log.e(TAG, "tryCount : " + tryLoadWlService);
		}

		// Resets the vendor status to "unloaded" so that the later "ok" polls in DriverHandler do
		// not match a value left over from an earlier session.
		setVendorProperty("vendor.wlandriver.status", "unloaded");

		// Send response intent
		Intent intent = new Intent("android.intent.action.WIFI_DRIVER_INDICATION");
		// Tells the command sender that the activity can now take WIFI_TEST_INDICATION commands.
		intent.putExtra("STATUS", "ready");
		sendBroadcast(intent);
		Log.i(TAG, "onCreate: Sent response intent: STATUS: ready");

		if (getIntent().getExtra("MODE") == null) {
			Log.e(TAG, " Mode is : " + getIntent().getExtra("MODE")); 
		} else {
			isManual = getIntent().getExtra("MODE").equals("manual");
		}
		try {
			// Only manual launches load the test driver here. For other launches the first OD or
			// NF command starts the load through CommandHandler. The mode property is written
			// before the message is queued, so it is set before DriverHandler starts mfgloader.
			if (isStatusOK && isManual) {
				Message msg = new Message();
				msg.what = EVENT_LOAD_DRIVER;
				msg.obj = "test";
				setVendorProperty("vendor.wlandriver.mode", "test");
				mDriverHandler.sendMessage(msg);
			}
		} catch (NullPointerException e) {
			Log.e(TAG, "Ignore NullPointerException for check Launcher"); 
			Message msg = new Message();
			msg.what = EVENT_LOAD_DRIVER;
			msg.obj = "test";
			setVendorProperty("vendor.wlandriver.mode", "test");
			mDriverHandler.sendMessage(msg);
		}

		Toast.makeText(this, "Driver loading started\nPlease wait till status is shown", Toast.LENGTH_LONG).show();

		Log.d(TAG, "In onCreate...Registering ItemSelectedListeners!!!");
		
		linStatus = findViewById(R.id.main_page);
		absTxTest = findViewById(R.id.txLayout);

		absRxTest = findViewById(R.id.rxLayout);

		Log.d(TAG, "In onCreate...Registering ClickListeners!!!");
		

		setTxLayout();
		setRxLayout();

		// Chip flags are chosen from the presence of device files and from the version string
		// given by SemWifiManager. Several later branches depend on them: NU handling, post-load
		// steps and Bluetooth wait times.
		File sprdwlanfolder = new File("/system/lib/modules/sprdwl.ko");
		if (sprdwlanfolder.exists()) {
			sprdwlan = true;
			Log.d(TAG, "Sprd WLAN Chip using");
		}

		File mtkwlanfolder = new File("/dev/wmtWifi");
		if (mtkwlanfolder.exists()) {
			mtkwlan = true;
			Log.d(TAG, "MTK WLAN Chip using");
		}

		String file = getWifiVerFromFile();
		if (file != null && file.contains("DHD_ver")) {
			Log.d(TAG, "BRCM WLAN Chip");
			brcmwlan = true;
		} else {
			Log.e(TAG, "file is null!");                
		}

		String verFile = getWifiVerFromFile();
		if (!TextUtils.isEmpty(verFile)) {
			if (verFile.contains("QCA6391")) {
				Log.d(TAG, "QCA6391 WLAN Chip");
				qca6391wlan = true;
			} else if (verFile.contains("WCN6850")) {
				Log.d(TAG, "WCN6850 WLAN Chip");
			}
		}else {
			Log.e(TAG, "file is null!");                
		}

		checkAndDisableBleScan();

		testType = SystemProperties.get("sys.factory.facm_mode", "none");		

		// For brcmwlan in the "bt" factory mode, Bluetooth page scan is turned off for the whole
		// session; onDestroy turns it back to connectable. The 50 ms sleep gives the scan-mode
		// change time to apply.
		if (brcmwlan && "bt".equals(testType)) {
			if (mBluetoothAdapter.isEnabled()) {
				Log.d(TAG, "Command through Bluetooth");
				if (mBluetoothAdapter.isEnabled()) {
					Log.i(TAG, "Disable BT page scan");
					mBluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
					try { Thread.sleep(50); } catch (InterruptedException e) {}
				}
			}
		}

		// A long press appends a blank separator to the status log. Returning false lets other
		// long-click handling still run.
		mTextView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.d(TAG, "added line");
				Message msg = new Message();
				msg.what = EVENT_GUI_UPDATE;
				msg.obj = "\n\n";
				myGUIUpdateHandler.sendMessage(msg);

				return false;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "on pause [" + mWakeLock + "]");
		// mDriverUnloadCmdId is only set when CommandHandler finishes the activity after CD or NU.
		// In that case the full teardown happens here, before the activity is gone, and
		// isFinishOnPause stops onDestroy from repeating it.
		if (mDriverUnloadCmdId > 0) {
			if (mFirmware != FWMode.NotSet) {
				Toast.makeText(this, "DO NOT RESTART WlanTest!\nPlease wait till status is shown", Toast.LENGTH_LONG).show();

				// If a driver is still marked loaded, mfgloader is started again and the vendor
				// status is polled for "unloaded" for up to 50 × 500 ms.
				startService("mfgloader");
				checkDriverResult("vendor.wlandriver.status", "unloaded", 5);
			}

			// Send response intent
			Intent intent = new Intent("android.intent.action.WIFI_DRIVER_INDICATION");
			intent.putExtra("STATUS", "finish");
			sendBroadcast(intent);
			Log.i(TAG, "onPause: Sent response intent: STATUS: finish");

			// Send response intent for DriverUnload
			Intent responseIntent = new Intent(WIFI_TEST_RESPONSE);
			responseIntent.putExtra("CMDID", mDriverUnloadCmdId);
			responseIntent.putExtra("S_DATA", mDriverUnloadResult);
			sendBroadcast(responseIntent);
			Log.i(TAG, "onDestroy: Sent response intent: " + mDriverUnloadResult);
			mDriverUnloadCmdId = -1;
			mDriverUnloadResult = "";

			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}

			Toast.makeText(this, "Ok! You can use the WlanTest again from now on", Toast.LENGTH_LONG).show();
			Log.d(TAG, "on Destroy [" + mWakeLock + "]");

			isFinishOnPause = true;
			// Quitting the loopers ends both HandlerThreads, so no command or driver message is
			// processed after this point.
			mDriverHandler.getLooper().quit();
			mCommandHandler.getLooper().quit();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		enableKeyguard();
		Log.d(TAG, "on stop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Restores only the settings this activity changed: BLE scan and Bluetooth page scan
		// first, then the watch Wi-Fi mediator at the end.
		recoveryBleScan();
		if (brcmwlan && "bt".equals(testType)) {
			if (mBluetoothAdapter.isEnabled()) {
				Log.i(TAG, "Enable BT page scan");
				mBluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
				try { Thread.sleep(50); } catch (InterruptedException e) {}
			}
		}
		unregisterReceiver(mReceiver);

		// Covers exits that did not come through a CD or NU command, such as back, swipe or the
		// system killing the activity. It runs the same unload and broadcasts as onPause, and
		// sends a pending unload reply only if one exists.
		if (!isFinishOnPause) {
			if (mFirmware != FWMode.NotSet) {
				Toast.makeText(this, "DO NOT RESTART WlanTest!\nPlease wait till status is shown", 
						Toast.LENGTH_LONG).show();
				startService("mfgloader");
				checkDriverResult("vendor.wlandriver.status", "unloaded", 5);
			}

			// Send response intent
			Intent intent = new Intent("android.intent.action.WIFI_DRIVER_INDICATION");
			intent.putExtra("STATUS", "finish");
			sendBroadcast(intent);
			Log.i(TAG, "onDestroy: Sent response intent: STATUS: finish");

			// Send response intent for DriverUnload
			if (mDriverUnloadCmdId > 0) {
				Intent responseIntent = new Intent(WIFI_TEST_RESPONSE);
				responseIntent.putExtra("CMDID", mDriverUnloadCmdId);
				responseIntent.putExtra("S_DATA", mDriverUnloadResult);
				sendBroadcast(responseIntent);
				Log.i(TAG, "onDestroy: Sent response intent: " + mDriverUnloadResult);
				mDriverUnloadCmdId = -1;
				mDriverUnloadResult = "";
			}

			mDriverHandler.getLooper().quit();
			mCommandHandler.getLooper().quit();

			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}

			Toast.makeText(this, "Ok! You can use the WlanTest again from now on", Toast.LENGTH_LONG).show();
			Log.d(TAG, "on Destroy [" + mWakeLock + "]");
		}

		isFinishOnPause = false;
		enableWearWifiMediator();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The wake lock may have been released by a CD or NU while no driver was loaded, so it is
		// taken again whenever the screen returns.
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
		Log.d(TAG, "on resume [" + mWakeLock + "]");
		disableKeyguard();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open Tx or Rx panel and shows the status page again. Only from the
		// status page does it leave the activity.
		if (absTxTest != null
				&& absRxTest != null
				&& linStatus != null) {
			if (absTxTest.getVisibility() == View.VISIBLE) {
				absTxTest.setVisibility(View.INVISIBLE);
				linStatus.setVisibility(View.VISIBLE);
			} else if (absRxTest.getVisibility() == View.VISIBLE) {
				absRxTest.setVisibility(View.INVISIBLE);
				linStatus.setVisibility(View.VISIBLE);
			} else if (linStatus.getVisibility() == View.VISIBLE) {
				super.onBackPressed();
			}
		} else  {
			super.onBackPressed();
		}
	}

	/**
	 * Lets the activity show over the lock screen only while it is resumed; onStop clears this
	 * again.
	 */
	private synchronized void enableKeyguard() {
		setShowWhenLocked(false);
	}

	private synchronized void disableKeyguard() {
		setShowWhenLocked(true);
	}
	
	/**
	 * Runs on the "Driver Handler Thread". Each case starts mfgloader, polls the vendor driver
	 * status, updates mFirmware, then sends an EVENT_DRIVER_STATUS with "OK" or "NG" to
	 * CommandHandler and a text line to the GUI handler.
	 */
	private class DriverHandler extends Handler {

		public DriverHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Message response = new Message();
			Message guiMsg = new Message();

			switch (msg.what) {
			case EVENT_LOAD_DRIVER:
				String mode = (String) msg.obj;

				// msg.obj is the mode string: anything containing "test", or exactly "normal". Any
				// other value is answered "NG" without touching the driver.
				if (mode.contains("test") || mode.equals("normal")) {
					startService("mfgloader");
					Log.d(TAG, "DriverHandler - EVENT_LOAD_DRIVER - mode : " + mode);

					// DRIVERTIMEOUT/5 is 10 trials, which checkDriverResult turns into up to 100
					// reads, 500 ms apart.
					response.obj = checkDriverResult("vendor.wlandriver.status", "ok", DRIVERTIMEOUT/5);

					if (response.obj.equals("OK")) {
						mFirmware = mode.contains("test") ? FWMode.TestMode : FWMode.NormalMode;
					} else {
						// After a failed load, mfgloader is started once more and the handler
						// waits one second. mFirmware is then set to NotSet, so CommandHandler
						// treats the driver as absent.
						startService("mfgloader");

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) { }

						mFirmware = FWMode.NotSet;
					}
				} else {
					response.obj = "NG";
				}

				response.what = EVENT_DRIVER_STATUS;

				guiMsg.what = EVENT_GUI_UPDATE;
				guiMsg.obj = "\n\n " + mFirmware
						+ " Driver loaded [" + response.obj + "]\n";
				mCommandHandler.sendMessage(response);
				myGUIUpdateHandler.sendMessage(guiMsg);

				break;

			// Unload waits for "unloaded" for up to 100 reads. mFirmware is cleared only on
			// success, so after a failed unload the lifecycle teardown tries again.
			case EVENT_UNLOAD_DRIVER:
				response.what = EVENT_DRIVER_STATUS;
				startService("mfgloader");
				response.obj = checkDriverResult("vendor.wlandriver.status", "unloaded", DRIVERTIMEOUT/5);

				if (response.obj.equals("OK")) {
					mFirmware = FWMode.NotSet;
				}

				guiMsg.what = EVENT_GUI_UPDATE;
				guiMsg.obj = "\n\n Driver unloaded [" 
						+ response.obj + "]\n";
				mCommandHandler.sendMessage(response);
				myGUIUpdateHandler.sendMessage(guiMsg);

				break;

			case EVENT_CHANGE_DRIVER:
				response.what = EVENT_DRIVER_STATUS;
				String changetoMode = (String) msg.obj;

				// A driver swap is two steps: wait for "unloaded" (DRIVERTIMEOUT/10, so 50 reads),
				// then start mfgloader again and wait for "ok" (100 reads). If the first wait
				// fails, the second step is skipped and the reply is NG.
				if (changetoMode.contains("test") || changetoMode.equals("normal")) {
					startService("mfgloader");
					Log.d(TAG, "DriverHandler - EVENT_CHANGE_DRIVER - mode : " + changetoMode);

					response.obj = checkDriverResult("vendor.wlandriver.status", "unloaded", DRIVERTIMEOUT/10);

					if (response.obj.equals("OK")) {
						mFirmware = FWMode.NotSet;

						startService("mfgloader");

						response.obj = checkDriverResult("vendor.wlandriver.status", "ok", DRIVERTIMEOUT/5);

						if (response.obj.equals("OK")) {
							mFirmware = changetoMode.contains("test") ? FWMode.TestMode : FWMode.NormalMode;
						} else {
							startService("mfgloader");

							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {}
						}
					} else {
						response.obj = "NG";
					}
				} else {
					response.obj = "NG";
				}

				guiMsg.what = EVENT_GUI_UPDATE;
				guiMsg.obj = "\n\n Driver changed to " + mFirmware
						+ " [" + response.obj + "]\n";
				mCommandHandler.sendMessage(response);
				myGUIUpdateHandler.sendMessage(guiMsg);
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	/**
	 * One queued command: the resolved DutId and its raw S_DATA string. The defaults INVALID and
	 * "" are what CommandHandler's first comparison sees before any command has run.
	 */
	protected static final class CommandArgs {
		public DutId cmdId;
		public String data;

		public CommandArgs() {
			cmdId = DutId.INVALID;
			data = "";
		}
	}

	/**
	 * Created while the activity is being constructed, so it is bound to the main looper; the
	 * worker threads use it to touch views.
	 */
	Handler myGUIUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message update_msg) {

			switch (update_msg.what) {
			case EVENT_GUI_UPDATE:
				String new_txt = (String)update_msg.obj;
				Log.d(TAG, "Inside Handle Message: EVENT_GUI_UPDATE - " + new_txt);

				// A null obj, as sent by the Start items, skips the text append and only refreshes
				// both parameter lists.
				if (new_txt != null && mTextView != null) {
					mTextView.append(new_txt);
					mScrollView.scrollTo(0, mTextView.getHeight());
				}

				if (mTxParamListAdapter != null) {
					mTxParamListAdapter.notifyDataSetChanged();
				}

				if (mRxParamListAdapter != null) {
					mRxParamListAdapter.notifyDataSetChanged();
				}
				break;
			default : 
				super.handleMessage(update_msg);
			}
		}
	};

	/**
	 * The Tx and Rx buttons swap which of the three overlapping layouts is visible. onBackPressed
	 * and the swipe listener reverse this.
	 */
	private View.OnClickListener mTestBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnTxTest :
				Log.d(TAG, "Tx Test button");

				absTxTest.setVisibility(View.VISIBLE);
				linStatus.setVisibility(View.INVISIBLE);
				absRxTest.setVisibility(View.INVISIBLE);
				break;
			case R.id.btnRxTest :
				Log.d(TAG, "Rx Test button");

				absRxTest.setVisibility(View.VISIBLE);
				linStatus.setVisibility(View.INVISIBLE);
				absTxTest.setVisibility(View.INVISIBLE);
				break;
			default :
				Log.e(TAG, "Not found matched id");
				break;
			}
		}
	};

	// Maps a hex sub command code to a DutId ordinal
	private int convertSubCmd(String cmd)
	{
		// Maps a hex sub-command to a DutId ordinal. For example "100" parses to 0x100, which
		// returns CD's ordinal 1, and "9" returns RU's ordinal 27. Unlisted codes return -2, and
		// null returns -1; the receiver turns both into INVALID.
		if (cmd == null)
			return -1;

		switch (Integer.parseInt(cmd, 16)) {
		case 0x00: return DutId.CH.ordinal();
		case 0x01: return DutId.DR.ordinal();
		case 0x02: return DutId.SP.ordinal();
		case 0x03: return DutId.TG.ordinal();
		case 0x04: return DutId.PL.ordinal();
		case 0x05: return DutId.BI.ordinal();
		case 0x06: return DutId.SB.ordinal();
		case 0x07: return DutId.BW.ordinal();
		case 0x09: return DutId.RU.ordinal();
		case 0x15: return DutId.CE.ordinal();
		case 0x16: return DutId.BC.ordinal();
		case 0x100: return DutId.CD.ordinal();
		case 0x101: return DutId.OD.ordinal();
		case 0x102: return DutId.NU.ordinal();
		case 0x103: return DutId.NF.ordinal();
		case 0x200: return DutId.TP.ordinal();
		case 0x201: return DutId.TS.ordinal();
		case 0x300: return DutId.RP.ordinal();
		case 0x301: return DutId.RS.ordinal();
		case 0x400: return DutId.RE.ordinal();
		case 0x401: return DutId.RG.ordinal();
		case 0x600: return DutId.JN.ordinal();
		default: return -2;
		}
	}

	/**
	 * Puts a new option list into a dialog and keeps the item's shown value consistent with it. If
	 * the current value is in the new list its row is checked. A null or empty value, or one that
	 * is not in the list, falls back to row 0 and copies that label into the item. The adapter
	 * must not be empty. The pos* fields are not changed here, only by the click listeners.
	 */
	private void resetAdapter(ListView view, ArrayAdapter adapter, TestItem item) {
		boolean match = false;
		view.setAdapter(adapter);

		String curVal = item.getValue();

		if (curVal != null) {
			if (!"".equals(curVal)) {
				for (int i = 0; i < adapter.getCount(); i++) {
					if (curVal.equals(adapter.getItem(i).toString())) {
						view.setItemChecked(i, true);
						match = true;
						break;
					}
				}
			} else {
				match = true;
				view.setItemChecked(0, true);
				item.setValue(adapter.getItem(0).toString());
			}
		} else {
			match = true;
			view.setItemChecked(0, true);
			item.setValue(adapter.getItem(0).toString());
		}

		if (!match) {
			view.setItemChecked(0, true);
			item.setValue(adapter.getItem(0).toString());
		}

		// Only the Tx list is refreshed here; the Rx listeners refresh their own adapter after
		// calling this.
		if (mTxParamListAdapter != null) {
			mTxParamListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Inflates the single-choice list dialog body, attaches it to the builder and titles it with
	 * the item name. It has to run before builder.create(), otherwise the dialog is built without
	 * the list. A non-SELECT_LIST item or a missing list view throws InvalidParameterException.
	 */
	final private ListView prepareView(AlertDialog.Builder builder, TestItem item) throws InvalidParameterException {
		ListView view;
		LayoutInflater factory = getLayoutInflater();
		if (item.getType() == TestItem.ItemType.SELECT_LIST) {
			final View select_dialog = factory.inflate(R.layout.select_dialog, null);
			view = select_dialog.findViewById(R.id.dialogItemList);
			if (view == null) {
				throw new InvalidParameterException("Not found ListView from select dialog");
			}

			view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			builder.setView(select_dialog);

			TextView dialogTitle = select_dialog.findViewById(R.id.dialogTitle);
			dialogTitle.setText(item.getName());
		} else {
			Log.e(TAG, "Invalid item type " + item.getType().toString());
			throw new InvalidParameterException("Invalid item type!! => " + item.getType().toString());
		}
		return view;
	}

	/**
	 * Same pattern for INPUT_VALUE items: the EditText is pre-filled with the item's current
	 * value. The caller reads the text back in the dialog's dismiss listener, or at Start.
	 */
	final private EditText prepareInput(AlertDialog.Builder builder, TestItem item) throws InvalidParameterException {
		EditText view;
		LayoutInflater factory = getLayoutInflater();
		if (item.getType() == TestItem.ItemType.INPUT_VALUE) {
			final View input_dialog = factory.inflate(R.layout.input_dialog, null);
			view = input_dialog.findViewById(R.id.inputValue);
			if (view == null) {
				throw new InvalidParameterException("Not found EditText from input dialog");
			}

			view.setText(item.getValue());
			builder.setView(input_dialog);

			TextView dialogTitle = input_dialog.findViewById(R.id.dialogTitle);
			dialogTitle.setText(item.getName());
		} else {
			Log.e(TAG, "Invalid item type " + item.getType().toString());
			throw new InvalidParameterException("Invalid item type!! => " + item.getType().toString());
		}
		return view;
	}

	/**
	 * The item argument is not used. The builder gets an empty title, because the inflated layout
	 * carries its own title, and a blank negative button with no listener.
	 */
	final private AlertDialog.Builder prepareDialog(Context context, TestItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("");
		builder.setNegativeButton("", null);
		return builder;
	}

	/**
	 * Builds every Tx parameter item and its dialog, fills TxParameters in display order, then
	 * simulates a click on row 0 of each list so that every pos* field and shown value starts from
	 * the first option.
	 */
	private void setTxLayout()
	{
		Log.d(TAG, "make Tx Layout");

		// Defaults in command-data form. posPower "0.5" equals what the non-ax power listener
		// gives for row 0, (0+1)/2.
		posBurstTx        = "100";	// Burst Interval
		posPayloadTx      = "1024";	// Payload Length
		posBandTx         = "1";	// Band - 1 is 2.4GHz, 2 is 5G
		posChannelTx      = "1";
		posAntennaTx      = "0";	
		posTxRate         = "1";
		posPreambleTx     = "1";
		posBandwidthTx    = "1";	
		posPacketTx       = "1";
		posPower          = "0.5";

		mTxParamListView = findViewById(R.id.txListView);

		TestItem.OnClickedListener listener;

		startTxItem = new TestItem("Start", "click here to start Tx test", TestItem.ItemType.OPERATION_BTN, null);
		listener = new TestItem.OnClickedListener() {

			@Override
			public void OnClicked(TestItem item) {
				boolean ret = true;
				if ("Start".equals(item.getName())) {
					Log.d(TAG, "  ........ in btStartTx......");
					item.setName("Stop");
					// Payload and burst are read from their EditTexts here rather than from the
					// dismiss listeners, so text typed into a dialog is used even if the dialog
					// was never closed normally.
					posBurstTx = burst.getText().toString();
					posPayloadTx = payload.getText().toString();
					ret = false;
					// The while(true) runs once and works as a breakable block: each step must
					// return "OK" or the sequence stops, ret stays false and the item shows the
					// failure. A device opened by an earlier step is not closed on failure.
					while (true) {
						if (dutCommand(DutId.OD, "0").equals("OK")) {					// Open Device
							Log.d(TAG, "1.Open DUT - OK");
						} else break; 

						if (dutCommand(DutId.SB, posBandTx).equals("OK")) {			// Set Band
							Log.d(TAG, "2.Set Band - OK");
						} else break;

						if (dutCommand(DutId.CH, posChannelTx).equals("OK")) {			// Set Channel
							Log.d(TAG, "3.Set Channel - OK");
						} else break;

						if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_MIMO) {
							if (dutCommand(DutId.SA, posAntennaTx).equals("OK")) {		// Set Antenna
								Log.d(TAG, "4.Set Antenna - OK");
							} else break;
						}

						if (dutCommand(DutId.DR, posTxRate).equals("OK")) {		// Set Data Rate
							Log.d(TAG, "5.Set Data Rate - OK");
						} else break;

						if (dutCommand(DutId.SP, posPreambleTx).equals("OK")) {		// Set Preamble or Short Guard Interval
							Log.d(TAG, "6.Set Preamble or Short Guard Interval - OK");
						} else break;						

						if (dutCommand(DutId.BI, posBurstTx).equals("OK")) {			// Set Burst Interval
							Log.d(TAG, "7.Set Burst Interval - OK");
						} else break;

						if (dutCommand(DutId.PL, posPayloadTx).equals("OK")) {			// Set PayLoad
							Log.d(TAG, "8.Set PayLoad - OK");
						} else break;

						if (dutCommand(DutId.BW, posBandwidthTx).equals("OK")) {		// Set BandWidth
							Log.d(TAG, "9.Set BandWidth - OK");
						} else break;

						if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AX) {
							if (dutCommand(DutId.CE, posChannelencodingTx).equals("OK")) {		// Set Channel Encoding
								Log.d(TAG, "10.Set Channel Encoding - OK");
							} else break;

							// RU is sent only when posOfdmaTx is "1" and the bandwidth code is 6,
							// 7 or 8. Other bandwidths skip it without failing.
							if ("1".equals(posOfdmaTx) && ("6".equals(posBandwidthTx) || "7".equals(posBandwidthTx) || "8".equals(posBandwidthTx))) {
								if (dutCommand(DutId.RU, posResourceunitTx).equals("OK")) {			// Set Resource Uint
									Log.d(TAG, "11.Set Resource Uint - OK");
								} else break;
							} else {
								Log.d(TAG, "11.Set Resource Uint - Bandwith doesnot support RU");
							}						
						}

						if (dutCommand(DutId.TG, posPower).equals("OK")) {			// Set Tx Gain
							Log.d(TAG, "12.Set Tx Gain - OK");
						} else break;

						if (dutCommand(DutId.TS, posPacketTx).equals("OK")) {		// Tx Start
							Log.d(TAG, "13.Tx Start - OK");
						} else break;
							
						item.setValue("...Under Testing...");
						ret = true;
						break;
					}
					if (!ret) {
						Log.e(TAG, "Tx Test failed!");
						item.setValue("Tx Test failed!");
					}
				} else if ("Stop".equals(item.getName())) {
					Log.d(TAG, "  ........ in btStopTx......");
					item.setName("Start");
					ret = false;
					while (true) {
						if (dutCommand(DutId.TP, "0").equals("OK")) { // Stop Test
							Log.d(TAG, "1.Tx Stop - OK");
						} else break;

						if (dutCommand(DutId.CD, "0").equals("OK")) { // Close Device
							Log.d(TAG, "2.Close DUT - OK");
						} else break;
						item.setValue("click here to start Tx test");
						ret = true;
						break;
					}
					if (!ret) {
						Log.e(TAG, "Tx Stop - failed");
						item.setValue("Tx Stop - failed");
					}
				} else {
					Log.d(TAG, "Unknown Name : " + item.getName());
				}
				// Refreshes the Tx list directly, then posts a null-text GUI update, which
				// refreshes both lists again on the main looper.
				mTxParamListAdapter.notifyDataSetChanged();
				Message msg = new Message();
				msg.what = EVENT_GUI_UPDATE;
				msg.obj = null;
				myGUIUpdateHandler.sendMessage(msg);
			}};
		startTxItem.setOnClickedListener(listener);

		//Packet
		ArrayAdapter<CharSequence> packet = ArrayAdapter.createFromResource(this,
				R.array.packetTx, android.R.layout.simple_list_item_single_choice);
		// The packet item starts with the first packetTx label as its value, so resetAdapter finds
		// that row and checks it.
		AlertDialog.Builder builder = prepareDialog(this, (packetTxItem = new TestItem("Modulation", getResources().getStringArray(R.array.packetTx)[0], TestItem.ItemType.SELECT_LIST, null)));
		packetTx = prepareView(builder, packetTxItem);
		AlertDialog packetDialog = builder.create();
		packetTxItem.setDialog(packetDialog);
		resetAdapter(packetTx, packet, packetTxItem);

		packetTx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions are 0-based and command codes 1-based, so row 2 sends "3".
				posPacketTx = Integer.toString(position + 1);
				Log.d(TAG, packetTxItem.getName() + "...." + position + '-' + parent.getItemAtPosition(position));
				packetTxItem.setValue(parent.getItemAtPosition(position).toString());
				packetTx.setItemChecked(position, true);
				mTxParamListAdapter.notifyDataSetChanged();
				packetTxItem.getDialog().dismiss();

			}
		});


		ArrayAdapter<CharSequence> channelTxAdapter = ArrayAdapter.createFromResource(this,
				R.array.channel, android.R.layout.simple_list_item_single_choice);
		ArrayAdapter<CharSequence> channelTx5G = ArrayAdapter.createFromResource(this,
				R.array.channel5G, android.R.layout.simple_list_item_single_choice);
		ArrayAdapter<CharSequence> channelTx6G = ArrayAdapter.createFromResource(this,
				R.array.channel6G, android.R.layout.simple_list_item_single_choice);
		
		// The 5G and 6G channel lists show labels, and these parallel int arrays give the channel
		// number sent for each row. They must have the same length and order as channel5G and
		// channel6G.
		final int[] channelTx5GValues = getResources().getIntArray(R.array.channel5G_Value);
		final int[] channelTx6GValues = getResources().getIntArray(R.array.channel6G_Value);

		ArrayAdapter<CharSequence> bandwidthTxAdapter;
		// Bandwidth choices depend on the feature flags: the ax list wins, then ac, then the base
		// list.
		if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AX) {
			bandwidthTxAdapter = ArrayAdapter.createFromResource(this,
					R.array.bandwidth_ax,android.R.layout.simple_list_item_single_choice);
		}
			else {
		bandwidthTxAdapter = SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AC ? 
				ArrayAdapter.createFromResource(this,
						R.array.bandwidth_ac, android.R.layout.simple_list_item_single_choice) :
							ArrayAdapter.createFromResource(this,
									R.array.bandwidth, android.R.layout.simple_list_item_single_choice);}
		
		ArrayAdapter<CharSequence> bandwidthTx6G = ArrayAdapter.createFromResource(this,
				R.array.bandwidth6GTx,android.R.layout.simple_list_item_single_choice);
		
		ArrayAdapter<CharSequence> txRateAdapter = SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AC ?
				ArrayAdapter.createFromResource(this, R.array.txRate_ac,
						android.R.layout.simple_list_item_single_choice) : 
							ArrayAdapter.createFromResource(this, R.array.txRate,
									android.R.layout.simple_list_item_single_choice);

		ArrayAdapter<CharSequence> txRate5G =SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AX ? 
				ArrayAdapter.createFromResource(this, R.array.txRate5G_ax,
						android.R.layout.simple_list_item_single_choice) : SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AC ?
								ArrayAdapter.createFromResource(this, R.array.txRate5G_ac, 
										android.R.layout.simple_list_item_single_choice) : 
											ArrayAdapter.createFromResource(this, R.array.txRate5G, 
													android.R.layout.simple_list_item_single_choice);
		ArrayAdapter<CharSequence> txRateModel = ArrayAdapter.createFromResource(this, R.array.MIMORate,
				android.R.layout.simple_list_item_single_choice);
		ArrayAdapter<CharSequence> txRate5GModel = ArrayAdapter.createFromResource(this, R.array.MIMORate5G,
				android.R.layout.simple_list_item_single_choice);
		ArrayAdapter<CharSequence> txRate6G = ArrayAdapter.createFromResource(this, R.array.txRate5G_ax,
				android.R.layout.simple_list_item_single_choice);	

		
		//txRate
		builder = prepareDialog(this, (txRateItem = new TestItem("TxRate", "", TestItem.ItemType.SELECT_LIST, null)));
		txRate = prepareView(builder, txRateItem);
		AlertDialog txRateDialog = builder.create();
		txRateItem.setDialog(txRateDialog);
		resetAdapter(txRate, txRateModel, txRateItem);
		this.txRate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(TAG, txRateItem.getName() + "...." + position + '-' + parent.getItemAtPosition(position));
				// The rate code depends on the band. 2.4 GHz rows start at code 1, while 5 and 6
				// GHz rows start at 4, so row 0 on band "2" sends "4". Any other band leaves
				// posTxRate unchanged.
				if ("1".equals(posBandTx)) {
					posTxRate = Integer.toString(position + 1);
					Log.d(TAG, "...." + position + '-' + parent.getItemAtPosition(position));
				} else if ("2".equals(posBandTx)) {
					posTxRate = Integer.toString(position + 4);
					Log.d(TAG, "...." + position + '-' + parent.getItemAtPosition(position));
				} else if ("3".equals(posBandTx)) {
					posTxRate = Integer.toString(position + 4);
					Log.d(TAG, "...." + position + '-' + parent.getItemAtPosition(position));
				}else Log.d(TAG, "position is not set (posBandTx:" + posBandTx + ")");
				txRateItem.setValue(parent.getItemAtPosition(position).toString());
				txRate.setItemChecked(position, true);
				mTxParamListAdapter.notifyDataSetChanged();
				txRateItem.getDialog().dismiss();
			}
		});

		//Power
		ArrayAdapter<CharSequence> powerTx = SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AX ?
				ArrayAdapter.createFromResource(this, R.array.power_11ax,
						android.R.layout.simple_list_item_single_choice) : ArrayAdapter.createFromResource(this, R.array.power,
								android.R.layout.simple_list_item_single_choice);
		
		builder = prepareDialog(this, (powerItem = new TestItem("Power", "", TestItem.ItemType.SELECT_LIST, null)));
		power = prepareView(builder, powerItem);
		AlertDialog powerDialog = builder.create();
		powerItem.setDialog(powerDialog);
		resetAdapter(power, powerTx, powerItem);
		this.power.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With the ax flag, power codes go in half steps from -10: row 0 gives (0-20)/2 =
				// -10.0, row 21 gives 0.5. Without it they start at 0.5: row 3 gives (3+1)/2 =
				// 2.0.
				if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AX) {
					posPower = Float.toString(((float)position-20)/2);
				} else {
					float index = (float)position+1;
					posPower = Float.toString(index/2);
				}
				Log.d(TAG, powerItem.getName() + "...." + position + '-' + parent.getItemAtPosition(position));
				Log.d(TAG, "posPower: " +posPower);
				powerItem.setValue(parent.getItemAtPosition(position).toString());
				power.setItemChecked(position, true);
				mTxParamListAdapter.notifyDataSetChanged();
				powerItem.getDialog().dismiss();

			}
		});

		// Band
		ArrayAdapter<CharSequence> bandTxAdapter = ArrayAdapter.createFromResource(this,
				R.array.bandTx, android.R.layout.simple_list_item_single_choice);
		ArrayAdapter<CharSequence> band6G = ArrayAdapter.createFromResource(this,
				R.array.bandTx6G, android.R.layout.simple_list_item_single_choice);
		
		builder = prepareDialog(this, (bandTxItem = new TestItem("Band", "", TestItem.ItemType.SELECT_LIST, null)));
		bandTx = prepareView(builder, bandTxItem);
		AlertDialog bandDialog = builder.create();
		bandTxItem.setDialog(bandDialog);
		// With the 6GHz flag the band list gains a third entry, which the band listener handles at
		// position 2.
		if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AX_6GHZ) {
			resetAdapter(this.bandTx, band6G, bandTxItem);
		}
		else {
			resetAdapter(this.bandTx, bandTxAdapter, bandTxItem);
		}
		this.bandTx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPosition = position;
				// Band codes are position + 1, so 2.4, 5 and 6 GHz give "1", "2" and "3".
				posBandTx = Integer.toString(position + 1);
				Log.d(TAG, bandTxItem.getName() + "...." + position + '-' + parent.getItemAtPosition(position));

				// A band change reloads the channel and rate lists for that band. With MIMO,
				// antenna "0" selects the MIMORate lists and other antennas the plain rate lists;
				// the 6G band has only one rate list. resetAdapter keeps or resets only the shown
				// values; posChannelTx and posTxRate change only when those lists are clicked
				// again.
				if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_MIMO) {
					if (position == 0) {
						if ("0".equals(posAntennaTx)) {
							resetAdapter(channelTx, channelTxAdapter, channelTxItem);
							resetAdapter(txRate, txRateModel, txRateItem);
						} else {
							resetAdapter(channelTx, channelTxAdapter, channelTxItem);
							resetAdapter(txRate, txRateAdapter, txRateItem);
						}
					} else if (1 == position) {
						if ("0".equals(posAntennaTx)) {
							resetAdapter(channelTx, channelTx5G, channelTxItem);
							resetAdapter(txRate, txRate5GModel, txRateItem);
						} else {
							resetAdapter(channelTx, channelTx5G, channelTxItem);
							resetAdapter(txRate, txRate5G, txRateItem);
						}
					}else if (2 == position) {
						resetAdapter(channelTx, channelTx6G, channelTxItem);
						resetAdapter(txRate, txRate6G, txRateItem);
					}
				}
				else {
					if (position == 0) {
						resetAdapter(channelTx, channelTxAdapter, channelTxItem);
						resetAdapter(txRate, txRateAdapter, txRateItem);
					} else if (1 == position) {
						resetAdapter(channelTx, channelTx5G, channelTxItem);
						resetAdapter(txRate, txRate5G, txRateItem);
					} else if (2 == position) {
						resetAdapter(channelTx, channelTx6G, channelTxItem);
						resetAdapter(txRate, txRate6G, txRateItem);
					} else Log.w(TAG, "Band selection failed!!");
					Log.d(TAG, bandTxItem.getName() + "...." + position + '-' + parent.getItemAtPosition(position));
				}

				is24G = position == 0;
				bandTxItem.setValue(parent.getItemAtPosition(position).toString());
				bandTx.setItemChecked(position, true);
				mTxParamListAdapter.notifyDataSetChanged();
				bandTxItem.getDialog().dismiss();
			}
		});

		// bandwidthTx

		builder = prepareDialog(this, (bandwidthTxItem = new TestItem("Bandwidth", "", TestItem.ItemType.SELECT_LIST, null)));
		bandwidthTx = prepareView(builder, bandwidthTxItem);
		AlertDialog bandwidthDialog = builder.create();
		bandwidthTxItem.setDialog(bandwidthDialog);
		resetAdapter(bandwidthTx, bandwidthTxAdapter, bandwidthTxItem);

		// The two blocks exclude each other, and setOnItemClickListener replaces any earlier
		// listener, so exactly one bandwidth listener is active. Under the ax flag it only records
		// posBandwidthTx and leaves the shown value and the dialog unchanged.
		if (!SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AX) {
			this.bandwidthTx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					posBandwidthTx = Integer.toString(position + 1);
					Log.d(TAG, bandwidthTxItem.getName() + "...." + position + '-' + parent.getItemAtPosition(position));
					bandwidthTxItem.setValue(parent.getItemAtPosition(position).toString());
					bandwidthTx.setItemChecked(position, true);
					mTxParamListAdapter.notifyDataSetChanged();
					bandwidthTxItem.getDialog().dismiss();
				}
			});
		} 
		if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AX) {
			// ax specific
			this.bandwidthTx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Log.w(TAG, "!!Not ready yet!!");
					posBandwidthTx = Integer.toString(position + 1);
					Log.d(TAG, "...." + position + parent.getItemAtPosition(position));
				}
			});
		}

		// Channel
		builder = prepareDialog(this, (channelTxItem = new TestItem("Channel", "", TestItem.ItemType.SELECT_LIST, null)));
		channelTx = prepareView(builder, channelTxItem);
		AlertDialog channelTxDialog = builder.create();
		channelTxItem.setDialog(channelTxDialog);
		resetAdapter(channelTx, channelTxAdapter, channelTxItem);

		this.channelTx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(TAG, "...." + posChannelTx);
				// On 2.4 GHz the channel number is row + 1. On 5 and 6 GHz it comes from the value
				// arrays, for example channelTx5GValues[0] for the first 5G row. Choosing a
				// channel also reloads the bandwidth list, using the 6G list on band "3".
				if ("1".equals(posBandTx)) {
					posChannelTx = Integer.toString(position + 1);
					Log.d(TAG, "...." + position + parent.getItemAtPosition(position));
					resetAdapter(bandwidthTx, bandwidthTxAdapter, bandwidthTxItem);
				} else if ("2".equals(posBandTx)) {
					posChannelTx = Integer.toString(channelTx5GValues[position]);
					Log.e(TAG,"posChannelTx "+posChannelTx);
					Log.d(TAG, "...." + position + parent.getItemAtPosition(position));
					resetAdapter(bandwidthTx, bandwidthTxAdapter, bandwidthTxItem);
				} else if ("3".equals(posBandTx)) {
					posChannelTx = Integer.toString(channelTx6GValues[position]);
					Log.e(TAG,"posChannelTx "+posChannelTx);
					Log.d(TAG, "...." + position + parent.getItemAtPosition(position));
					resetAdapter(bandwidthTx, bandwidthTx6G, bandwidthTxItem);
				} else {
					Log.d(TAG, "position is not set");
				}

				Log.d(TAG, "...." + position + parent.getItemAtPosition(position));
				channelTxItem.setValue(parent.getItemAtPosition(position).toString());
				channelTx.setItemChecked(position, true);
				mTxParamListAdapter.notifyDataSetChanged();
				channelTxItem.getDialog().dismiss();
			}
		});

		if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_MIMO) {
			// Antenna Tx
			ArrayAdapter<CharSequence> antenna = ArrayAdapter.createFromResource(this,
					R.array.antenna, android.R.layout.simple_list_item_single_choice);

			builder = prepareDialog(this, (antennaTxItem = new TestItem("Antenna", getResources().getStringArray(R.array.antenna)[0], TestItem.ItemType.SELECT_LIST, null)));
			antennaTx = prepareView(builder, antennaTxItem);
			AlertDialog antennaDialog = builder.create();
			antennaTxItem.setDialog(antennaDialog);
			resetAdapter(antennaTx, antenna, antennaTxItem);

			this.antennaTx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Antenna codes are 0-based, unlike the other lists. After a change, the rate
					// list switches between MIMO and plain variants for the current band. Any band
					// other than "1" or "2" is treated as 6G.
					posAntennaTx = Integer.toString(position);
					Log.d(TAG, "...." + position + '-' + parent.getItemAtPosition(position));
					antennaTxItem.setValue(parent.getItemAtPosition(position).toString());
					antennaTx.setItemChecked(position, true);
					mTxParamListAdapter.notifyDataSetChanged();
					antennaTxItem.getDialog().dismiss();

					if (position == 0) {
						if ("1".equals(posBandTx)) {
							resetAdapter(channelTx, channelTxAdapter, channelTxItem);
							resetAdapter(txRate, txRateModel, txRateItem);
						} else if ("2".equals(posBandTx)) {
							resetAdapter(channelTx, channelTx5G, channelTxItem);
							resetAdapter(txRate, txRate5GModel, txRateItem);
						} else {
							resetAdapter(channelTx, channelTx6G, channelTxItem);
							resetAdapter(txRate, txRate6G, txRateItem);
						}
					} else {
						if ("1".equals(posBandTx)) {
							resetAdapter(channelTx, channelTxAdapter, channelTxItem);
							resetAdapter(txRate, txRateAdapter, txRateItem);
						} else if ("2".equals(posBandTx)) {
							resetAdapter(channelTx, channelTx5G, channelTxItem);
							resetAdapter(txRate, txRate5G, txRateItem);
						} else {
							resetAdapter(channelTx, channelTx6G, channelTxItem);
							resetAdapter(txRate, txRate6G, txRateItem);
						}
					}
				}
			});
		}

		// Preamble
		ArrayAdapter<CharSequence> preambleTx = ArrayAdapter.createFromResource(this,
				R.array.preamble, android.R.layout.simple_list_item_single_choice);
		builder = prepareDialog(this, (preambleItem = new TestItem("Preamble", "", TestItem.ItemType.SELECT_LIST, null)));
		preamble = prepareView(builder, preambleItem);
		AlertDialog preambleDialog = builder.create();
		preambleItem.setDialog(preambleDialog);
		resetAdapter(preamble, preambleTx, preambleItem);

		this.preamble.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				posPreambleTx = Integer.toString(position + 1);
				Log.d(TAG, preambleItem.getName() + "...." + position + '-' + parent.getItemAtPosition(position));
				preambleItem.setValue(parent.getItemAtPosition(position).toString());
				preamble.setItemChecked(position, true);
				mTxParamListAdapter.notifyDataSetChanged();
				preambleItem.getDialog().dismiss();

			}
		});

		// Payload and burst are free-text items. Each dismiss listener copies the typed text into
		// the item so the list shows it; Start reads the EditText again itself.
		builder = prepareDialog(this, (payloadTxItem = new TestItem("Payload Length", posPayloadTx, TestItem.ItemType.INPUT_VALUE, null)));
		payload = prepareInput(builder, payloadTxItem);
		AlertDialog payloadDialog = builder.create();
		payloadTxItem.setDialog(payloadDialog);

		payloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d(TAG, payloadTxItem.getName() + "...." + payload.getText().toString());
				payloadTxItem.setValue(payload.getText().toString());
				if (mTxParamListAdapter != null) {
					mTxParamListAdapter.notifyDataSetChanged();
				}
			}
		});

		builder = prepareDialog(this, (burstTxItem = new TestItem("Burst Interval", posBurstTx, TestItem.ItemType.INPUT_VALUE, null)));
		burst = prepareInput(builder, burstTxItem);
		AlertDialog burstDialog = builder.create();
		burstTxItem.setDialog(burstDialog);

		burstDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d(TAG, burstTxItem.getName() + "...." + burst.getText().toString());
				burstTxItem.setValue(burst.getText().toString());
				if (mTxParamListAdapter != null) {
					mTxParamListAdapter.notifyDataSetChanged();
				}
			}
		});

		// TxParameters order is the on-screen order. The antenna item is included only with MIMO,
		// because antennaTxItem is created only in that case.
		TxParameters.clear();
		TxParameters.add(startTxItem);
		TxParameters.add(packetTxItem);
		TxParameters.add(bandTxItem);
		TxParameters.add(channelTxItem);
		if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_MIMO) {
			TxParameters.add(antennaTxItem);
		}
		TxParameters.add(txRateItem);
		TxParameters.add(powerItem);
		TxParameters.add(preambleItem);
		TxParameters.add(bandwidthTxItem);
		TxParameters.add(payloadTxItem);
		TxParameters.add(burstTxItem);

		mTxParamListAdapter = new RFTestItemAdapter(this, TxParameters);
		mTxParamListView.setAdapter(mTxParamListAdapter);
		// A row tap goes to the item's performClicked, which opens its dialog or runs the Start
		// listener.
		mTxParamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TestItem item = (TestItem) mTxParamListAdapter.getItem(position);
				if (item == null) {
					Log.e(TAG, "item is null");
					return;
				}
				item.performClicked(view);
			}
		});

		// Simulated clicks on row 0 fill the pos* fields. Order matters: band runs after channel
		// and rate and reloads their lists, and antenna runs last so it sees posBandTx "1" and
		// picks the final rate list.
		packetTx.performItemClick(packetTx, 0, packetTx.getAdapter().getItemId(0));
		channelTx.performItemClick(channelTx, 0, channelTx.getAdapter().getItemId(0));	
		txRate.performItemClick(txRate, 0, txRate.getAdapter().getItemId(0));
		power.performItemClick(power, 0, power.getAdapter().getItemId(0));
		preamble.performItemClick(preamble, 0, preamble.getAdapter().getItemId(0));
		bandTx.performItemClick(bandTx, 0, bandTx.getAdapter().getItemId(0));
		bandwidthTx.performItemClick(bandwidthTx, 0, bandwidthTx.getAdapter().getItemId(0));

		if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_MIMO) {
			antennaTx.performItemClick(antennaTx, 0, antennaTx.getAdapter().getItemId(0));
		}
	}

	/**
	 * Builds the Rx items in the same way as setTxLayout. Band, antenna and channel dialogs feed
	 * posBandRx, posAntennaRx and posChannelRx; three read-only items show the received count, the
	 * error count and the packet error rate after Stop.
	 */
	private void setRxLayout()
	{
		Log.d(TAG, "make Rx Layout");

		// "0" is only a placeholder. The simulated band click at the end sets posBandRx to "1",
		// and the channel click then sets posChannelRx.
		posChannelRx      = "0";	
		posBandRx         = "0";	

		mRxParamListView = findViewById(R.id.rxListView);

		TestItem.OnClickedListener listener;

		startRxItem = new TestItem("Start", "click here to start Rx test", TestItem.ItemType.OPERATION_BTN, null);
		listener = new TestItem.OnClickedListener() {

			@Override
			public void OnClicked(TestItem item) {
				boolean ret = true;
				if ("Start".equals(item.getName())) {
					Log.d(TAG, "  ........ in btStartRx......");
					item.setName("Stop");
					ret = false;
					// Single-pass block like the Tx one: any step that does not return "OK" ends
					// the sequence with "Rx Test failed!".
					while (true) {
						if (dutCommand(DutId.OD, "0").equals("OK")) { // Open Device
							Log.d(TAG, "1.Open DUT - OK");
						} else break;
						
						if (dutCommand(DutId.SB, posBandRx).equals("OK")) {              //Set Band
							Log.d(TAG, "2.Set Band - OK");
						} else break;
						

						if (dutCommand(DutId.CH, posChannelRx).equals("OK")) { // Set Channel

							Log.d(TAG, "3.Set Channel - OK");
						} else break;

						if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_MIMO) {
							if (dutCommand(DutId.SA, posAntennaRx).equals("OK")) { // Setting Antenna
								Log.d(TAG, "4.Set Antenna - OK");
							} else break;
						}

						// With the ax flag and posOfdmaRx "1", CE, RU, BC, DR and BW are sent in
						// that order before RS.
						if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AX) {
							if (("1".equals(posOfdmaRx))) {
								if(dutCommand(DutId.CE, posChannelencodingRx).equals("OK")){
									Log.d(TAG, "8.Set Rx Channel Encoding - OK");
								} else break;

								if(dutCommand(DutId.RU, posResourceunitRx).equals("OK")) { 
									Log.d(TAG, "6.Set Resource Uint Rx Index - OK");
								} else break;

								if(dutCommand(DutId.BC, posBssColorRx).equals("OK")) {
									Log.d(TAG, "5.Set BSS Color - OK");
								} else break;

								if(dutCommand(DutId.DR, posRxRuRate).equals("OK")) {
									Log.d(TAG, "7.Set RU Data Rate - OK");
								} else break;

								if(dutCommand(DutId.BW, posBandwidthRx).equals("OK")) { // Set BandWidth
									Log.d(TAG, "9.Set BandWidth - OK");
								} else break;
							}
						}
						

						// Without OFDMA, BW is sent only for band codes 3 to 5, that is 6 GHz and
						// the two scan-core bands.
						if("0".equals(posOfdmaRx)){
							if("3".equals(posBandRx)||"4".equals(posBandRx)||"5".equals(posBandRx)){
								if(dutCommand(DutId.BW, posBandwidthRx).equals("OK")) { 
									Log.d(TAG, "9.Set BandWidth - OK");
								} else break;
							}
						}

						if (dutCommand(DutId.RS, "0").equals("OK")) { // Rx Start
							Log.d(TAG, "9.Rx Start - OK");
						} else break;

						item.setValue("...Under Testing...");
						ret = true;
							break;
					}
					
					if (!ret) {
						Log.e(TAG, "Rx Test failed!");
						item.setValue("Rx Test failed!");
					}
				} else if ("Stop".equals(item.getName())) {
					Log.d(TAG, "  ........ in btStopRx......");
					
					item.setName("Start");
					// This value is overwritten below with either the idle text or a failure
					// message.
					item.setValue("click here to start Rx test");
					ret = false;
					while (true) {
						if (dutCommand(DutId.RP, "0").equals("OK")) { // Stop Test
							Log.d(TAG, "Rx Stop - OK");
						} else break;

						// dutCommand zero-pads RG and RE results to six digits, for example
						// "000042", and parseInt reads that as 42. A non-numeric reply such as
						// "NG" makes parsing fail, which ends the stop sequence as failed before
						// CD is sent.
						String received = dutCommand(DutId.RG, "0");
						receivedRxItem.setValue(received);

						String errors = dutCommand(DutId.RE, "0");
						errorRxItem.setValue(errors);

						int intErrors;
						int intReceived;
						try {
							intErrors = Integer.parseInt(errors);
							intReceived = Integer.parseInt(received);
						} catch (NumberFormatException e) {
							break;
						}
						// Packet error rate in percent. For 990 received and 10 errors it is 10 /
						// 1000 × 100 = 1.0. With both counts zero the denominator is held at 1, so
						// the result is 0.0 and there is no division by zero.
						int denominator = Math.max(intReceived + intErrors, 1);
						float perError = (float) intErrors / denominator * 100;

						Log.d(TAG, "perError : " + perError);
						perRxItem.setValue(Float.toString(perError));

						if (dutCommand(DutId.CD, "0").equals("OK")) { // Close Device
							Log.d(TAG, "Close DUT - OK");
						} else break;
						item.setValue("click here to start Rx test");
						ret = true;
						break;
					}
					if (!ret) {
						Log.e(TAG, "Rx Stop - failed");
						item.setValue("Rx Stop - failed");
					}
				} else {
					Log.e(TAG, "Unknown Name : " + item.getName());
				}
				mRxParamListAdapter.notifyDataSetChanged();
				Message msg = new Message();
				msg.what = EVENT_GUI_UPDATE;
				msg.obj = null;
				myGUIUpdateHandler.sendMessage(msg);
			}};
		startRxItem.setOnClickedListener(listener);

		AlertDialog.Builder builder;

		// Channel
		ArrayAdapter<CharSequence> channelRxAdapter = ArrayAdapter.createFromResource(this,
				R.array.channel, android.R.layout.simple_list_item_single_choice);
		ArrayAdapter<CharSequence> channelRx5G = ArrayAdapter.createFromResource(this,
				R.array.channel5G, android.R.layout.simple_list_item_single_choice);
		
		final int[] channelRx5GValues = getResources().getIntArray(R.array.channel5G_Value);
		
		ArrayAdapter<CharSequence> channelRx6G = ArrayAdapter.createFromResource(this,
				R.array.channel6G, android.R.layout.simple_list_item_single_choice);
		
		final int[] channelRx6GValues = getResources().getIntArray(R.array.channel6G_Value);

		// The channel dialog gets no adapter here. The simulated band click later fills it through
		// resetAdapter, so it must run before the channel click.
		builder = prepareDialog(this, (channelRxItem = new TestItem("Channel", "", TestItem.ItemType.SELECT_LIST, null)));
		channelRx = prepareView(builder, channelRxItem);

		AlertDialog channelRxDialog = builder.create();
		channelRxItem.setDialog(channelRxDialog);

		this.channelRx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Band codes "1" and "4" use row + 1 as the channel number. Codes "2" and "5" use
				// the 5G value array, and "3" the 6G array.
				if ("1".equals(posBandRx)) {
					posChannelRx = Integer.toString(position + 1);
					Log.d(TAG, channelRxItem.getName() + "...." + position + parent.getItemAtPosition(position));
				} else if ("2".equals(posBandRx)) {
					posChannelRx = Integer.toString(channelRx5GValues[position]);
					Log.d(TAG, channelRxItem.getName() + "...." + position + parent.getItemAtPosition(position));
				} else if ("3".equals(posBandRx)) {
					posChannelRx = Integer.toString(channelRx6GValues[position]);
					Log.d(TAG, "...." + position + parent.getItemAtPosition(position));
				} else if ("4".equals(posBandRx)) {
					posChannelRx = Integer.toString(position + 1);
					Log.d(TAG, "...." + position + parent.getItemAtPosition(position));
				} else if ("5".equals(posBandRx)) {
					posChannelRx = Integer.toString(channelRx5GValues[position]);
					Log.d(TAG, "...." + position + parent.getItemAtPosition(position));
				} else {
					Log.d(TAG, "position is not set, posBandRx ==> " + posBandRx);
				}

				Log.d(TAG, "posChannelRx...." + posChannelRx);
				channelRxItem.setValue(parent.getItemAtPosition(position).toString());
				channelRx.setItemChecked(position, true);
				mRxParamListAdapter.notifyDataSetChanged();
				channelRxItem.getDialog().dismiss();
			}
		});

		// The band list is built from plain strings so entries can be left out by feature flag.
		// The listener maps by label, not position, so the scan-core codes stay 4 and 5 even when
		// 6GHz is absent.
		List<String> bandRxData = new ArrayList<String>();
		bandRxData.add("2.4GHz");
		bandRxData.add("5GHz");
		if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_80211AX_6GHZ) {
			bandRxData.add("6GHz");
		}
		if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_SCAN_CORE) {
			bandRxData.add("2.4GHz Scan Core");
			bandRxData.add("5GHz Scan Core");
		}

		ArrayAdapter<String> bandRxModel = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, bandRxData);
		builder = prepareDialog(this, (bandRxItem = new TestItem("Band", "", TestItem.ItemType.SELECT_LIST, null)));
		bandRx = prepareView(builder, bandRxItem);

		AlertDialog bandRxDialog = builder.create();
		bandRxItem.setDialog(bandRxDialog);
		resetAdapter(bandRx, bandRxModel, bandRxItem);

		this.bandRx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = parent.getItemAtPosition(position).toString();

				Log.d(TAG, bandRxItem.getName() + "...." + position + '-' + item);
				if ("2.4GHz".equals(item)) {
					posBandRx = "1";
					resetAdapter(channelRx, channelRxAdapter, channelRxItem);
				} else if ("5GHz".equals(item)) {
					posBandRx = "2";
					resetAdapter(channelRx, channelRx5G, channelRxItem);
				} else if ("6GHz".equals(item)) {
					posBandRx = "3";
					resetAdapter(channelRx, channelRx6G, channelRxItem);
				} else if ("2.4GHz Scan Core".equals(item)) {
					posBandRx = "4";
					resetAdapter(channelRx, channelRxAdapter, channelRxItem);
				} else if ("5GHz Scan Core".equals(item)) {
					posBandRx = "5";
					resetAdapter(channelRx, channelRx5G, channelRxItem);
				} else 
					Log.e(TAG, "Band selection failed!! selected ==> " + item);

				bandRxItem.setValue(parent.getItemAtPosition(position).toString());
				bandRx.setItemChecked(position, true);
				mRxParamListAdapter.notifyDataSetChanged();
				bandRxItem.getDialog().dismiss();
			}
		});

		if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_MIMO) {
			// Antenna Rx
			ArrayAdapter<CharSequence> antennaRxAdapter = ArrayAdapter.createFromResource(this,
					R.array.antenna, android.R.layout.simple_list_item_single_choice);
			builder = prepareDialog(this, (antennaRxItem = new TestItem("Antenna", "", TestItem.ItemType.SELECT_LIST, null)));
			antennaRx = prepareView(builder, antennaRxItem);
			AlertDialog antennaRxDialog = builder.create();
			antennaRxItem.setDialog(antennaRxDialog);
			resetAdapter(antennaRx, antennaRxAdapter, antennaRxItem);

			this.antennaRx.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					posAntennaRx = Integer.toString(position);
					Log.d(TAG, antennaRxItem.getName() + "...." + position + parent.getItemAtPosition(position));
					antennaRxItem.setValue(parent.getItemAtPosition(position).toString());
					antennaRx.setItemChecked(position, true);
					mRxParamListAdapter.notifyDataSetChanged();
					antennaRxItem.getDialog().dismiss();
				}
			});
		}

		// Read-only items; only the Rx stop sequence writes their values.
		receivedRxItem = new TestItem("Received", "", TestItem.ItemType.INDICATOR, null);
		errorRxItem = new TestItem("Error", "", TestItem.ItemType.INDICATOR, null);
		perRxItem = new TestItem("PER(%)", "", TestItem.ItemType.INDICATOR, null);

		RxParameters.clear();
		RxParameters.add(startRxItem);
		RxParameters.add(bandRxItem);

		if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_MIMO) {
			RxParameters.add(antennaRxItem);
		}

		RxParameters.add(channelRxItem);
		RxParameters.add(receivedRxItem);
		RxParameters.add(errorRxItem);
		RxParameters.add(perRxItem);

		mRxParamListAdapter = new RFTestItemAdapter(this, RxParameters);
		mRxParamListView.setAdapter(mRxParamListAdapter);
		mRxParamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TestItem item = (TestItem) mRxParamListAdapter.getItem(position);
				if (item == null) {
					Log.e(TAG, "item is null");
					return;
				}
				item.performClicked(view);
			}
		});

		// Band is clicked first so that channelRx has an adapter, and posBandRx is "1", before its
		// own simulated click.
		bandRx.performItemClick(bandRx, 0, bandRx.getAdapter().getItemId(0));
		channelRx.performItemClick(channelRx, 0, channelRx.getAdapter().getItemId(0));

		if (SecProductFeature_WLAN.SEC_PRODUCT_FEATURE_WLAN_SUPPORT_MIMO) {
			antennaRx.performItemClick(antennaRx, 0, antennaRx.getAdapter().getItemId(0));
		}
	}

	/**
	 * synchronized so that UI Start sequences and the command thread never interleave Binder
	 * calls. It is reentrant, which the ALL path relies on when it calls back into this method. It
	 * returns the service's reply string, or "NG" when the binder is missing or the call throws.
	 */
	public synchronized String dutCommand(DutId cmdId, String data) {
		Log.i(TAG, "Enter dutCommand!!! cmdId: " + cmdId);
		Log.i(TAG, "Enter dutCommand!!! data: " + data);
		String result = "NG";

		// For join commands the attempt is announced before the blocking call, either on screen or
		// in the buffer while an ALL command is running.
		if ( cmdId == DutId.JN ||  cmdId == DutId.JN2G ||  cmdId == DutId.JN5G) {
			String joinTryMessage = "\nTrying to Join [" + data + "]";
			if (this.mIsScreenOn) {
				Message msg = new Message();
				msg.what = EVENT_GUI_UPDATE;
				msg.obj = joinTryMessage;
				myGUIUpdateHandler.sendMessage(msg);
			} else {
				this.mBufferedResultMessage += joinTryMessage;
			}
		}

		// ALL turns off screen output so that the nested commands only buffer. The summary
		// assignment then replaces everything they buffered, so only one line appears. A failure
		// shows the step as well, for example "NG_3".
		if (cmdId == DutId.ALL) {
			this.mIsScreenOn = false;

			result = setAllSettings(data);

			if ("OK".equals(result)) {
				this.mBufferedResultMessage = "\nALL Command completed\n";
			} else {
				this.mBufferedResultMessage = "\nALL Command failed on " + result + "\n";
			}

			this.mIsScreenOn = true;
		} else {
			try {
				if( mWLService != null ) {
					Parcel request = Parcel.obtain();
					Parcel reply = Parcel.obtain();

					// Request layout: interface token, the DutId ordinal, then the data string.
					// Transaction code 1 is used for every command, and the reply is a single
					// string. Both parcels are recycled in finally, even when transact throws.
					request.writeInterfaceToken("android.wifi.IWlanDutService");
					request.writeInt(cmdId.ordinal());
					request.writeString(data);

					try {
						mWLService.transact(1, request, reply, 0);
						result = reply.readString();
					} finally {
						request.recycle();
						reply.recycle();
					}

				} else {
					Log.e(TAG, "Can not get WLService");
				}
			} catch(RemoteException ex) {
				Log.e(TAG, "Fail to operate WLService");
			}

			Log.i(TAG, "After Execute DUT Command!!! result : "+ result);

			String msgStr = "\n" + cmdId;

			if (result.equals("NG")) {
				if ( cmdId == DutId.JN ||  cmdId == DutId.JN2G ||  cmdId == DutId.JN5G) {
					msgStr += " - Fail to join [" + data + "]"+ "\n\n";
				} else {
					msgStr += " Command failed" + "\n";
				}
			} else {
				// The on-screen line shows the raw count. The count is padded to six digits only
				// afterwards, so only the returned value has the padding; "42" becomes "0000" +
				// "42".
				if (cmdId == DutId.RG || cmdId == DutId.RE) {
					msgStr += " frame count : " + result + '\n';

					// Zero-pad the frame count to six digits
					if (result.length() < 6) {
						result = ("000000").substring(0, 6 - result.length()) + result;
					}
					Log.e(TAG, "frame count : " + result);
				}

				if ( cmdId == DutId.JN ||  cmdId == DutId.JN2G ||  cmdId == DutId.JN5G) {
					msgStr += " - join to [" + data + "] successfully" + "\n";
				} else {
					msgStr += " Command completed" + "\n";
				}
			}

			// Output is always added to the buffer first. It is flushed below only when the screen
			// is on, so an ALL run keeps its lines until its own summary replaces them.
			this.mBufferedResultMessage += msgStr;
		}

		if (this.mIsScreenOn) {
			Message msg = new Message();
			msg.what = EVENT_GUI_UPDATE;
			msg.obj = this.mBufferedResultMessage;
			myGUIUpdateHandler.sendMessage(msg);
			this.mBufferedResultMessage = "";
		}

		return result;
	}

	/**
	 * Expects exactly nine comma-separated values in the order SB, CH, SA, DR, SP, BI, PL, BW, TG,
	 * and sends them after OD. Any other count returns plain "NG". A failing step returns "NG_"
	 * plus its 0-based index, OD being step 0; for example, a failed SA gives "NG_3".
	 */
	private String setAllSettings(String data) {
		int stepToFail = 9;

		String[] command = data.split(",");

		String result = "NG";

		if (command.length != 9) {
			Log.e(TAG, "Set AllSettings failed - The number of parameter was invalid!"); 
			return result;
		}

		int step = 0;
		
		// Single-pass block: each failure records the current step and breaks, and reaching the
		// end sets "OK".
		while(true) {

			if (!dutCommand(DutId.OD, "0").equals("OK")) {	// Open Device
				stepToFail = step;
				break;
			}

			step++;

			if (dutCommand(DutId.SB, command[0]).equals("OK")) {		// Set Band
				Log.d(TAG, "2.Set Band - OK");
			} else {
				stepToFail = step;
				break;
			}

			step++;
			
			if (dutCommand(DutId.CH, command[1]).equals("OK")) {	// Set Channel
				Log.d(TAG, "3.Set Channel - OK");
			} else {
				stepToFail = step;
				break;
			}

			step++;

			if (dutCommand(DutId.SA, command[2]).equals("OK")) {		// Set Antenna
				Log.d(TAG, "10.Set Antenna - OK");
			} else {
				stepToFail = step;
				break;
			}

			step++;

			if (dutCommand(DutId.DR, command[3]).equals("OK")) {		// Set Data Rate
				Log.d(TAG, "4.Set Data Rate - OK");
			} else {
				stepToFail = step;
				break;
			}

			step++;

			if (dutCommand(DutId.SP, command[4]).equals("OK")) {		// Set Preamble or Short Guard Interval
				Log.d(TAG, "5.Set Preamble or Short Guard Interval - OK");
			} else {
				stepToFail = step;
				break;
			}

			step++;

			if (dutCommand(DutId.BI, command[5]).equals("OK")) {		// Set Burst Interval
				Log.d(TAG, "6.Set Burst Interval - OK");
			} else {
				stepToFail = step;
				break;
			}

			step++;

			if (dutCommand(DutId.PL, command[6]).equals("OK")) {		// Set PayLoad
				Log.d(TAG, "7.Set PayLoad - OK");
			} else {
				stepToFail = step;
				break;
			}

			step++;

			if (dutCommand(DutId.BW, command[7]).equals("OK")) {		// Set BandWidth
				Log.d(TAG, "8.Set BandWidth - OK");
			} else {
				stepToFail = step;
				break;
			}

			step++;

			if (dutCommand(DutId.TG, command[8]).equals("OK")) {		// Set Tx Gain
				Log.d(TAG, "9.Set Tx Gain - OK");
			} else {
				stepToFail = step;
				break;
			}

			result = "OK";
			break;
		}

		if ("NG".equals(result)) {
			result += "_" + stepToFail;
			Log.e(TAG, "Set AllSettings failed - NG on " + stepToFail); 
		}

		return result;
	}

	/**
	 * Polls a property until it equals desiredProp, giving "OK". trialNum is scaled by 10 and
	 * reads are 500 ms apart, so trialNum 5 means up to 50 reads over about 24.5 seconds. The
	 * values "failed" or "timeout" end the wait at once with "NG", and so does running out of
	 * reads.
	 */
	private String checkDriverResult(String propKey, String desiredProp, int trialNum) {
		String ret = "NG";

		for (int tryCount = trialNum*10; tryCount > 0; tryCount--)
		{
			String prop;
			// Keys starting with "vendor" are read through SemWifiManager, which turns null into
			// "". Others come from SystemProperties, so wlan.driver.status in onCreate takes the
			// second path.
			if (propKey.startsWith("vendor")) {
				prop = getVendorProperty(propKey);
			} else {
				prop = SystemProperties.get(propKey);
			}
			Log.d(TAG, propKey + " : " + prop);

			if (prop.equals(desiredProp)) {
				ret = "OK";
				break;
			} else if (prop.equals("failed") || 
					prop.equals("timeout")) {
				break;
			}

			// No sleep after the last try
			if (tryCount == 1) {
				break;
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) { }
		}

		return ret;
	}

	/**
	 * Starts an init service only when it is not already running, and returns true at once in that
	 * case. If it is running, the method waits up to 10 × 500 ms for it to stop, then gives up and
	 * returns false without starting it. DriverHandler relies on mfgloader having exited between
	 * calls.
	 */
	private boolean startService(String serviceName) {
		for (int tryCount = 10; tryCount > 0; --tryCount) {
			if (!"running".equals(SystemProperties.get("init.svc." + serviceName))) {
				SystemService.start(serviceName);
				return true;
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e){
			}
		}

		Log.e(TAG, "Can't start service because " + serviceName + " is running");
		return false;
	}

	private String getCidInfoFromFile() {
		return mSemWifiManager.getWifiCid();
	}
	/**
	 * onCreate uses this string for chip detection: "DHD_ver" sets brcmwlan and "QCA6391" sets
	 * qca6391wlan. A null result sets neither.
	 */
	private String getWifiVerFromFile() {
		return mSemWifiManager.getWifiVersions();
	}
	
	/**
	 * get specific property relative to WLAN from system
	 * 
	 * @param propKey
	 *            name of property to get
	 * @return value of property
	 */

	private String getVendorProperty(String propKey) {
		// A null property comes back as "", so checkDriverResult can call equals on it safely.
		String prop = this.mSemWifiManager.getVendorWlanDriverProp(propKey);
		if (prop == null) {
			return "";
		}

		Log.d(TAG,"get properties: " + propKey + " "+ prop);
		return prop;
	}

	private boolean setVendorProperty(String propKey, String propValue) {
		return this.mSemWifiManager.setVendorWlanDriverProp(propKey, propValue);
	}
	
	/**
	 * Runs on the "Command Handler Thread" and runs commands one at a time. mCurrentCmd holds the
	 * command in progress, with INVALID meaning idle. Driver-changing commands stay current until
	 * DriverHandler answers with EVENT_DRIVER_STATUS; all other commands reply and return to idle
	 * before the next message is handled.
	 */
	private class CommandHandler extends Handler {
		private CommandArgs mCurrentCmd = new CommandArgs();
		
		public CommandHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent();

			switch (msg.what) {
			case EVENT_COMMAND_RECEIVED:
				// Commands can arrive after the wake lock was released, for example after a CD
				// while no driver was loaded, so it is taken again before any work.
				if (!mWakeLock.isHeld()) {
					mWakeLock.acquire();
					Log.e(TAG, "onReceive [" + mWakeLock + "]");
				}

				intent.setAction(WIFI_TEST_RESPONSE);

				CommandArgs args = (CommandArgs) msg.obj;
				intent.putExtra("CMDID", args.cmdId.ordinal());

				Log.d(TAG, "mCurrentCmd.cmdId : <" + mCurrentCmd.cmdId + ">, " + 
						"args.cmdId : <" + args.cmdId + ">");
				Log.d(TAG, "mFirmware : <" + mFirmware + ">");

				// CD or NU with no driver loaded needs no work: the reply is OK at once and the
				// wake lock is released, because the session has ended.
				if ((args.cmdId == DutId.CD 
						|| args.cmdId == DutId.NU) && mFirmware == FWMode.NotSet) {
					intent.putExtra("S_DATA", "OK");
					sendBroadcast(intent);
					Log.i(TAG, "Sent response intent: " + "OK");

					mWakeLock.release();
					Log.d(TAG, "release wakelock by " + args.cmdId + " [" + mWakeLock + "]");
					break;
				} else if (mCurrentCmd.cmdId == args.cmdId && args.cmdId != DutId.INVALID) {
					Log.i(TAG, "Skip Command : Command ID <" + args.cmdId + "> is already running");
					break;
				} else if (mCurrentCmd.cmdId != DutId.INVALID || args.cmdId == DutId.INVALID || 
						(mFirmware == FWMode.NotSet && args.cmdId != DutId.OD && args.cmdId != DutId.NF)) {
					Log.e(TAG, "Wrong Wlan Test Command.");
					intent.putExtra("S_DATA", "NG");
					sendBroadcast(intent);
					Log.i(TAG, "Sent response intent: " + "NG");
					break;
				}

				// From here on this command is current, and later rewrites of args.cmdId also
				// change mCurrentCmd, because both refer to the same object.
				mCurrentCmd = args;

				// OD with no driver loads the test driver, and OD on the normal driver swaps to
				// test; both return early and reply through EVENT_DRIVER_STATUS. OD with the test
				// driver already up falls through and is sent to the service directly. NF mirrors
				// this for the normal driver.
				if (args.cmdId == DutId.OD) {
					if (mFirmware == FWMode.NotSet) {
						Message msg2 = new Message();
						msg2.what = EVENT_LOAD_DRIVER;
						msg2.obj = "test";
						setVendorProperty("vendor.wlandriver.mode", "test");
						mDriverHandler.sendMessage(msg2);
						break;
					} else if (mFirmware == FWMode.NormalMode) {
						Message msg2 = new Message();
						msg2.what = EVENT_CHANGE_DRIVER;
						msg2.obj = "test";
						setVendorProperty("vendor.wlandriver.mode", "test");
						mDriverHandler.sendMessage(msg2);
						break;
					} 
				} else if (args.cmdId == DutId.NF) {
					if (mFirmware == FWMode.NotSet) {
						Message msg2 = new Message();
						msg2.what = EVENT_LOAD_DRIVER;
						msg2.obj = "normal";
						setVendorProperty("vendor.wlandriver.mode", "normal");
						mDriverHandler.sendMessage(msg2);
						break;
					} else if (mFirmware == FWMode.TestMode) {
						Message msg2 = new Message();
						msg2.what = EVENT_CHANGE_DRIVER;
						msg2.obj = "normal";
						setVendorProperty("vendor.wlandriver.mode", "normal");
						mDriverHandler.sendMessage(msg2);

						break;
					}
				} else if (args.cmdId == DutId.SB) {
					// Only data "1" counts as 2.4 GHz. This flag chooses whether DR adjusts the
					// wait times and whether the Bluetooth path below is used.
					if ("1".equals(args.data)) {
						is24G = true;
					} else {
						is24G = false;
					}
				} else if (args.cmdId == DutId.DR) {
					// Wait times change only on 2.4 GHz and only for rate data "6", "06" or "22";
					// other rates keep the previous values.
					if (is24G) {
						String dataRate = args.data;

						Log.d(TAG, "Set Data Rate " + dataRate);

						if ("06".equals(dataRate) || "6".equals(dataRate)) {
							if (brcmwlan) {
								txWaitTime = 4000;
							} else {
								txWaitTime = 3000;
								rxWaitTime = 3000;
							}
						} else if ("22".equals(dataRate)) {
							if (brcmwlan) {
								txWaitTime = 3000;
							} else {
								txWaitTime = 6000;
								rxWaitTime = 1000;
							}
						} 
					} else {
						Log.d(TAG, "DUT is set 5G. Do not change Wait Time");
					}
				}

				// In "bt" factory mode on other chips, TS is run here as a timed sequence: TS, a
				// sleep of txWaitTime, then TP and RS, each broadcast, with Bluetooth page scan
				// off in between. isBtTest then makes the general path below skip resending the
				// command.
				if (!brcmwlan && !mtkwlan && "bt".equals(testType)) {
					if (is24G && mBluetoothAdapter.isEnabled()) {
						Log.d(TAG, "Command through Bluetooth");
						Log.d(TAG, "Tx Wait Time is " + txWaitTime);
						if (args.cmdId == DutId.TS) {
							Log.d(TAG, "Tx Wait Time is " + txWaitTime);
							isTxTestPassed = true;
							intent.putExtra("S_DATA", dutCommand(args.cmdId, args.data));
							sendBroadcast(intent);
							if (mBluetoothAdapter.isEnabled()) {
								Log.e(TAG, "Tx Start command is received. BT Page Scan off");
								mBluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
							}
							try { Thread.sleep(txWaitTime); } catch (InterruptedException e){}
							intent.putExtra("S_DATA", dutCommand(DutId.TP, "0"));
							sendBroadcast(intent);
							intent.putExtra("S_DATA", dutCommand(DutId.RS, "0"));
							sendBroadcast(intent);
							try { Thread.sleep(1000); } catch (InterruptedException e){}

							if (mBluetoothAdapter.isEnabled()) {
								Log.e(TAG, "Rx Test is finished. BT Page Scan on");
								mBluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
							}
							// Under qca6391wlan, RS is run here with page scan off for rxWaitTime
							// milliseconds.
							isBtTest = true;
						} else if (args.cmdId == DutId.RS && !isTxTestPassed && qca6391wlan) {
							Log.d(TAG, "Rx Wait Time is " + rxWaitTime);
							intent.putExtra("S_DATA", dutCommand(args.cmdId, args.data));
							sendBroadcast(intent);

							if (mBluetoothAdapter.isEnabled()) {
								Log.e(TAG, "Rx Start command is received. BT Page Scan off");
								mBluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
							}
							try { Thread.sleep(rxWaitTime); } catch (InterruptedException e){}

							if (mBluetoothAdapter.isEnabled()) {
								Log.e(TAG, "Rx Test is finished. BT Page Scan on");
								mBluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
							}
							isBtTest = true;
						}
					}
				}
				// Cleared for every command, so the TS flag set above applies only within the same
				// message.
				isTxTestPassed = false;
				
				String response = "NG";

				// On these chips NU is replaced with CD, so it is sent to the service and then
				// unloads the driver. The reply's CMDID extra was set earlier from the original
				// ordinal.
				if (sprdwlan) {
					if (args.cmdId == DutId.NU) {
						Log.i(TAG, "SPRD Shuld use CD instead of NU");
						args.cmdId = DutId.CD;
					}
				}							
				if (mtkwlan) {
					if (args.cmdId == DutId.NU) {
						Log.i(TAG, "MTK Shuld use CD instead of NU");
						args.cmdId = DutId.CD;
					}
				}							

				// NF and NU are not sent to the service here; they reply "OK" or lead to a driver
				// unload below.
				if (args.cmdId != DutId.NF && args.cmdId != DutId.NU) {
					// MV is answered locally from the CID string: the prefix "sem" gives "0", and
					// any other, short or missing CID gives "1".
					if (args.cmdId == DutId.MV) {
						String cid_info = getCidInfoFromFile();
						if (cid_info != null && cid_info.length() >= 3) {
							Log.i(TAG, "cid_info = " + cid_info);
							if ("sem".equals(cid_info.substring(0, 3))) {
								response = "0";
							} else {
								response = "1";
							}
						} else {
							Log.e(TAG, "cid_info not written correctly");
							response = "1";
						}
					} else {
						if (args.cmdId == DutId.TS || args.cmdId == DutId.TP 
								|| args.cmdId == DutId.RS || args.cmdId == DutId.RP) {
							// The Bluetooth path above already ran this command and sent its
							// replies, so the command only goes back to idle here.
							if (isBtTest && is24G) {
								isBtTest = false;
								Log.i(TAG, " dutCommand() already finished. " + args.cmdId);
								mCurrentCmd.cmdId = DutId.INVALID;
								break;
							}								
						}
						response = dutCommand(args.cmdId, args.data);						
						Log.i(TAG, " dutCommand() Complete.");
					}
				} else {
					response = "OK";
				}

				// CD or NU with a driver loaded replies later: the unload result comes back as
				// EVENT_DRIVER_STATUS, and mCurrentCmd stays set until then so other commands are
				// refused meanwhile.
				if ((args.cmdId == DutId.CD || args.cmdId == DutId.NU) && mFirmware != FWMode.NotSet) {
					mDriverHandler.sendEmptyMessage(EVENT_UNLOAD_DRIVER);
				} else {
					intent.putExtra("S_DATA", response);
					sendBroadcast(intent);
					Log.i(TAG, "Sent response intent: " + response);
					mCurrentCmd.cmdId = DutId.INVALID;
				}

				break;

			case EVENT_DRIVER_STATUS:
				Log.d(TAG, "[EVENT_DRIVER_STATUS] mCurrentCmd.cmdId = " + mCurrentCmd.cmdId.toString());

				// A status with no current command, such as the manual-mode load from onCreate,
				// produces no reply.
				if (mCurrentCmd.cmdId != DutId.INVALID) {
					intent.setAction(WIFI_TEST_RESPONSE);
					intent.putExtra("CMDID", mCurrentCmd.cmdId.ordinal());

					String status = (String)msg.obj;

					// After a successful test-driver load, OD is still sent to the service, and
					// the reply carries its result instead of the load status.
					if (status.equals("OK") && mCurrentCmd.cmdId == DutId.OD) {
						status = dutCommand(DutId.OD, "0");
					}

					if (sprdwlan) {
						if (status.equals("OK") && mCurrentCmd.cmdId == DutId.NF) {
							status = dutCommand(DutId.OD, "0");
						}
					}

					if (mtkwlan) {
						if (status.equals("OK") && mCurrentCmd.cmdId == DutId.NF) {
							status = dutCommand(DutId.NF, "0");
						}
					}

					intent.putExtra("S_DATA", status);

					// For CD or NU the result is stored and the activity finishes. onPause then
					// sends the reply after its own teardown, so the sender hears back only once
					// the driver is down.
					if (mCurrentCmd.cmdId == DutId.CD || mCurrentCmd.cmdId == DutId.NU) {
						mDriverUnloadCmdId = mCurrentCmd.cmdId.ordinal();
						mDriverUnloadResult = status;
						mCurrentCmd.cmdId = DutId.INVALID;
						finish();
					} else {
						mCurrentCmd.cmdId = DutId.INVALID;
						sendBroadcast(intent);
						Log.i(TAG, "Sent response intent: " + status);	
					}
				}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	/**
	 * Swipe-to-dismiss works like back: it closes an open Tx or Rx panel and resets the layout's
	 * alpha to 1 so the status page is drawn fully, and it finishes the activity only from the
	 * status page.
	 */
	public SwipeDismissLayout.OnDismissedListener mOnSwipeDismissed =
			new SwipeDismissLayout.OnDismissedListener() {
		@Override
		public void onDismissed(SwipeDismissLayout layout) {
			if (absTxTest != null
					&& absRxTest != null
					&& linStatus != null) {
				if (absTxTest.getVisibility() == View.VISIBLE) {
					Log.d(TAG, "Dismiss TX Test");
					absTxTest.setVisibility(View.INVISIBLE);
					linStatus.setVisibility(View.VISIBLE);
					layout.setAlpha(1);
				} else if (absRxTest.getVisibility() == View.VISIBLE) {
					Log.d(TAG, "Dismiss RX Test");
					absRxTest.setVisibility(View.INVISIBLE);
					linStatus.setVisibility(View.VISIBLE);
					layout.setAlpha(1);
				} else if (linStatus.getVisibility() == View.VISIBLE) {
					Log.d(TAG, "Dismiss main layout");
					finish();	
				}
			} else  {
				finish();
			}
		}
	};

	/**
	 * Turns BLE scan-always-available off and records that it did so. recoveryBleScan in onDestroy
	 * then restores it only when this activity changed it.
	 */
	private void checkAndDisableBleScan() {
		if (Settings.Global.getInt(getContentResolver(), Settings.Global.BLE_SCAN_ALWAYS_AVAILABLE, 0) == 1) {
			Settings.Global.putInt(getContentResolver(), Settings.Global.BLE_SCAN_ALWAYS_AVAILABLE, 0);
			mShouldRestoreBleScan = true;
			Log.d(TAG, "ble_scan_always_enabled: 1 -> 0");
		}
	}

	private void recoveryBleScan() {
		if (mShouldRestoreBleScan) {
			Settings.Global.putInt(getContentResolver(), Settings.Global.BLE_SCAN_ALWAYS_AVAILABLE, 1);
			mShouldRestoreBleScan = false;
			Log.d(TAG, "ble_scan_always_enabled: 0 -> 1");
		}
	}

	/**
	 * Turns off the watch Wi-Fi setting and the Wi-Fi mediator for the test session. The previous
	 * Wi-Fi setting is saved, and "on" is assumed when none is stored, so enableWearWifiMediator
	 * can write it back.
	 */
	private void disableWearWifiMediator() {
		Log.d(TAG, "disableWearWifiMediator");

		mPreviousWifiSetting = Settings.System.getString(
                getContentResolver(), "clockwork_wifi_setting");
		if (mPreviousWifiSetting == null) {
			Log.d(TAG, "WIFI_SETTING_KEY:clockwork_wifi_setting no prev value ");
			mPreviousWifiSetting = "on"; //default value
		}		
		Settings.System.putString(getContentResolver(), "clockwork_wifi_setting", "off");

		int disableValue = Settings.Global.getInt(getContentResolver(),
                "cw_disable_wifimediator", 0);
		// The mediator flag is restored later only when it was 0 here, so a mediator that was
		// already disabled stays disabled.
		if (disableValue == 0) {
			Settings.Global.putInt(getContentResolver(), "cw_disable_wifimediator", 1);
			mShouldRestoreWearWifiMediator = true;
			Log.d(TAG, "cw_disable_wifimediator: 0 -> 1");
		}
	}

	private void enableWearWifiMediator() {
		Log.d(TAG, "enableWearWifiMediator");

		if (mShouldRestoreWearWifiMediator) {
			Settings.Global.putInt(getContentResolver(), "cw_disable_wifimediator", 0);
			mShouldRestoreWearWifiMediator = false;
			Log.d(TAG, "cw_disable_wifimediator: 1 -> 0");
		}
		// The saved Wi-Fi setting is written back on every onDestroy, whether or not the mediator
		// flag was changed.
		Settings.System.putString(getContentResolver(), "clockwork_wifi_setting", mPreviousWifiSetting);	
	}

	/**
	 * Binder for WlanDutService, taken from onCreate's polling loop. It stays null if the service
	 * never appeared, and dutCommand then returns NG for every command.
	 */
	private IBinder mWLService;
	private boolean mShouldRestoreWearWifiMediator = false;
	private boolean mShouldRestoreBleScan = false;
}
