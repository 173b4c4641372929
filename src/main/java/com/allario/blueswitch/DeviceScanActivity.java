/*
 * Lists nearby Bluetooth Low Energy devices and, when one is tapped, saves it as a relay device,
 * selects it and closes the screen. onCreate binds VSService and gets the Bluetooth adapter,
 * finishing early if BLE or an adapter is missing. It then sets up the banner ad area and billing,
 * and initAdapter creates the list adapter and runs the first scan. scanForDevices clears the
 * list, checks location service and permission on Android 6.0+, and runs a 10-second scan whose
 * callback fills DeviceListAdapter on the UI thread. The shared scanning flag tells both the
 * timeout runnable and onListItemClick whether a scan is still running, and ad visibility follows
 * the static BlueSwitchHelper.removeAdsPurchased flag that the billing callbacks update.
 */
package com.allario.blueswitch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.allario.blueswitch.billing.BillingHelper;
import com.allario.blueswitch.billing.BillingResult;
import com.allario.blueswitch.billing.Purchase;
import com.allario.blueswitch.billing.Inventory;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import model.RelayDevice;

public class DeviceScanActivity extends ListActivity {

    /**
     * Set in onCreate and read by scanForDevices to build the "package:" URI that opens this app's
     * system details page.
     */
    public static String packageName;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True from startLeScan until the 10-second timeout or a list click stops the scan; both check
     * it so that stopLeScan runs only for a running scan.
     */
    private boolean scanning;
    /**
     * Created in onCreate on the main thread, so the timeout runnable posted to it also runs on
     * the main thread and may touch views.
     */
    private Handler handler;
    private String tag = "DeviceScanActivity";
    private Button scanButton;
    ProgressBar progressBar;
    /**
     * Created in initAdapter; it must exist before scanForDevices or the scan callback run,
     * because both use it without a null check.
     */
    private DeviceListAdapter deviceAdapter;
    /**
     * Set by serviceConnection when the bind completes and cleared to null when the service
     * disconnects.
     */
    private VSService bluetoothLeService;
    RelativeLayout adContainer;
    AdView adView;

    LinearLayout topLayout;

    RelativeLayout privateBanner;
    ImageView privateBannerBadge;

    BillingHelper billingHelper;

    /*
     * 控制Adapter，
     * 有三个ArrayList保存Item数据
     * 一个getView方法
     * 取出集合中的数据
     * 一个addDevice添加集合
     * 一个clear清空集合
     */
    private class DeviceListAdapter extends BaseAdapter {
        /**
         * The three lists are kept index-aligned: addDevice appends to all three together and
         * clear empties all three, so index i in each refers to the same device.
         */
        private ArrayList<BluetoothDevice> devices;   //连接外设装箱
        private ArrayList<Integer> rssiValues;
        private ArrayList<byte[]> scanRecords;
        private LayoutInflater inflater = DeviceScanActivity.this.getLayoutInflater();

        //构造方法
        public DeviceListAdapter() {
            super();
            devices = new ArrayList();
            rssiValues = new ArrayList();
            scanRecords = new ArrayList();
        }

        //将设备加入ArrayList
        public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {   //传入
            // A device already in the list is skipped, so repeated scan reports for one device
            // keep the first RSSI and scan record and add no second row.
            if (!devices.contains(device)) {
                devices.add(device);
                rssiValues.add(rssi);
                scanRecords.add(scanRecord);
            }
        }

        //取出设备
        private BluetoothDevice getDevice(int position) {   //传出
            // No bounds check; positions come from list clicks and so lie within getCount.
            return devices.get(position);
        }

        //清空列表
        public void clear() {
            devices.clear();
            rssiValues.clear();
            scanRecords.clear();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, so ids change whenever clear empties the list.
            return position;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are inflated only when the ListView has no recycled view; a recycled view gets
            // its ViewHolder back from the tag instead of repeating findViewById.
            if (view == null) {
                view = inflater.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.addressText = view.findViewById(R.id.device_address);
                viewHolder.nameText = view.findViewById(R.id.device_name);
                //防止被回收，需要用一个方法将它保存起来
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            //list中取出设备
            BluetoothDevice device = devices.get(position);
            String deviceName = device.getName();
            // A null or empty advertised name shows the unknown-device string; the address row is
            // always filled.
            if (deviceName == null || deviceName.length() <= 0) {
                //未定义先写成unknow
                viewHolder.nameText.setText(R.string.unknown_device);
            } else {
                //不为空则设置为devicename
                viewHolder.nameText.setText(deviceName);
            }
            viewHolder.addressText.setText(device.getAddress());
            return view;
        }


    }

    //Device scan callback. 扫描回调
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // The scan callback may arrive off the main thread, so adding the device and notifying
            // the ListView are posted to the UI thread, where the adapter's lists are read.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceAdapter.addDevice(device, rssi, scanRecord);
                    deviceAdapter.notifyDataSetChanged();
                }
            });
        }
    };


    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothLeService = ((VSService.LocalBinder) service).getService();
            if (bluetoothLeService != null) {
                // If initialize fails the activity finishes; there is no return, so the following
                // log line still runs.
                if (!bluetoothLeService.initialize()) {
                    Log.e(tag, "Unable to initialize Bluetooth");
                    finish();
                }
                Log.d(tag, "mBluetoothLeService is okay");
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothLeService = null;
        }
    };

    /**
     * Starts a device scan when the scan button is clicked.
     *
     * @param view=ButtonScanView
     */
    public void onClickScan(View view) {
        // The button passes true so that a missing permission shows a dialog; the automatic first
        // scan from initAdapter passes false.
        scanForDevices(true);
    }


    /**
     * Closes this screen when the back button is clicked.
     *
     * @param view= View clear
     */
    public void onClickBack(View view) {
        finish();
    }


    /**
     * 清空列表后检查定位服务和定位权限，满足时扫描10秒，结果由DeviceListAdapter显示。
     * 缺少定位服务时弹出提示；缺少定位权限时只在showPermissionHint为true时弹出提示。
     *
     * @param showPermissionHint whether to show the permission hint dialog
     */
    private void scanForDevices(final boolean showPermissionHint) {
        // Asks for any missing location permission before each attempt; the answer arrives later,
        // so the checks below see the state from before this request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLocationPermissions();
        }

        // The list is emptied at the start of every attempt, even when the attempt then stops at a
        // dialog without scanning.
        deviceAdapter.clear();
        deviceAdapter.notifyDataSetChanged();
        //判断安卓版本有没有定位权限
        boolean requireLocation = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireLocation = true;
        }
        // On 6.0+ with location services off, a dialog offers the location settings screen and no
        // scan starts; below 6.0 this check is skipped.
        if (!BlueSwitchHelper.isLocationEnabled(this) && requireLocation) {
            //定位服务没有打开
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // If no activity handles the settings intent the exception is ignored
                            // and the dialog has already been dismissed.
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                }
            };

            new AlertDialog.Builder(this)
                    .setMessage(BlueSwitchHelper.getResourceString(R.string.Please_enable_location_service))
                    .setPositiveButton(BlueSwitchHelper.getResourceString(R.string.OK), listener).show();

        } else {
            //定位服务有打开 判断6.0及以上系统是否有定位权限，低版本跳过
            boolean hasLocationPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) : true;
            // Only fine location is checked here, although requestLocationPermissions asks for
            // coarse and fine.
            if (!hasLocationPermission) {
                if (showPermissionHint) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                try {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + DeviceScanActivity.packageName));
                                    startActivity(intent);
                                } catch (Exception e) {
                                }
                            }
                        }
                    };

                    new AlertDialog.Builder(this)
                            .setMessage(BlueSwitchHelper.getResourceString(R.string.Please_give_the_app_permission_to_use_location_service))
                            .setPositiveButton(BlueSwitchHelper.getResourceString(R.string.OK), listener).show();
                }
                // Without fine location the method returns before scanning whether or not the hint
                // dialog was shown; the button stays visible so the user can try again.
                return;
            }

            //开始搜索设备
            //spends 10 seconds to scanning device
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //超时后停止扫描
                    if (scanning) {
                        scanning = false;
                        bluetoothAdapter.stopLeScan(leScanCallback);
                        scanButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }, 10000); //10 seconds
            //界面处理
            scanButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            scanning = true;
            //调用类里的StartLe开始扫描。
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    private boolean hasPermission(String permission) {
        // checkSelfPermission exists only from API 23, so callers reach this only behind an
        // SDK_INT >= M check.
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void initAdapter() {
        //申请开启蓝牙权限
        // check if Bluetooth is enabled
        //检查蓝牙是否开启
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            try {
                // prepare for Bluetooth
                Intent intent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                //弹出要求开启蓝牙的系统弹框
                startActivityForResult(intent, 1);
            } catch (Exception er) {
            }
        }

        //setListAdapter将deviceAdapter添加到DeviceScanActivity中
        deviceAdapter = new DeviceListAdapter();
        setListAdapter(deviceAdapter); //deviceAdapter是ListAdapter实例
        //请求权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLocationPermissions();
        }
        //申请权限后进本地扫描方法
        scanForDevices(false);
    }


    private void requestLocationPermissions() {
        // Only permissions not yet granted are requested, under request code 111; when both are
        // granted no request is made.
        int hasCoarsePermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int hasFinePermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

        List<String> permissions = new ArrayList();

        if (hasCoarsePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (hasFinePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (permissions.isEmpty() == false) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), 111);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Denied or granted, this handler starts no scan; a new scan begins only from the scan
        // button.
        if (requestCode == 111) {
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
            }
        }
    }


    /**
     * Replaces the banner AdView with a fresh one in the same parent and layout params, then loads
     * an ad whose request depends on consent. It is called from onCreate and when the top layout
     * changes size.
     */
    private void refreshAdView() {
        try {
            // Nothing is rebuilt when the remove-ads purchase is recorded or there is no AdView;
            // updateAdVisibility still runs at the end.
            if (adView != null && !BlueSwitchHelper.removeAdsPurchased) {
                {
                    ViewGroup.LayoutParams rlp = adContainer.getLayoutParams();
                    // The cast requires adContainer to sit inside a LinearLayout; the height is
                    // the standard banner height converted to pixels for the current screen
                    // density.
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) rlp;
                    llp.height = AdSize.BANNER.getHeightInPixels(BlueSwitchHelper.appContext);
                    llp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    adContainer.setLayoutParams(llp);
                }

                // Parent and layout params are taken before removal so that the new view goes back
                // into the same place with the same rules.
                RelativeLayout parent = (RelativeLayout) adView.getParent();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adView.getLayoutParams();

                parent.removeView(adView);
                // The old view is destroyed before a new one takes its place in the field.
                adView.destroy();
                adView = null;

                adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));

                // The new view gets a fixed id, so it can be found by id after each rebuild.
                adView.setId(R.id.adViewMainActivity);
                adView.setLayoutParams(lp);

                parent.addView(adView);

                // A loaded ad hides the private banner; a failed load shows it in place of the ad.
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded() {
                        privateBanner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        privateBanner.setVisibility(View.VISIBLE);
                    }

                });

                AdRequest adRequest;

                {
                    // Any status but NON_PERSONALIZED gives a plain request, and only PERSONALIZED
                    // also reports consent to AppLovin. NON_PERSONALIZED adds the AdMob extra
                    // "npa"="1" and reports no consent to AppLovin.
                    if (ConsentInformation.getInstance(this).getConsentStatus() != ConsentStatus.NON_PERSONALIZED) {
                        if (ConsentInformation.getInstance(this).getConsentStatus() == ConsentStatus.PERSONALIZED) {
                            AppLovinPrivacySettings.setHasUserConsent(true, this);
                        }

                        adRequest = new AdRequest.Builder().build();
                    } else {
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");

                        AppLovinPrivacySettings.setHasUserConsent(false, this);

                        adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                    }
                }

                adView.loadAd(adRequest);
            }
        } catch (Exception e) {
        }

        // Runs even when the rebuild above threw, so container visibility still follows the
        // purchase flag.
        updateAdVisibility();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before any dialog might need it to build the app settings URI.
        DeviceScanActivity.packageName = getApplicationContext().getPackageName();
        // Initialized before any BlueSwitchHelper.getResourceString call below.
        BlueSwitchHelper.setContext(getApplicationContext());
        handler = new Handler();
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_scan); //刷新界面

        scanButton = findViewById(R.id.buttonScan);
        progressBar = findViewById(R.id.progressBarPleaseWait);
        progressBar.setVisibility(View.INVISIBLE);

        //开启Service
        Intent gattServiceIntent = new Intent(this, VSService.class);
        //把这个服务显示开启
        Log.d(tag, "Try to bindService=" + bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE));
        //检测设备是否是蓝牙4.0

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 初始化蓝牙适配器   获取BluetoothAdapter
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // 检查设备是否支持蓝牙
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        MobileAds.initialize(getApplicationContext(), BlueSwitchHelper.getResourceString(R.string.admob_app_id));

        adContainer = findViewById(R.id.adViewContainer);
        adView = findViewById(R.id.adViewDeviceScanActivity);

        privateBanner = findViewById(R.id.privateBannerDeviceScanActivity);
        privateBannerBadge = findViewById(R.id.privateBannerImageViewBadgeDeviceScanActivity);

        // Sets initial visibility from the purchase flag; setupBilling and the purchase callbacks
        // apply it again later.
        if (BlueSwitchHelper.removeAdsPurchased) {
            adContainer.setVisibility(View.GONE);
        } else {
            adContainer.setVisibility(View.VISIBLE);
        }

        // The badge drawable's name is stored in a string resource and turned into a drawable id
        // within this package.
        int resourceId = getResources().getIdentifier(BlueSwitchHelper.getResourceString(R.string.private_ad_badge_image_name), "drawable", getPackageName());
        Drawable drawable = getResources().getDrawable(resourceId);

        if (drawable != null) {
            privateBannerBadge.setImageDrawable(drawable);
        }

        // End : Init ad banner.
        topLayout = findViewById(R.id.linearLayoutTop);

        // Refreshes the banner only when the top layout really changes size from an earlier
        // non-zero size to one larger than 20 px each way. The first layout, with an old size of
        // 0, is skipped because onCreate already refreshes; rotating from 1080x1920 to 1920x1080
        // passes every check and refreshes.
        topLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int oldWidth = oldRight - oldLeft;
                int oldHeight = oldBottom - oldTop;

                if (view.getWidth() == oldWidth && view.getHeight() == oldHeight) {
                    return;
                }

                if (view.getWidth() <= 20) {
                    return;
                }

                if (view.getHeight() <= 20) {
                    return;
                }

                if (oldWidth <= 0) {
                    return;
                }

                if (oldHeight <= 0) {
                    return;
                }

                refreshAdView();
            }
        });

        // initAdapter starts the first scan; the banner is refreshed after it.
        initAdapter();
        refreshAdView();

        // Base64-encoded public key of the app at Google Play
        billingHelper = new BillingHelper(this,
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Billing is set up last, once all ad views are found, because its callbacks change ad
        // visibility.
        setupBilling();
    }

    /**
     * Billing setup finishes asynchronously. Visibility is applied now from the current removeAdsPurchased
     * flag, and again after the purchase query through purchaseFinishedListener. If setup fails,
     * removeAdsPurchased is set to false.
     */
    private void setupBilling() {
        // startSetup finishes asynchronously, so updateAdVisibility below uses the flag as it
        // stands now; the purchase query applies it again later.
        try {
            billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    try {
                        if (!result.isSuccess()) {
                            Log.d("IabHelper", "In-app Billing setup failed: " + result);
                            // A failed setup treats ads as not removed, so the container is shown
                            // when visibility is next updated.
                            BlueSwitchHelper.removeAdsPurchased = false;
                        } else {
                            Log.d("IabHelper", "In-app Billing is set up OK");

                            // On success the known SKUs are queried and each result goes through
                            // purchaseFinishedListener, which records it and updates visibility.
                            billingHelper.queryPurchases(BlueSwitchHelper.getSkuList(), purchaseFinishedListener);
                        }
                    } catch (Exception ex) {

                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            updateAdVisibility();
        } catch (Exception ex) {

        }
    }

    /**
     * With the purchase flag set, both the container and the AdView are hidden; without it only
     * the container is shown again, and the AdView's own visibility is not restored.
     */
    private void updateAdVisibility() {
        if (BlueSwitchHelper.removeAdsPurchased) {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }

            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } else {
            if (adContainer != null) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Billing setup runs again before the purchase flow, which is started for the remove-ads SKU
     * with request code 3. Any exception shows the internet-required alert instead.
     */
    public void buttonIapRemoveAdsClicked(View v) {
        try {
            setupBilling();
            billingHelper.launchPurchaseFlow(this,
                    "com.allario.blueswitch.removeads",
                    3,
                    queryInventoryListener,
                    "Image Size Remove Ads");
        } catch (Exception ex) {
            BlueSwitchHelper.showAlert(this, "", BlueSwitchHelper.getResourceString(R.string.An_Internet_connection_is_required_to_unlock_this_function));
            ex.printStackTrace();
        }
    }

    /**
     * When the purchase flow reports back, purchases are queried again so the remove-ads state
     * comes from the purchase list and not from this single result.
     */
    BillingHelper.QueryInventoryListener queryInventoryListener = new BillingHelper.QueryInventoryListener() {

        @Override
        public void onQueryInventoryFinished(BillingResult result,
                      Inventory inventory) {
            try {
                billingHelper.queryPurchases(BlueSwitchHelper.getSkuList(),
                        purchaseFinishedListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result,
                      Purchase purchase) {
            // BlueSwitchHelper.handlePurchase records the outcome, and updateAdVisibility then
            // reads the updated flag.
            BlueSwitchHelper.handlePurchase(result, purchase);
            // Visibility is refreshed after BlueSwitchHelper.handlePurchase has handled the result.
            updateAdVisibility();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets each activity result first; results it does not handle, such as
        // the Bluetooth enable request with code 1, go to the superclass.
        try {
            // Pass on the activity result to the helper for handling
            if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // unbindService throws IllegalArgumentException when no binding is registered, so the call
        // is wrapped and the error only logged.
        try {
            //Try to unbind service
            unbindService(serviceConnection);
        } catch (Exception e) {
            Log.d("e", "e:" + e);
        }
        super.onStop();
        super.onDestroy();
    }

    public void onClickPrivateBanner(View v){
        try {
            // Opens the private banner's URL from a string resource in a browser; if no activity
            // can open it, the exception is ignored.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(BlueSwitchHelper.getResourceString(R.string.private_banner_url)));
            startActivity(browserIntent);
        } catch (Exception ex) {

        }
    }


    /**
     * Saves the clicked device to the device list, selects it and closes this screen.
     *
     * @param l
     * @param v
     * @param position   = position of the device in the list
     * @param id
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position comes from the ListView, so it indexes the same devices list that getView
        // drew.
        final BluetoothDevice device = deviceAdapter.getDevice(position);
        if (device == null) return; //如果设备为空则退出即不能连接

        String deviceName = null;
        //mac address
        String deviceAddress = device.getAddress();
        System.out.println("我们自己的设备的地址"+deviceAddress);

        deviceName = device.getName();

        String mac = device.getAddress();
        // A running scan is stopped at once; the pending timeout then finds scanning false and
        // does nothing.
        if (scanning) {
            //停止扫描
            bluetoothAdapter.stopLeScan(leScanCallback);
            scanning = false;
        }

        // Only a device with a non-empty address is saved; otherwise the screen stays open and the
        // scan remains stopped.
        if (deviceAddress != null && !deviceAddress.equals("")) {
            // A null result from loadDevices is replaced by an empty list, so the first saved
            // device starts a new list.
            List<RelayDevice> list = BlueSwitchHelper.loadDevices();

            if (list == null) {
                list = new ArrayList<RelayDevice>();
            }

            if (deviceName == null) {
                deviceName = "";
            }

            // The device name fills both name arguments, and a null name has already been changed
            // to "".
            RelayDevice config = new RelayDevice(deviceName, deviceName, mac);
            int relayCount = 8;

            // The relay count comes from the device name. "2" is tested before "4", so "Relay 24"
            // gives 2 relays, "Relay 4" gives 4, and a name with neither digit (or an empty one)
            // gives 8.
            if (deviceName.contains("2")) {
                relayCount = 2;
            } else if (deviceName.contains("4")) {
                relayCount = 4;
            } else {
                relayCount = 8;
            }

            config.setRelayCount(relayCount);
            // The device is appended without checking for an existing entry, so picking the same
            // device twice stores it twice.
            list.add(config);

            BlueSwitchHelper.saveDevices(list);
            // The selected index is the new last entry: if the list holds 3 devices after the add,
            // index 2 is saved.
            BlueSwitchHelper.savePreferenceInt("SelectedBleDeviceIndex", list.size() - 1);

            finish();
        }
    }

    /**
     * Caches a row's two TextViews in its tag, so recycled rows in getView skip findViewById.
     */
    static class ViewHolder {
        TextView nameText;
        TextView addressText;
    }
}
