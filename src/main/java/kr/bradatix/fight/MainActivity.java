/*
 * Hosts the league web site in a WebView and overlays an in-app SMS composer that texts friends,
 * race players or court directors. onCreate wires the buttons to setMenu, which switches between
 * four panels and records the chosen list menu in selectedMenu. Three background tasks fill the
 * race, friend and court lists from the server, and the friend and race requests carry the phone
 * number read into tel. Picking a row or checking friends fills userList and the message box, then
 * setMenu(3) shows the send panel. Send either fetches a race's players through PlayerList or
 * texts userList directly, and both paths go through sendSMS.
 */
package kr.bradatix.fight;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Each field below is shared by the click handlers and AsyncTask callbacks. Only PlayerList and
 * sendSMS touch them off the UI thread.
 */
public class MainActivity extends ActionBarActivity {
    private WebView webview;
    Button btnHome;
    ImageButton btnSmsMenu;
    Button btnSend;
    /**
     * Recipient numbers for the send panel. The court row click sets it to one director, the
     * checked-friends button rebuilds it, and setMenu(2) clears it.
     */
    ArrayList<String> userList = new ArrayList<String>();
    LinearLayout smsMenuView;
    LinearLayout sendSmsView;
    LinearLayout selectUserView;

    /**
     * Backs friendListAdapter. Each row is a server line with its "||" separator turned into ":",
     * so the text after the colon is used as the number.
     */
    ArrayList<String> friendList = new ArrayList<String>();
    /**
     * raceList and raceSeqList are parallel: the sequence at index i belongs to the race shown in
     * row i, and RaceList.onPostExecute replaces both together.
     */
    ArrayList<String> raceList = new ArrayList<String>();
    ArrayList<String> raceSeqList = new ArrayList<String>();
    /**
     * courtList and directorList are parallel in the same way, and the court row click indexes
     * directorList by the clicked position.
     */
    ArrayList<String> courtList = new ArrayList<String>();
    ArrayList<String> directorList = new ArrayList<String>();
    /**
     * Filled and read on PlayerList's background thread only.
     */
    ArrayList<String> playerList = new ArrayList<String>();

    Button btnRaceInfo;
    Button btnRaceThanks;
    Button btnFriend;
    Button btnCheckedUser;
    Button btnCourt;

    TextView txtUserHeader;
    ListView lvUserList;
    TextView txtUserList;
    EditText etxtMsg;

    /**
     * An ArrayAdapter built from a List uses that list as its data, so clear() and addAll() on
     * these adapters also change raceList, friendList and courtList.
     */
    ArrayAdapter raceListAdapter;
    ArrayAdapter friendListAdapter;
    ArrayAdapter courtListAdapter;

    /**
     * Gate page loaded at start. onRequestPermissionsResult appends the mobile query to this field
     * itself before reloading it.
     */
    String url = "http://www.league.example/open/webview/gate.jsp";
    String tel = null;
    /**
     * Sequence of the race row last clicked under menus 21 or 22. Send passes it to PlayerList,
     * and it stays null until a race is picked.
     */
    String raceSeq = null;
    /**
     * Last list menu (21 to 24) chosen through setMenu. It stays set while the send panel (3) is
     * shown, so row clicks and Send know which list led there. It is 0 before any list is opened.
     */
    int selectedMenu = 0;

    /**
     * When the WebView's original URL equals this, ignoring case, Back exits the app instead of
     * going back.
     */
    private static final String MAIN_URL = "http://www.league.example/open/mobile/index.jsp";
    /**
     * Matched in onRequestPermissionsResult to know the phone-number request was answered.
     */
    private static int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Request code 2 matches no branch in onRequestPermissionsResult. The SEND_SMS grant is
        // only relied on later, when SmsManager sends in sendSMS.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.SEND_SMS},
                2);

        btnHome = (Button) findViewById(R.id.btnHome);
        btnSmsMenu = (ImageButton) findViewById(R.id.tripleline);
        webview = (WebView) findViewById(R.id.webView);
        smsMenuView = (LinearLayout) findViewById(R.id.smsMenuView);
        selectUserView = (LinearLayout) findViewById(R.id.selectUserView);
        sendSmsView = (LinearLayout) findViewById(R.id.sendSmsView);
        btnRaceInfo = (Button) findViewById(R.id.btnRaceInfo);
        btnRaceThanks = (Button) findViewById(R.id.btnRaceThanks);
        btnFriend = (Button) findViewById(R.id.btnFriend);
        btnCourt = (Button) findViewById(R.id.btnCourt);
        btnCheckedUser = (Button) findViewById(R.id.btnCheckedUser);
        txtUserHeader = (TextView) findViewById(R.id.txtUserHeader);
        lvUserList = (ListView) findViewById(R.id.lvUserList);
        txtUserList = (TextView) findViewById(R.id.txtUserList);
        etxtMsg = (EditText) findViewById(R.id.etxtMsg);

        // Menu numbers used by setMenu: 1 is the web page, 2 the SMS menu, 21 and 22 the race list
        // with different preset messages, 23 friends, 24 courts and 3 the compose panel.
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenu(1);
            }
        });

        btnSmsMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenu(2);
            }
        });

        btnRaceInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenu(21);
                lvUserList.setAdapter(raceListAdapter);
            }
        });

        btnRaceThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenu(22);
                lvUserList.setAdapter(raceListAdapter);
            }
        });

        btnFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenu(23);
                lvUserList.setAdapter(friendListAdapter);
            }
        });

        btnCourt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenu(24);
                lvUserList.setAdapter(courtListAdapter);
            }
        });

        // web view 설정
        WebSettings webSetting = webview.getSettings();
        // JavaScript and automatic window opening are enabled so the page's dialogs and popups
        // reach the WebChromeClient handlers below.
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setSupportMultipleWindows(true);
        // A plain WebViewClient keeps ordinary link navigation inside this WebView instead of
        // handing it to a browser.
        webview.setWebViewClient(new WebViewClient());

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext()).setTitle("알림").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setCancelable(false).create().show();
                return true;
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext()).setTitle("확인").setMessage(message)
                        .setPositiveButton("예", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                result.confirm();

                            }
                        }).setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setCancelable(false).create().show();
                return true;
            }


            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture, Message resultMsg) {
                WebView newWebView = new WebView(MainActivity.this);
                view.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        startActivity(browserIntent);
                        return true;
                    }
                });
                return true;
            }
        });

        // Below Android M the number is read directly. On M and later, without READ_PHONE_STATE, a
        // prompt is shown and tel stays null until onRequestPermissionsResult. Any exception is
        // swallowed, which also leaves tel null.
        try {
            TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                tel = telephony.getLine1Number();
            } else {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
                } else {
                    tel = telephony.getLine1Number();
                }
            }
        } catch (Exception e) {
        }

        String initUrl = url;
        // Keeps the last ten characters and prefixes "0". For example "+821012345678" (13 chars)
        // gives "1012345678" and then "01012345678". A null or shorter number leaves the gate URL
        // without a mobile parameter.
        if (tel != null && tel.length() >= 10) {
            tel = "0" + tel.substring(tel.length()-10, tel.length());
            initUrl = url + "?mobile=" + tel;
        }
        webview.loadUrl(initUrl);

        // Each adapter is created before its task starts because the task's onPostExecute writes
        // into it. If tel is still null here, the race and friend requests carry the text "null"
        // as the mobile value.
        raceListAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, raceList);
        new RaceList().execute();
        friendListAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, friendList);
        new UserList().execute();
        courtListAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, courtList);
        new CourtList().execute();

        // Menus 21 and 22 pick the race sequence at the same position and preset the message,
        // while 24 makes the clicked court's director the only recipient. Menu 23 does nothing
        // here, because friends are chosen through the checkboxes and btnCheckedUser.
        lvUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (selectedMenu == 21 || selectedMenu == 22) {
                    raceSeq = raceSeqList.get(position);
                    String raceName = (String) parent.getAdapter().getItem(position);
                    txtUserList.setText(raceName + " 대회 참가자");
                    if (selectedMenu == 21) {
                        // The preset message embeds the chosen race's sequence in a link so
                        // recipients open that race's bracket page.
                        etxtMsg.setText("조편성 및 대진표가 확정되었습니다. 대진표를 확인하세요! 대회 당일 실시간으로 결과를 확인할수 있습니다 http://www.league.example/open/today/SetPlayer.jsp?uri=/open/mob/Do.jsp&urlSeq=209&raceSeq=" + raceSeq);
                    } else if (selectedMenu == 22) {
                        etxtMsg.setText("대회에 참여해주신 모든 분들께 감사 인사 드립니다. 다음 대회에는 보다 나은 모습으로 찾아뵙겠습니다.");
                    }
                    setMenu(3);
                } else if (selectedMenu == 24) {
                    // The recipient list is replaced rather than appended, so only the clicked
                    // court's director is texted.
                    userList.clear();
                    userList.add(directorList.get(position));
                    etxtMsg.setText("방문일자:\n방문자:\n방문시간:");

                    setMenu(3);
                }
            }
        });

        btnCheckedUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recipient list and message are reset, then each checked friend row adds its
                // number.
                userList.clear();
                etxtMsg.setText("");

                // The sparse array can hold positions whose value is false (unchecked after being
                // checked), hence the valueAt test.
                SparseBooleanArray checkedItems = lvUserList.getCheckedItemPositions();
                if (checkedItems != null) {
                    for (int i = 0; i < checkedItems.size(); i++) {
                        if (checkedItems.valueAt(i)) {
                            String txt = lvUserList.getAdapter().getItem(checkedItems.keyAt(i)).toString();
                            // Takes the text after the first colon, for example "Kim:01012345678"
                            // gives "01012345678". With no colon, indexOf returns -1 and the whole
                            // text is kept.
                            userList.add(txt.substring(txt.indexOf(":") + 1));
                        }
                    }
                }

                setMenu(3);
            }
        });

        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty message only shows a toast. Otherwise the panel returns to the web page
                // at once while sending continues in the background.
                final String msg = etxtMsg.getText().toString();
                if (msg.length() <= 0) {
                    Toast.makeText(MainActivity.this, "전송할 메시지를 입력하세요", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "문자를 전송중입니다. 홈페이지로 이동합니다", Toast.LENGTH_SHORT).show();

                    if (selectedMenu == 21 || selectedMenu == 22) {
                        // Race menus text the race's players, fetched in PlayerList. If no race
                        // row was picked, raceSeq is null and nothing is sent.
                        if (raceSeq != null) {
                            new PlayerList().execute(msg, raceSeq);
                        }
                    } else {
                        if (userList != null && userList.size() > 0) {
                            // A copy is sent because setMenu(2) clears userList on the UI thread
                            // while sendSMS may still be looping over it.
                            final ArrayList<String> smsList = new ArrayList<String>(userList);
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    sendSMS(smsList, msg);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    // After a direct send, "send complete" is written to the send
                                    // panel's summary label once sendSMS returns.
                                    txtUserList.setText("전송 완료");
                                }
                            }.execute();
                        } else {
                            txtUserList.setText("전송할 대상이 없습니다.");
                        }
                    }

                    // Runs whether or not a send was started, so the user always lands back on the
                    // web page.
                    setMenu(1);
                }
            }
        });
    }

    /**
     * Hides every panel and the checked-user button, then shows the one for menuNo. Any number
     * other than 1, 2, 3 or 21 to 24 leaves everything hidden, and only 21 to 24 change
     * selectedMenu.
     */
    public void setMenu(int menuNo) {
        webview.setVisibility(View.INVISIBLE);
        smsMenuView.setVisibility(View.INVISIBLE);
        selectUserView.setVisibility(View.INVISIBLE);
        sendSmsView.setVisibility(View.INVISIBLE);
        btnCheckedUser.setVisibility(View.INVISIBLE);

        if (menuNo == 1) {
            webview.setVisibility(View.VISIBLE);
        } else if (menuNo == 2) {
            // Clears userList so recipients from an earlier selection don't carry into a new one.
            userList.clear();
            smsMenuView.setVisibility(View.VISIBLE);
        } else if (21 <= menuNo && menuNo <= 24) {
            this.selectedMenu = menuNo;

            if (menuNo == 21 || menuNo == 22) {
                // raceSeqList has one entry per race row, so its size tells whether any race can
                // be chosen.
                if (raceSeqList.size() > 0) {
                    txtUserHeader.setText("대회를 선택하시오");
                } else {
                    txtUserHeader.setText("메시지를 전송할 대회가 없습니다");
                }
            } else if (menuNo == 23) {
                btnCheckedUser.setVisibility(View.VISIBLE);
                txtUserHeader.setText("친구를 선택하시오");
            } else if (menuNo == 24) {
                txtUserHeader.setText("방문할 구장을 선택하시오");
            }
            selectUserView.setVisibility(View.VISIBLE);
        } else if (menuNo == 3) {
            // Summarises recipients as the first number plus a count of the rest. For example,
            // three numbers show the first one followed by "외 2명". With no recipients, the label
            // keeps its earlier text, such as the race name set by the row click.
            if (userList != null && userList.size() > 0) {
                String userStr = userList.get(0);
                if (userList.size() > 1) {
                    userStr += "외 " + (userList.size() - 1) + "명";
                }
                txtUserList.setText(userStr);
            }
            sendSmsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both callers run this on a background thread. The text is split once, and if it needs more
     * than one part each recipient gets a multipart message. The 5-second sleep after every
     * recipient makes n recipients take about 5n seconds. A failure, including an interrupted
     * sleep, is logged and the loop moves on to the next number.
     */
    public void sendSMS(ArrayList<String> smsList, String smsText) {
        SmsManager smsManager = SmsManager.getDefault();

        ArrayList<String> partMsg = smsManager.divideMessage(smsText);
        for (int i = 0; i < smsList.size(); i++) {
            try {
                Log.e("send msg", smsList.get(i));
                if (partMsg.size() > 1) {
                    smsManager.sendMultipartTextMessage(smsList.get(i), null, partMsg, null, null);
                } else {
                    smsManager.sendTextMessage(smsList.get(i), null, smsText, null, null);
                }
                Thread.sleep(5000);

                Log.e("send msg", "완료");
            } catch (Exception ex) {
                Log.e("send msg", "error : " + ex.getMessage());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * On the main page, Back moves the task to the background, finishes and kills the process.
     * Elsewhere it steps back through WebView history. With no history it falls through to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (MAIN_URL.equalsIgnoreCase(webview.getOriginalUrl())) {
                moveTaskToBack(true);
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else if (webview.canGoBack()) {
                webview.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles only the phone-state request. An empty grantResults, a null number or one shorter
     * than ten characters throws, and the exception is swallowed before anything reloads.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        try {
            if (MY_PERMISSIONS_REQUEST_READ_PHONE_STATE == requestCode) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    tel = telephonyManager.getLine1Number();
                    // Same normalisation as in onCreate, but without its length check.
                    tel = "0" + tel.substring(tel.length()-10, tel.length());
                    // The mobile query is appended to the url field itself rather than to a copy.
                    url += "?mobile=" + tel;
                    webview.loadUrl(url);
                    // Race and friend lists are refetched now that tel is known. CourtList is not
                    // rerun because its request doesn't use tel.
                    new RaceList().execute();
                    new UserList().execute();
                }
            }
        } catch (Exception error) {
        }
    }

    /**
     * Fetches the friend list for tel. Lines are collected on the background thread and copied
     * into the adapter on the UI thread in onPostExecute. After an error, the lines read so far
     * are still applied.
     */
    class UserList extends AsyncTask<String, Void, Void> {
        ArrayList<String> friends = new ArrayList<String>();

        @Override
        public Void doInBackground(String... params) {
            try {
                String urlStr = "http://www.league.example/open/android/data/userList.jsp?gubun=friend&mobile=" + tel;
                URL url = new URL(urlStr);
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                if (urlConn == null)
                    return null;

                // Only a connect timeout is set, so a server that accepts but never answers can
                // block reading indefinitely.
                urlConn.setConnectTimeout(10000);
                urlConn.setRequestMethod("GET");
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.connect();

                final BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
                String data;
                while ((data = reader.readLine()) != null) {
                    // Keeps only lines where "||" appears after the first character, so blank
                    // lines and lines starting with the separator are skipped.
                    if (data.indexOf("||") > 0) {
                        friends.add(data.replace("||", ":"));
                    }
                }
                reader.close();
                urlConn.disconnect();
            } catch (Exception e) {
                Log.e("http connect", "error : " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            friendListAdapter.clear();
            friendListAdapter.addAll(friends);
        }
    }

    /**
     * Fetches races for tel, splitting each line at the first "||" into the race name before it
     * and the race sequence after it.
     */
    class RaceList extends AsyncTask<String, Void, Void> {
        ArrayList<String> races = new ArrayList<String>();
        ArrayList<String> seqs = new ArrayList<String>();

        @Override
        public Void doInBackground(String... params) {
            try {
                String urlStr = "http://www.league.example/open/android/data/raceList.jsp?mobile=" + tel;
                URL url = new URL(urlStr);
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                if (urlConn == null)
                    return null;

                urlConn.setConnectTimeout(10000);
                urlConn.setRequestMethod("GET");
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.connect();

                final BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
                String data;
                while ((data = reader.readLine()) != null) {
                    int idx = data.indexOf("||");
                    if (idx > 0) {
                        // Name and sequence are added together so the two lists stay the same
                        // length and aligned by index.
                        races.add(data.substring(0, idx));
                        seqs.add(data.substring(idx + 2));
                    }
                }
                reader.close();
                urlConn.disconnect();
            } catch (Exception e) {
                Log.e("http connect", "error : " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Both lists are replaced together, and clearing the adapter also empties raceList, so
            // row i always maps to raceSeqList.get(i).
            raceSeqList.clear();
            raceSeqList.addAll(seqs);
            raceListAdapter.clear();
            raceListAdapter.addAll(races);
        }
    }

    /**
     * Fetches all courts, splitting each line at the first "||" into the court name and the
     * director's number used as the recipient.
     */
    class CourtList extends AsyncTask<String, Void, Void> {
        ArrayList<String> courts = new ArrayList<String>();
        ArrayList<String> directors = new ArrayList<String>();

        @Override
        public Void doInBackground(String... params) {
            try {
                String urlStr = "http://www.league.example/open/android/data/courtList.jsp";
                URL url = new URL(urlStr);
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                if (urlConn == null)
                    return null;

                urlConn.setConnectTimeout(10000);
                urlConn.setRequestMethod("GET");
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.connect();

                final BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
                String data;
                while ((data = reader.readLine()) != null) {
                    int idx = data.indexOf("||");
                    if (idx > 0) {
                        courts.add(data.substring(0, idx));
                        directors.add(data.substring(idx + 2));
                    }
                }
                reader.close();
                urlConn.disconnect();
            } catch (Exception e) {
                Log.e("http connect", "error : " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Appends without clearing, which keeps the two lists aligned as long as this task
            // runs once, as it does from onCreate.
            directorList.addAll(directors);
            courtListAdapter.addAll(courts);
        }
    }

    /**
     * params[0] is the message and params[1] the race sequence. The players are fetched and texted
     * inside the same background call, and there is no onPostExecute.
     */
    class PlayerList extends AsyncTask<String, Void, Void> {
        @Override
        public Void doInBackground(String... params) {
            try {
                String urlStr = "http://www.league.example/open/android/data/userList.jsp?gubun=race&raceSeq=" + params[1];
                URL url = new URL(urlStr);
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                if (urlConn == null)
                    return null;

                urlConn.setConnectTimeout(10000);
                urlConn.setRequestMethod("GET");
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.connect();

                final BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
                String data;
                // Cleared on this background thread before refilling, so each send starts from the
                // current race's players only.
                playerList.clear();
                String msg = params[0];
                while ((data = reader.readLine()) != null) {
                    int idx = data.indexOf("||");
                    if (idx > 0) {
                        String mobile = data.substring(idx + 2);
                        // 전화번호만 추출
                        if (!mobile.startsWith("01")) {
                            continue;
                        }
                        Log.e("send msg", "add:" + mobile);
                        playerList.add(mobile);
                    }
                }
                reader.close();
                urlConn.disconnect();
                // Reached only if the whole response was read. An exception while reading skips
                // the send and is just logged.
                sendSMS(playerList, msg);
            } catch (Exception e) {
                Log.e("http connect", "error : " + e.getMessage());
            }

            return null;
        }
    }
}
