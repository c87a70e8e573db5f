import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kr.bradatix.fight.MainActivity;
import kr.bradatix.fight.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** MainActivity as Robolectric starts it, against the league server and SMS stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Page the web view opens; when the phone number can be read it is loaded with "?mobile=" and
     * that number appended.
     */
    private static final String GATE = "http://www.league.example/open/webview/gate.jsp";
    private static final String MEMBER = "01012345678";

    private MainActivity activity;
    /**
     * Starts as a zero-count latch, so releaseBackground's countDown does nothing in tests that
     * never call holdBackground.
     */
    private CountDownLatch hold = new CountDownLatch(0);

    @Before
    public void startStandIns() throws Exception {
        // start returns at once when http.proxyPort is already set, so every test in one JVM
        // shares one server.
        LeagueServer.start();
        PhoneSms.install();
        // Clearing both kinds of sent-message records keeps an earlier test's SMS from answering
        // this test's assertions, which the assertNull in the multipart test depends on.
        sms().clearLastSentTextMessageParams();
        sms().clearLastSentMultipartTextMessageParams();
    }

    /** Starts MainActivity on a phone whose number is the given one, with READ_PHONE_STATE granted or not. */
    private void launch(String number, boolean phoneStateGranted) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Turns the national number into the SIM's international form by dropping the leading 0
        // and prefixing +82, e.g. 01012345678 becomes +821012345678.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+82" + number.substring(1));
        // Denial is set explicitly because a grant from an earlier launch in the same test stays
        // on the application shadow.
        if (phoneStateGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        // setup() runs create, start and resume; the list reads started there are then drained by
        // waitForBackground.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForBackground();
    }

    /** Launches MainActivity as MEMBER, then opens a list of the SMS menu with the given button. */
    private void openSmsMenu(int button) throws Exception {
        launch(MEMBER, true);
        click(R.id.tripleline);
        click(button);
    }

    /** Waits for the AsyncTasks queued so far: the lists read, and the SMS that Send sends. */
    private static void waitForBackground() throws Exception {
        // The serial executor runs tasks one at a time in queue order, so this empty task finishes
        // only after everything queued before it. The 60-second cap turns a hung task into a
        // TimeoutException instead of a stuck test.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(60, TimeUnit.SECONDS);
        // Runs the onPostExecute callbacks those tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the AsyncTasks queued after this call until hold is counted down, at the latest after the test. */
    private void holdBackground() {
        CountDownLatch latch = new CountDownLatch(1);
        hold = latch;
        // This task occupies the serial executor, so every task queued after it waits until the
        // latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Runnable cannot throw a checked exception, so the interrupt is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
    }

    @After
    public void releaseBackground() {
        // Runs after every test, so a held executor never blocks the next test's
        // waitForBackground.
        hold.countDown();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    /** Taps a row of lvUserList, as a user does, and returns that row's text. */
    private String pick(int position) {
        ListView list = view(R.id.lvUserList);
        // Passes no row view; the position doubles as the row id.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the adapter item's toString, e.g. "이영희:01022223333" in the friend list.
        return list.getAdapter().getItem(position).toString();
    }

    private void send(String message) {
        this.<TextView>view(R.id.etxtMsg).setText(message);
        click(R.id.btnSend);
    }

    /** The numbers sendSMS texted, in order, from its log lines. */
    private static List<String> texted() {
        List<String> numbers = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("send msg")) {
            // Only digit-only messages count as numbers; other lines logged under the same tag are
            // skipped.
            if (item.msg.matches("\\d+")) {
                numbers.add(item.msg);
            }
        }
        return numbers;
    }

    private static ShadowSmsManager sms() {
        return shadowOf(android.telephony.SmsManager.getDefault());
    }

    private WebView webView() {
        return view(R.id.webView);
    }

    @Test
    public void launchLoadsTheSiteWithTheNumberAndAsksForPermissions() throws Exception {
        launch(MEMBER, true);
        assertNotNull(activity.getSupportActionBar());
        assertEquals(GATE + "?mobile=" + MEMBER, shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.smsMenuView).getVisibility());
        // With READ_PHONE_STATE already granted, the last permission asked for is SEND_SMS.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A second launch in the same test, with the phone permission denied, loads the bare gate
        // page and asks for READ_PHONE_STATE instead.
        launch(MEMBER, false);
        assertEquals(GATE, shadowOf(webView()).getLastLoadedUrl());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void phonePermissionGrantedLaterLoadsTheSiteAndTheListsWithTheNumber() throws Exception {
        launch(MEMBER, true);
        // Both request codes are kept, so both answers can be delivered to the current activity
        // below.
        int smsRequest = shadowOf(activity).getLastRequestedPermission().requestCode;
        launch(MEMBER, false);
        int phoneRequest = shadowOf(activity).getLastRequestedPermission().requestCode;
        click(R.id.tripleline);
        click(R.id.btnRaceInfo);
        // Before the number is known, the race list on screen is empty.
        assertEquals(0, this.<ListView>view(R.id.lvUserList).getCount());

        // The grant is made on the shadow first, so any permission check inside the callback sees
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(phoneRequest, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(smsRequest, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitForBackground();
        assertEquals(GATE + "?mobile=" + MEMBER, shadowOf(webView()).getLastLoadedUrl());
        // the race list on screen shows the member's races once they are read
        assertEquals(2, this.<ListView>view(R.id.lvUserList).getCount());
    }

    @Test
    public void menuButtonShowsTheSmsMenuAndHomeTheSite() throws Exception {
        launch(MEMBER, true);
        click(R.id.tripleline);
        assertEquals(View.VISIBLE, view(R.id.smsMenuView).getVisibility());
        assertEquals(View.INVISIBLE, webView().getVisibility());
        click(R.id.btnHome);
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.smsMenuView).getVisibility());
    }

    @Test
    public void raceNoticeTextsTheMobileEntrantsOfThePickedRace() throws Exception {
        openSmsMenu(R.id.btnRaceInfo);
        assertEquals("대회를 선택하시오", text(R.id.txtUserHeader));
        assertEquals("봄 리그", pick(0));
        assertEquals("봄 리그 대회 참가자", text(R.id.txtUserList));
        // The notice text ends with the picked race's sequence number, here 301.
        assertTrue(text(R.id.etxtMsg).endsWith("&raceSeq=301"));
        assertEquals(View.VISIBLE, view(R.id.sendSmsView).getVisibility());

        click(R.id.btnSend);
        waitForBackground();
        // The entrants are texted in the order the server lists them.
        assertEquals(List.of("01022223333", "01033334444"), texted());
        assertEquals(View.VISIBLE, webView().getVisibility());
    }

    @Test
    public void raceThanksTextsTheThankYouMessage() throws Exception {
        openSmsMenu(R.id.btnRaceThanks);
        assertEquals("가을 리그", pick(1));
        String thanks = text(R.id.etxtMsg);
        assertTrue(thanks.startsWith("대회에 참여해주신 모든 분들께"));

        click(R.id.btnSend);
        waitForBackground();
        assertEquals(List.of("01044445555"), texted());
        assertEquals(thanks, sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void friendsTickedAreTexted() throws Exception {
        openSmsMenu(R.id.btnFriend);
        assertEquals("이영희:01022223333", pick(0));
        assertEquals("박준호:01033334444", pick(1));
        click(R.id.btnCheckedUser);
        // Shows the first ticked number plus a count of the rest: two ticked gives "외 1명".
        assertEquals("01022223333외 1명", text(R.id.txtUserList));

        // Holding the executor before Send lets the test see the switch back to the site while the
        // SMS is still queued: nothing is texted until the hold is counted down.
        holdBackground();
        send("이번 주 경기 함께해요");
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals(List.of(), texted());
        hold.countDown();
        waitForBackground();
        assertEquals(List.of("01022223333", "01033334444"), texted());
        assertEquals("전송 완료", text(R.id.txtUserList));
    }

    @Test
    public void courtVisitTextsTheDirector() throws Exception {
        openSmsMenu(R.id.btnCourt);
        assertEquals("잠실 구장", pick(1));
        // Picking a court fills in the visit template and shows that court's director number as
        // the recipient.
        assertEquals("방문일자:\n방문자:\n방문시간:", text(R.id.etxtMsg));
        assertEquals("01099990000", text(R.id.txtUserList));

        click(R.id.btnSend);
        waitForBackground();
        assertEquals("01099990000", sms().getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void composeChecksSendNothing() throws Exception {
        openSmsMenu(R.id.btnFriend);
        pick(0);
        click(R.id.btnCheckedUser);
        click(R.id.btnSend);
        // Sending an empty message only shows a toast.
        assertEquals("전송할 메시지를 입력하세요", ShadowToast.getTextOfLatestToast());

        // Reopening the friend list and ticking nobody leaves no target, so nothing is texted.
        click(R.id.tripleline);
        click(R.id.btnFriend);
        click(R.id.btnCheckedUser);
        send("안녕하세요");
        assertEquals("전송할 대상이 없습니다.", text(R.id.txtUserList));
        assertEquals(List.of(), texted());

        // Launching as a number that has no races gives the empty-list header instead of the
        // prompt.
        launch("01022223333", true);
        click(R.id.tripleline);
        click(R.id.btnRaceInfo);
        assertEquals("메시지를 전송할 대회가 없습니다", text(R.id.txtUserHeader));
    }

    @Test
    public void longMessageGoesOutAsOneMultipartSms() throws Exception {
        openSmsMenu(R.id.btnCourt);
        pick(0);
        // This text is longer than one SMS part, so it goes through divideMessage, which works
        // here only because PhoneSms registers the isms service.
        send("방문일자: 12월 20일\n방문자: 김민수 외 열 명\n방문시간: 오전 9시부터 정오까지, 코트 두 면을 빌리고 싶습니다. 가능한지 알려 주세요.");
        waitForBackground();
        assertEquals("01077778888", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(sms().getLastSentMultipartTextMessageParams().getParts().size() > 1);
        // A multipart send leaves the single-message record empty; this holds only because
        // startStandIns cleared it.
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void pageDialogsAnswerThePageAndPopUpLinksOpenTheBrowser() throws Exception {
        launch(MEMBER, true);
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        // Three dialogs in turn: the alert answered with OK, a confirm answered with OK, and a
        // confirm cancelled. Each expected title, button and JsResult value sits at the same
        // index.
        String[] titles = {"알림", "확인", "확인"};
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        boolean[] answers = {true, true, false};
        for (int i = 0; i < titles.length; i++) {
            // The receiver ignores the answer; getResult still reports whether confirm or cancel
            // was chosen.
            JsResult result = new JsResult(r -> { });
            if (i == 0) {
                chrome.onJsAlert(webView(), GATE, "저장되었습니다", result);
            } else {
                chrome.onJsConfirm(webView(), GATE, "삭제할까요?", result);
            }
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(titles[i], ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            dialog.getButton(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(answers[i], result.getResult());
        }

        // onCreateWindow gets a message carrying a WebViewTransport; returning true and filling
        // the transport with a pop-up WebView is what the assertions check.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = webView().new WebViewTransport();
        message.obj = transport;
        assertTrue(chrome.onCreateWindow(webView(), false, true, message));
        WebView popUp = transport.getWebView();
        // A link followed inside the pop-up is handed to an ACTION_VIEW intent instead of loading
        // there.
        shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "http://www.league.example/open/notice.jsp");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.league.example/open/notice.jsp", started.getDataString());
    }

    @Test
    public void backGoesBackInTheSiteAndLeavesOnTheMainPage() throws Exception {
        launch(MEMBER, true);
        // With two history entries, back calls goBack once and consumes the key.
        shadowOf(webView()).pushEntryToHistory(GATE);
        shadowOf(webView()).pushEntryToHistory("http://www.league.example/open/mobile/notice.jsp");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());

        // On the mobile index page, back finishes the activity and kills the process instead of
        // going back.
        webView().loadUrl("http://www.league.example/open/mobile/index.jsp");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
