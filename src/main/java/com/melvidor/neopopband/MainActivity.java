/*
 * Drives the band's main screen: it binds to BleService, listens for its broadcasts, and turns the
 * form fields into a series of command packets sent over BLE. A send is a small state machine
 * shared by sending, commandStep, chunkIndex and idleCount. onSendClicked only arms it. Each
 * packet later received from the band passes through onReadData into handleIncomingData, which
 * advances the step on a matching ACK and writes the next command via sendNextCommand. Packets
 * over 20 bytes are split by sendChunked and paced with the shared handler, while received packets
 * outside a send are parsed as battery reports whose layout depends on protocolVersion.
 */
package com.melvidor.neopopband;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvidor.neopopband.ble.gatt.BleGattClient;
import com.melvidor.neopopband.ble.scanner.NamedScanFragment;
import com.melvidor.neopopband.ble.scanner.ScanFragment;
import com.melvidor.neopopband.ble.service.BleService;
import com.melvidor.neopopband.font.PatternEncoder;
import com.melvidor.neopopband.preference.AppPreferences;
import com.melvidor.neopopband.system.DeviceUtils;
import com.melvidor.noepopband_20180706.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Also serves as the listener for both scan dialogs, which hand back the chosen address for the
 * binder to connect to.
 */
public class MainActivity extends AppCompatActivity
        implements NamedScanFragment.NamedScanListener, ScanFragment.ScanListener {

    // ══════════════════════════════════════════════════════════════
    //  상태 변수
    // ══════════════════════════════════════════════════════════════
    private boolean bluetoothOn = false;
    /**
     * Null only on a device without Bluetooth, in which case onCreate finishes before binding or
     * building any views.
     */
    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * Set in onServiceConnected and cleared on service loss or unbind; each use checks it for null
     * because clicks and broadcasts can arrive while it is unset.
     */
    private BleService.BleBinder bleBinder = null;
    /**
     * Comes from the connection broadcast, or from the binder when a live connection is restored;
     * the connect and disconnect log lines print it.
     */
    private String deviceName = null;
    private String pendingAddress = null;

    // 펌웨어 프로토콜 버전
    private int protocolVersion = 1;

    /**
     * -1 means no valid battery packet since the last disconnect; openSettings forwards battery
     * extras only when this is 0 or more.
     */
    private int batteryPercent = -1;
    /**
     * Millivolts from the same battery packet, built from two bytes with the low byte first; reset
     * to 0 together with batteryPercent.
     */
    private int batteryMv = 0;

    // ══════════════════════════════════════════════════════════════
    //  UI 컴포넌트
    // ══════════════════════════════════════════════════════════════

    private Button connectButton   = null;
    private Spinner patternSpinner = null;
    private EditText messageField  = null;
    private EditText ownerNameField = null;
    private EditText petNameField  = null;
    private EditText phoneField = null;
    private EditText rfidField = null;
    private Button sendButton      = null;
    /**
     * Read from preferences on each resume; while false, appendLog drops messages instead of
     * adding them to the hidden list.
     */
    private boolean logVisible = true;
    private ListView logList       = null;
    private ArrayAdapter<String> logAdapter = null;
    private PatternEncoder patternEncoder = null;

    // ACK 대기 상태 변수
    private boolean sending = false;
    /**
     * Steps past 4 continue as 5 pet name, 6 phone number, 7 RFID and 8 END. A step only advances
     * when the band ACKs the previous command, and 0 also means no transfer is running.
     */
    private int commandStep = 0;  // 현재 어떤 명령을 보내야 하는지 (0:IDLE, 1:START, 2:패턴, 3:메시지, 4:이름 ...)
    /**
     * Non-zero while a long packet is still being written in 20-byte pieces; handleIncomingData
     * sends nothing new until it is back at 0.
     */
    private int chunkIndex = 0;   // Chunking 분할 상태
    /**
     * Counts packets handled during a send since the last expected ACK; an expected ACK zeroes it
     * and the write that follows bumps it to 1.
     */
    private int idleCount = 0;    // 타임아웃 방지용 카운터

    // 뒤로가기 처리
    private ExitHandler exitHandler = null;

    // ══════════════════════════════════════════════════════════════
    //  UI 이벤트 핸들러 (Button)
    // ══════════════════════════════════════════════════════════════
    /**
     * Send 버튼 핸들러(펌웨어 통신 프로그램) START -> 패턴 전송 -> 메시지 전송 -> 소유자 이름 전송 -> 애완동물 이름 전송 -> 휴대전화 번호
     * 전송 -> RFID 전송 -> END 순서
     */
    private void onSendClicked() {
        // Ignored unless a connection is up. Clicking again while commandStep is not 0 keeps the
        // current step, chunk position and counter, so a running transfer is not restarted.
        if (bleBinder != null && bleBinder.isConnected()) {
            sending = true;
            // Each field's window token is passed so the soft keyboard closes whichever input had
            // it open.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(ownerNameField.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(petNameField.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(rfidField.getWindowToken(), 0);
            // 리스너를 붙이지 않고 상태만 변경하여 펌웨어의 응답을 기다립니다.
            if (commandStep == 0) {
                commandStep = 1; // START COMMAND 부터 시작
                chunkIndex = 0;
                idleCount = 0;
            }
        }
    }

    /**
     * The app-specific actions arrive through LocalBroadcastManager, where bindBleService
     * registers this filter.
     */
    private static IntentFilter createReceiverFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.melvidor.noepopband.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.melvidor.noepopband.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("com.melvidor.noepopband.DEVICE_READY");
        intentFilter.addAction("com.melvidor.noepopband.BROADCAST_READ_DATA");
        intentFilter.addAction("com.melvidor.noepopband.BROADCAST_RSSI_VALUE");
        intentFilter.addAction("com.melvidor.noepopband.BROADCAST_BATTERY");
        intentFilter.addAction("com.melvidor.noepopband.BROADCAST_ERROR");
        return intentFilter;
    }

    /**
     * One receiver handles both the local broadcasts and the system Bluetooth broadcast; both are
     * delivered on the main thread, so each case may touch the views directly.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {

                // ── 블루투스 ON/OFF ───────────────────────────────────
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Turning-on and turning-off count as on and off, so controls are disabled as
                    // soon as Bluetooth starts shutting down; any other state leaves bluetoothOn
                    // unchanged.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                        case BluetoothAdapter.STATE_ON:
                        case BluetoothAdapter.STATE_TURNING_ON:
                            bluetoothOn = true;
                            break;
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            bluetoothOn = false;
                            break;
                    }
                    Log.d("band_dev", "BT Changed 222 : " + (bluetoothOn ? "On" : "Off"));
                    setControlsEnabled(bluetoothOn, bleBinder != null && bleBinder.isConnected());
                    break;
                // ── 연결 상태 변화 ────────────────────────────────────────────
                case "com.melvidor.noepopband.BROADCAST_CONNECTION_STATE":
                    // A missing state extra is handled as a disconnect.
                    switch (intent.getIntExtra(
                            "com.melvidor.noepopband.EXTRA_CONNECTION_STATE",
                            BleService.STATE_DISCONNECTED)) {

                        // Only the button text changes here; the input fields stay disabled until
                        // DEVICE_READY enables them.
                        case BleService.STATE_CONNECTED:
                            deviceName = intent.getStringExtra("com.melvidor.noepopband.EXTRA_DEVICE_NAME");
                            showDisconnectButton();
                            break;

                        // onDeviceDisconnected logs the old deviceName before it is cleared here.
                        case BleService.STATE_DISCONNECTED:
                            onDeviceDisconnected();
                            deviceName = null;
                            break;
                    }
                    break;

                // ── 서비스 발견 ───────────────────────────────────────────
                case "com.melvidor.noepopband.BROADCAST_SERVICES_DISCOVERED":
                    // A missing flag counts as the required service being absent.
                    if (intent.getBooleanExtra("com.melvidor.noepopband.EXTRA_SERVICE_PRIMARY", false))
                        onPrimaryServicesFound();
                    else
                        onRequiredServiceMissing();
                    break;

                // ── 디바이스 준비 완료 ────────────────────────────────────────
                case "com.melvidor.noepopband.DEVICE_READY":
                    onDeviceReady();
                    break;

                // ── 수신 데이터 ───────────────────────────────────────────────
                case "com.melvidor.noepopband.BROADCAST_READ_DATA":
                    byte[] data = intent.getByteArrayExtra("com.melvidor.noepopband.EXTRA_READ_DATA");
                    if (data != null)
                        onReadData(data);
                    break;

                case "com.melvidor.noepopband.BROADCAST_RSSI_VALUE":
                    break;
                // ── 배터리 ────────────────────────────────────────────────────
                case "com.melvidor.noepopband.BROADCAST_BATTERY":
                    // This value goes to updateBattery and is not stored; batteryPercent is set
                    // only by parsing battery packets in handleIncomingData.
                    int percent = intent.getIntExtra("com.melvidor.noepopband.EXTRA_SERVICE_BATTERY_PERCENT", 0);
                    updateBattery(true, percent);
                    break;

                // ── 오류 ──────────────────────────────────────────────────────
                case "com.melvidor.noepopband.BROADCAST_ERROR":
                    String message = intent.getStringExtra("com.melvidor.noepopband.EXTRA_ERROR_MESSAGE");
                    int errorCode = intent.getIntExtra("com.melvidor.noepopband.EXTRA_ERROR_CODE", 0);
                    logError(message, errorCode);
                    break;
            }
        }
    };

    // ══════════════════════════════════════════════════════════════
    //  연결 및 서비스 바인딩
    // ══════════════════════════════════════════════════════════════

    private void showScanFragment(UUID uuid) {
        // Opens the device picker filtered by the service UUID; both pickers share the same
        // fragment tag.
        Log.d("band_dev", "Filter : " + uuid.toString());
        ScanFragment fragment = ScanFragment.newInstance(uuid);
        fragment.show(getSupportFragmentManager(), "scan_fragment");
    }

    /**
     * Like showScanFragment, but also passes the remembered address to the named scan dialog.
     */
    private void showNamedScanFragment(UUID uuid, String addr) {
        Log.d("band_dev", "Filter : " + uuid.toString());
        NamedScanFragment fragment = NamedScanFragment.newInstance(uuid, addr);
        fragment.show(getSupportFragmentManager(), "scan_fragment");
    }

    /**
     * Restores UI state when the activity binds to a service that already holds a connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bleBinder = (BleService.BleBinder) iBinder;
            Log.d("MainActivity", "onServiceConnected");
            Log.d("MainActivity", "onServiceConnected  bleBinder.isConnected() = " + bleBinder.isConnected());

            // 이미 서비스에 붙어 있는 연결이 있으면 복원
            if (bleBinder.isConnected()) {
                // A connection that outlived an earlier binding is restored without waiting for
                // DEVICE_READY: name, controls and protocol version are copied from the binder.
                deviceName = bleBinder.getDeviceName();
                setControlsEnabled(bluetoothOn, true);
                updateDeviceName(bleBinder.getDeviceName());
                protocolVersion = bleBinder.getProtocolVersion();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Runs when the service connection is lost unexpectedly; the state is reset so no
            // later call uses the stale binder.
            Log.d("MainActivity", "Activity disconnected from the service");
            deviceName = null;
            connectButton.setText(R.string.connect);
            bleBinder = null;
        }
    };

    /**
     * startService keeps the service running on its own, and bindService with flags 0 attaches
     * without creating it, so the service stays started after this activity unbinds.
     */
    private void bindBleService() {
        Intent intent = new Intent(this, BleService.class);
        this.startService(intent);

        if (bindService(intent, serviceConnection, 0)) {
            Log.d("MainActivity", "Binding to the service...");
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, createReceiverFilter());
        // Bluetooth on/off is a system broadcast, which the local manager never delivers.
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Reverses bindBleService and can run even when binding never happened.
     */
    private void unbindBleService() {
        try {
            // Passed to the binder before unbinding, while the reference is still valid.
            if (bleBinder != null)
                bleBinder.setRebinding(isFinishing());

            // Both calls throw IllegalArgumentException when bindBleService never ran. It is caught
            // so the binder is still cleared and the local receiver still unregistered below.
            unregisterReceiver(stateReceiver);
            unbindService(serviceConnection);
            Log.d("MainActivity", "Activity unbinded from the service ===============================================================");
        } catch (IllegalArgumentException e) { /* 이미 언바인딩됨 */ }
        // Cleared whatever happened above, so later null checks stop any further writes.
        bleBinder = null;
        // Kept outside the try so the local registration is removed even when the calls above
        // throw.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
    }

    /**
     * Shared by the connect, settings and send buttons, and dispatched by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnConnect:
                    onConnectClicked();
                    break;
                case R.id.btnSettings:
                    openSettings();
                    break;
                case R.id.btnSend:
                    onSendClicked();
                    break;
            }
        }
    };

    /**
     * Branches on adapter state first, then on the binder's connection state.
     */
    private void onConnectClicked() {
        // 블루투스 미활성 → 활성화 요청
        if (!bluetoothAdapter.isEnabled()) {
            Log.i("MainActivity", "onClick - BT not enabled yet");
            // Request code 1 asks the system to turn Bluetooth on; bluetoothOn is updated later by
            // the state broadcast, not by this call.
            startActivityForResult(
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    1);

        } else {
            // 연결 상태에 따라 Connect / Disconnect 처리
            if (bleBinder != null && !bleBinder.isConnected()) {
                // With auto-connect on and an address saved, the named scan dialog looks for that
                // device; otherwise the user picks from a full scan. An empty saved address counts
                // as none.
                boolean autoConnect = AppPreferences.isAutoConnection(this);
                String rememberedDevice = AppPreferences.getSavedDeviceAddress(this);
                if (autoConnect && rememberedDevice != null && !rememberedDevice.isEmpty()) {
                    showNamedScanFragment(getServiceUuid(), rememberedDevice);
                } else {
                    showScanFragment(getServiceUuid());
                }
            } else {
                // Reached when connected or when the binder is not bound yet; in the second case
                // nothing happens.
                if (bleBinder != null) {
                    pendingAddress = null;
                    Log.d("MainActivity", "User clicked the Disconnected button!!!!!!!!!!!!!!!1");
                    bleBinder.disconnect();
                }
            }
        }
    }

    // 설정 Activity 열기
    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);

        // Battery extras are attached only after a valid battery packet has arrived since the last
        // disconnect.
        if (batteryPercent >= 0) {
            intent.putExtra("com.melvidor.noepopband.EXTRA_BATTERY_PERCENT", batteryPercent);
            intent.putExtra("com.melvidor.noepopband.EXTRA_BATTERY_MV", batteryMv);
        }

        startActivity(intent);
    }


    // ══════════════════════════════════════════════════════════════
    //  UI 레이아웃 / 초기화
    // ══════════════════════════════════════════════════════════════

    private void initViews() {
        // logList and logAdapter are created once and kept, so running initViews again keeps the
        // log history.
        if (logList == null)
            logList = findViewById(R.id.listLog);

        if (logAdapter == null) {
            logAdapter = new ArrayAdapter<String>(this, R.layout.adapter_log);
            logList.setAdapter(logAdapter);
        }

        // Bluetooth Connect 버튼
        connectButton = findViewById(R.id.btnConnect);
        connectButton.setText(R.string.connect);
        connectButton.setOnClickListener(clickListener);

        // 패턴 드랍다운 목록
        patternSpinner = findViewById(R.id.spinnerPattern);
        messageField = findViewById(R.id.textMessage);
        ownerNameField = findViewById(R.id.textOwnerName);
        petNameField = findViewById(R.id.textPetName);
        phoneField = findViewById(R.id.textPhoneNumber);
        rfidField = findViewById(R.id.textRFID);

        // 일본어(ja) / 중국어(zh)가 아닌 경우 영문 입력 모드를 기본으로 설정.
        String lang = getResources().getConfiguration().locale.getLanguage();
        // Outside Japanese and Chinese locales, the keyboard is asked through private IME options
        // to start in English mode.
        if (!lang.equalsIgnoreCase("ja") && !lang.equalsIgnoreCase("zh")) {
            messageField.setPrivateImeOptions("defaultInputmode=english;");
            ownerNameField.setPrivateImeOptions("defaultInputmode=english;");
            petNameField.setPrivateImeOptions("defaultInputmode=english;");
            rfidField.setPrivateImeOptions("defaultInputmode=english;");
        }

        //키보드 전송 버튼 → Send 버튼 클릭과 동일
        rfidField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Send action on the last field starts a send; returning false lets
                // the default IME handling still run.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onSendClicked();
                }
                return false;
            }
        });

        // 설정 버튼
        Button settingsButton = findViewById(R.id.btnSettings);
        settingsButton.setOnClickListener(clickListener);

        // Send 버튼
        sendButton = findViewById(R.id.btnSend);
        sendButton.setOnClickListener(clickListener);

        // 패턴 목록 - 첫 번째 항목으로 prompt 설정
        String[] patterns = getResources().getStringArray(R.array.list_pattern);
        // The array must have at least one entry, since its first item becomes the prompt.
        patternSpinner.setPrompt(patterns[0]);
        patternSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Do nothing
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // Starts with every input disabled until a connection is restored or becomes ready.
        setControlsEnabled(bluetoothOn, false);
    }

    /**
     * Runs on each resume to pick up a changed log-view setting and to resync controls with the
     * binder, whose connection may have changed while another screen was shown.
     */
    private void refreshLayout() {
        logVisible = AppPreferences.isLogView(this);
        // The log list and the background image take turns, so exactly one of them is visible.
        logList.setVisibility(logVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageBackground).setVisibility(logVisible ? View.GONE : View.VISIBLE);

        if (bleBinder != null) {
            setControlsEnabled(bluetoothOn, bleBinder.isConnected());
            updateDeviceName(bleBinder.getDeviceName());
        }
    }

    /**
     * A null name shows the not-connected text; otherwise the ready suffix is appended to the
     * name.
     */
    public void updateDeviceName(String name) {
        TextView tv = findViewById(R.id.textDeviceName);
        String displayName = (name == null)
                ? getString(R.string.static_device_not_connected)
                : name + getString(R.string.static_device_ready);
        tv.setText(displayName);
    }

    /**
     * Button text and every input depend on both flags: only Bluetooth on and connected gives
     * Disconnect and enabled fields.
     */
    public void setControlsEnabled(boolean btOn, boolean connected) {
        // Looked up here as well in case initViews has not run yet.
        if (connectButton == null)
            connectButton = findViewById(R.id.btnConnect);

        connectButton.setText((btOn && connected)
                ? R.string.disconnect
                : R.string.connect);
        patternSpinner.setEnabled(btOn && connected);
        messageField.setEnabled(btOn && connected);
        ownerNameField.setEnabled(btOn && connected);
        petNameField.setEnabled(btOn && connected);
        phoneField.setEnabled(btOn && connected);
        rfidField.setEnabled(btOn && connected);
        sendButton.setEnabled(btOn && connected);
    }

    public void showDisconnectButton() {
        connectButton.setText(R.string.disconnect);
    }

    public void setupTitleBar() {
        DeviceUtils.setStatusBarColor(this, R.color.color_title_background);
        TextView title = findViewById(R.id.textTitle);
        title.setText(R.string.app_name);
    }

    public void setHeaderBackVisible(boolean show) {
        ImageView backBtn = findViewById(R.id.header_back_btn);
        // Returns without change when the layout has no back button.
        if (backBtn == null) return;
        backBtn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  공통 로그 처리
    // ══════════════════════════════════════════════════════════════

    public void appendLog(String message, int kind) {
        // kind 0 is a plain entry, 1 marks received data and 2 sent commands; any other kind also
        // gets no prefix. Entries are dropped entirely while the log is hidden.
        if (!logVisible)
            return;

        String prefix = "";

        if (logList != null && logAdapter != null) {
            switch (kind) {
                case 0:
                    prefix = "";
                    break;
                case 1:
                    prefix = "RX";
                    break;
                case 2:
                    prefix = "TX";
                    break;
            }

            Calendar rightNow = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            String time = sdf.format(rightNow.getTime());

            // 너무 커지지 않게 100줄로 제한
            while (logAdapter.getCount() >= 100)
                logAdapter.remove(logAdapter.getItem(0));

            // A sent START command, for example, reads as [12:00:00] TX : START.
            String line = "[" + time + "] " + prefix + " : " + message;
            logAdapter.add(line);
            // Scrolls to the newest entry, which is last once the oldest ones have been trimmed.
            logList.smoothScrollToPosition(logAdapter.getCount() - 1);

            Log.d("MainActivity", line);
        }
    }

    /**
     * Written only to logcat, not to the on-screen log.
     */
    public void logError(String message, int code) {
        Log.e("MainActivity", getString(R.string.error_message) + message + " (" + code + ")");
    }

    // ══════════════════════════════════════════════════════════════
    //  연결 상태 콜백
    // ══════════════════════════════════════════════════════════════

    public void onDeviceDisconnected() {
        Log.d("MainActivity", "MainActivity : onDeviceDisconnected() =======================");

        // Logged before deviceName is cleared so the entry names the device that dropped; the
        // battery reset below stops settings from receiving old readings.
        appendLog("Disconnected to: " + deviceName, 0);
        connectButton.setText(R.string.connect);
        deviceName = null;
        setControlsEnabled(bluetoothOn, false);
        updateDeviceName(deviceName);
        batteryPercent = -1;
        batteryMv = 0;
    }

    public void onPrimaryServicesFound() {

    }

    /**
     * Inputs are enabled only here, after the connection broadcast, so fields can't be edited
     * before the device is ready. The protocol version read here decides the battery layout and is
     * passed to every encode call.
     */
    public void onDeviceReady() {
        setControlsEnabled(bluetoothOn, true);
        updateDeviceName(deviceName);
        appendLog("Connected to: " + deviceName, 0);
        // 프로토콜 버전 조회
        if (bleBinder != null)
            protocolVersion = bleBinder.getProtocolVersion();
        Log.d("MainActivity", "onDeviceReady : Protocol version = " + protocolVersion);
    }

    /**
     * Only logged; the connection is left as it is.
     */
    public void onRequiredServiceMissing() {
        Log.e("MainActivity", getString(R.string.error_not_have_required_service));
    }

    // ══════════════════════════════════════════════════════════════
    //  수신 데이터 처리
    // ══════════════════════════════════════════════════════════════

    /**
     * 수신 데이터를 16진수 문자열로 로그에 남긴 뒤 처리합니다.
     *
     * @param data BROADCAST_READ_DATA 인텐트로 전달된 바이트 배열
     */
    public void onReadData(byte[] data) {
        // Any exception from parsing, such as an index past the end of a short packet, is caught
        // and logged here instead of reaching the receiver.
        try {
            StringBuilder sb = new StringBuilder();

            for (int index = 0; index < data.length; index++) {
                // Each byte becomes two uppercase hex digits, so the bytes FE 90 EF log as FE90EF.
                sb.append(String.format("%02X", data[index]));
            }
            appendLog(sb.toString(), 1);
            handleIncomingData(data, data.length);

        } catch (Exception e) {
            Log.e("MainActivity", e.toString());
        }
    }

    /**
     * During a send, every received packet drives the next step; otherwise the packet is tried as
     * a battery report. packetLength is taken as the usable length of receivedPkt.
     */
    public void handleIncomingData(byte[] receivedPkt, int packetLength) {
        byte lengthTemp;
        byte checksum;
        byte index;
        // 1. ACK (응답 대기) 수신 처리
        if (sending) {
            // idleCount grows by one for each packet handled without an expected ACK, and is 1
            // right after a new command goes out. Once it passes 15, the next packet ends the
            // transfer, and sendNextCommand then runs with step 0 and writes nothing.
            if (idleCount > 15) { // 응답 대기 횟수 초과 시 초기화
                resetSendState();
            } else if (packetLength >= 3 && receivedPkt[0] == (byte) 0xFE
                    && receivedPkt[2] == (byte) 0xEF
                    && (receivedPkt[1] & 0x80) == 0x80
                    && (receivedPkt[1] & 0x40) != 0x40) {
                // ACK 패킷 유효성 검증: Header(0xFE), Bit 7 == 1, ACK 비트(Bit 6 == 0), Tail(0xEF) 확인

                int receivedCmdCode = receivedPkt[1] & 0x3F;  // 명령어 추출 (0x10 등)
                // Example: byte 1 of 0x90 has bit 7 set and bit 6 clear, and 0x90 & 0x3F = 0x10,
                // the START ACK.
                boolean isExpectedAck = true;

                // Each ACK names the command just confirmed and sets commandStep to the step after
                // it: 0x10 moves to pattern (2), 0x20 to message (3), and so on until 0x25 moves
                // to END (8).
                switch (receivedCmdCode) {
                    case 0x10:      // START_CMD
                        commandStep = 2;
                        break;

                    case 0x11:     // END_CMD
                        resetSendState();
                            // The END ACK finishes the transfer and closes the connection;
                            // resetSendState has already zeroed idleCount, so isExpectedAck is
                            // cleared only to skip the reset below.
                            if(bleBinder != null)
                                bleBinder.disconnect();
                        isExpectedAck = false;
                        break;

                    default:
                        switch (receivedCmdCode) {
                            case 0x20:      // PATTERN_CMD
                                commandStep = 3;
                                break;
                            case 0x21:      // MESSAGE_CMD
                                commandStep = 4;
                                break;
                            case 0x22:      // OWNER NAME_CMD
                                commandStep = 5;
                                break;
                            case 0x23:      // PET NAME_CMD
                                commandStep = 6;
                                break;
                            case 0x24:      // PHONE NO_CMD
                                commandStep = 7;
                                break;
                            case 0x25:      // RFID_CMD
                                commandStep = 8;
                                break;
                            default:
                                // An unknown code keeps the current step, so the same command is
                                // written again below and idleCount is not reset.
                                isExpectedAck = false; // 알 수 없는 응답
                                break;

                        }
                }

                if (isExpectedAck) {
                    idleCount = 0;     // 정상적인 ACK 수신 시 카운터 초기화

                }
            }

            // 분할 전송 중이 아니면 현재 단계의 명령을 전송
            if (chunkIndex == 0) {
                // Runs for ACKs and for any other packet alike, so a packet that is not the
                // awaited ACK makes the current command go out again. While chunkIndex is non-zero
                // a long packet is still in flight and nothing is added.
                sendNextCommand();
                idleCount++;
            }
        }else{
            // Battery packets are ignored while no binder is bound.
            if(bleBinder == null)
                return;

            // 배터리 정보 응답 수신 처리
            int batteryInfoIndex = 5;
            // Version 1 layout is FE 30 len data checksum EF, with data from index 3. For len 3
            // the XOR covers indices 1 to 5, the checksum sits at 6 and EF at 7; percent is byte 3
            // and millivolts bytes 4 (low) and 5 (high).
            if (protocolVersion < 2) {
                    // At least 6 bytes are required, enough for the header through the high
                    // millivolt byte; the checksum and tail positions are then taken from len.
                    if (packetLength < (batteryInfoIndex + 1) || receivedPkt[0] != (byte) 0xFE || receivedPkt[1] != (byte) 0x30)
                        return;
                    lengthTemp = receivedPkt[2];
                    checksum = 0x00;
                    for (index = 0; index < (lengthTemp + 2); index++)
                        checksum ^= receivedPkt[1 + index]; // 0x30부터 데이터 끝까지 XOR 체크섬

                    if (receivedPkt[lengthTemp + 3] != checksum || receivedPkt[lengthTemp + 4] != (byte) 0xEF) // 예상 CHECKSUM + END을 비교
                        return;
                    batteryPercent = receivedPkt[3];
                    // The low byte is masked to 0-255 and the high byte shifted up; bytes 0x10 and
                    // 0x0E give 0x0E10 = 3600 mV.
                    batteryMv = (receivedPkt[4] & 0xFF) | receivedPkt[5] << 8;
            } else {
                    // Version 2 inserts one byte at index 3 that the checksum covers but len does
                    // not count, so every later index moves up by one and at least 7 bytes are
                    // required.
                    batteryInfoIndex++;
                    if (packetLength < (batteryInfoIndex + 1) || receivedPkt[0] != (byte) 0xFE || receivedPkt[1] != (byte) 0x30)
                        return;
                    lengthTemp = receivedPkt[2];
                    checksum = 0x00;
                    // XOR over len + 3 bytes from index 1: command, len, the extra byte and the
                    // len data bytes.
                    for (index = 0; index < (lengthTemp + 3); index++)
                        checksum ^= receivedPkt[1 + index]; // 0x30부터 데이터 끝까지 XOR 체크섬

                    if (receivedPkt[lengthTemp + 4] != checksum || receivedPkt[lengthTemp + 5] != (byte) 0xEF) // 예상 CHECKSUM + END을 비교
                        return;
                    // Percent is byte 4 and millivolts bytes 5 and 6 in the version 2 layout.
                    batteryPercent = receivedPkt[4];
                    batteryMv = (receivedPkt[5] & 0xFF) | receivedPkt[6] << 8;
            }
            Log.d("MainActivity", "Get Battery Info : " + batteryPercent + " %%, " + batteryMv + " mV");
        }
    }

    public void updateBattery(boolean showInTitle, int percent) {
    }

    /**
     * Returns the send machine to idle; with sending false, later packets go to battery parsing
     * again.
     */
    private void resetSendState() {
        sending = false;
        commandStep = 0;
        chunkIndex = 0;
        idleCount = 0;
    }

    /** commandStep에 해당하는 명령 패킷을 만들어 전송 */
    public void sendNextCommand() {
        // commandStep selects both the command code and the field whose current text is encoded;
        // step 0 or any value above 8 builds nothing and logs nothing.
        byte[] packet = null;
        PatternEncoder encoder = PatternEncoder.getInstance(this);
        String logMsg = null;
        switch (commandStep) {
            case 1: // Start Command
                // START and END carry no payload, so null is passed as text.
                packet = encoder.encode((byte) 0x10, null, protocolVersion);
                logMsg = "START";
                break;
            case 2: // Pattern Command
                // Needs a selected spinner item; its display text is what gets encoded.
                String pattern = patternSpinner.getSelectedItem().toString();
                packet = encoder.encode((byte) 0x20, pattern, protocolVersion);
                Log.d("MainActivity", "Selected Pattern : " + pattern);
                logMsg = "PATTERN SEND";
                break;
            case 3: // Message Command
                packet = encoder.encode((byte) 0x21, messageField.getText().toString(), protocolVersion);
                logMsg = "MESSAGE SEND";
                break;
            case 4: // Owner Name Command
                packet = encoder.encode((byte) 0x22, ownerNameField.getText().toString(), protocolVersion);
                logMsg = "OWNER NAME SEND";
                break;
            case 5: // PET NAME Command
                packet = encoder.encode((byte) 0x23, petNameField.getText().toString(), protocolVersion);
                logMsg = "PET NAME SEND";
                break;
            case 6: // PHONE NO Command
                packet = encoder.encode((byte) 0x24, phoneField.getText().toString(), protocolVersion);
                logMsg = "PHONE NO SEND";
                break;
            case 7: // RFID Command
                packet = encoder.encode((byte) 0x25, rfidField.getText().toString(), protocolVersion);
                logMsg = "RFID SEND";
                break;
            case 8: // END Command
                packet = encoder.encode((byte) 0x11, null, protocolVersion);
                 logMsg = "END";
                break;
            default:
                break;
        }
        if(packet != null) {
            // 20바이트 초과 시 분할 전송
            if (packet.length > 20) {
                // Reset before the first piece so sendChunked starts at offset 0; it stays
                // non-zero until the last piece, which holds back handleIncomingData.
                chunkIndex = 0;
                sendChunked(packet);
            } else {
                // A packet of 20 bytes or fewer is written in one call.
                if (bleBinder != null)
                    bleBinder.write(packet);
            }
           }
        if (logMsg != null)
            appendLog(logMsg, 2);
    }

    /** 20바이트 단위로 나누어 100ms 간격으로 전송 */
    public void sendChunked(final byte[] data) {
        // The number of chunks is the ceiling of length / 20. For 45 bytes that is (45 + 19) / 20
        // = 3. Each call writes at most 20 bytes from offset chunkIndex * 20, so 45 bytes go out
        // as writes of 20, 20 and 5 bytes, 100 ms apart.
        if(chunkIndex < (data.length + 20 - 1) / 20){
        // The last piece takes only what remains, for example 1 byte of a 21-byte packet.
        byte[] chunk = new byte[Math.min(20, data.length - chunkIndex * 20)];
        System.arraycopy(data, chunkIndex * 20, chunk, 0, chunk.length);
        // With no binder, chunkIndex does not advance and the same offset is tried again 100 ms
        // later, until onDestroy drops the retries.
        if(bleBinder != null)
        {
            bleBinder.write(chunk);
            chunkIndex++;
            }
        // After the final write, chunkIndex goes back to 0 so the next received packet can trigger
        // the next command.
        if(chunkIndex < (data.length + 20 - 1) / 20) // 다음 분할 작업이 필요한 경우
            // 100ms 간격으로 재귀적으로 전송
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendChunked(data);
                }
            }, 100);
        else
            chunkIndex = 0;
    }
    }

    /**
     * Both scan dialogs filter on this UUID; a subclass can override it to scan for another
     * service.
     */
    protected UUID getServiceUuid() {
        return BleGattClient.SERVICE_UUID;
    }

    @Override
    public void onScanCancelled() {

    }

    @Override
    public void onScanRequested() {
        // Opens the full scan dialog when a scan dialog asks for one.
        showScanFragment(getServiceUuid());
    }

    @Override
    public void onScanDismissed() {

    }

    @Override
    public void onDeviceSelected(BluetoothDevice device, String rssi) {
        // Only starts the attempt; the UI waits for the connection and DEVICE_READY broadcasts
        // handled in stateReceiver.
        if (bleBinder != null) {
            bleBinder.connect(device.getAddress());
        }
    }

    @Override
    public void onNamedDeviceSelected(String address, String rssi) {
        // Connects to the address the named scan found; ignored while unbound.
        if (bleBinder != null) {
            bleBinder.connect(address);
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  Activity 생명 주기
    // ══════════════════════════════════════════════════════════════

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupTitleBar();
        setHeaderBackVisible(false);

        // 뒤로가기 핸들러 초기화
        exitHandler = new ExitHandler(this);

        // 1. BluetoothAdapter 확인
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the activity closes before binding or building views.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The on/off state is read once here; later changes come from the state broadcast.
        bluetoothOn = DeviceUtils.isBluetoothEnabled();
        patternEncoder = new PatternEncoder(this);

        // 2. Service 바인딩
        bindBleService();
        // Binding is asynchronous and onServiceConnected runs on this same main thread after
        // onCreate returns, so the views set up here exist by then.
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Pending chunk writes are dropped before unbinding, so no posted runnable writes after
        // the binder is cleared.
        handler.removeCallbacksAndMessages(null);
        unbindBleService();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshLayout();
    }

    @Override
    public void onBackPressed() {
        // Back presses go to ExitHandler along with the current binder, which may be null.
        if (exitHandler != null)
            exitHandler.onBackPressed(bleBinder);
        else
            super.onBackPressed();
    }

    /**
     * Created during construction on the main thread, so posted chunk writes run there alongside
     * the receiver callbacks.
     */
    private Handler handler = new Handler();
}
