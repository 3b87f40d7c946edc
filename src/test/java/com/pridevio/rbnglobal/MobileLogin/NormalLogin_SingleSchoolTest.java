/*
 * Tests the single-school parent login screen against a local JDK HttpServer that stands in for
 * the portal. Each test puts answers keyed by request path and builds the activity, which asks for
 * the branch list. It then fills in the fields and idles the main looper so HttpRequest results
 * are delivered. Assertions cover the recorded JSON requests, toasts, alert dialogs, started
 * intents, the SchoolParent SQLite table and the "Users" shared preferences. An answer must be in
 * place before the request it serves.
 */
package com.pridevio.rbnglobal.MobileLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.pridevio.rbnglobal.Changepassword;
import com.pridevio.rbnglobal.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NormalLogin_SingleSchoolTest {
    /**
     * A single branch with id "7", so logins made with it are expected to send school_id "7".
     */
    private static final String ONE_SCHOOL = "{\"schools\":[{\"school_id\":\"7\",\"school_name\":\"North\"}]}";
    private static final String LOGIN = "schoolBasedParentLogin.php";

    private HttpServer server;
    /**
     * Maps a request path to its reply body. A path with no entry is answered with 404 and no
     * body, which HttpRequest turns into "".
     */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * Holds the last JSON body received per path; a later request to the same path overwrites it.
     * containsKey shows whether a request was sent at all.
     */
    private final Map<String, JSONObject> requests = new HashMap<>();

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the base URL is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Dropping the leading "/" makes keys match endpoint names such as
            // ApiEndpoints.SCHOOL_BRANCHES.
            String path = exchange.getRequestURI().getPath().substring(1);
            try {
                // Every request is expected to carry a JSON object; anything else makes the
                // handler throw.
                requests.put(path, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] answer = answers.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body. For example, LOGIN with no answer
            // gets status 404 and -1.
            exchange.sendResponseHeaders(answers.containsKey(path) ? 200 : 404, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // AppConfig.getBaseUrl reads this property, which points the app at this server.
        // stopPortal clears it so its default applies again.
        System.setProperty("portal.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // the requests run in place of the thread pool; their answers still reach the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopPortal() {
        server.stop(0);
        System.clearProperty("portal.url");
    }

    /**
     * The branch answer is put before setup() because the activity sends the branch request while
     * it starts; the first test reads that request right after start.
     */
    private NormalLogin_SingleSchool start(String branches) {
        answers.put(api.ApiEndpoints.SCHOOL_BRANCHES, branches);
        return Robolectric.buildActivity(NormalLogin_SingleSchool.class).setup().get();
    }

    /**
     * Idling after the click lets the posted onPostExecute run, so the resulting toast, dialog or
     * intent can be checked.
     */
    private void login(NormalLogin_SingleSchool activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.etparenUsername1)).setText(username);
        ((EditText) activity.findViewById(R.id.etparenpwd1)).setText(password);
        activity.findViewById(R.id.login_parensub1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one student_details entry where only the id and first name vary. The fixed
     * middle_name "K" gives stored names such as "<first> K".
     */
    private static String student(String id, String name) {
        return "{\"first_name\":\"" + name + "\",\"middle_name\":\"K\",\"school_id\":\"7\",\"class_id\":\"3\",\"user_type\":\"parent\","
                + "\"class_type\":\"A\",\"student_reg_id\":\"P100\",\"student_id\":\"" + id + "\",\"dob\":\"2015-01-01\",\"image\":\"a.png\"}";
    }

    @Test
    public void startHidesBarCreatesTableAndAsksForBranches() {
        NormalLogin_SingleSchool activity = start(ONE_SCHOOL);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(activity.findViewById(R.id.login_parensub1).isShown());
        assertEquals("com.pridevio.rbnglobal", requests.get(api.ApiEndpoints.SCHOOL_BRANCHES).optString("package_name"));
        // Opens the activity's database file directly; flag 0 is SQLiteDatabase.OPEN_READWRITE.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("SchoolParent").getPath(), null, 0);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "SchoolParent"));
    }

    @Test
    public void severalBranchesAreListedAndTheChosenOneLogsIn() {
        NormalLogin_SingleSchool activity = start("{\"schools\":[{\"school_id\":\"7\",\"school_name\":\"North\"},"
                + "{\"school_id\":\"9\",\"school_name\":\"South\"}]}");
        Spinner spinner = activity.findViewById(R.id.mrng1);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(2, spinner.getCount());
        assertEquals("South", spinner.getAdapter().getItem(1));
        spinner.setSelection(1);
        // AdapterView posts its item-selected callback, so idling lets the choice take effect
        // before logging in.
        shadowOf(Looper.getMainLooper()).idle();
        login(activity, "P100", "P100");
        assertEquals("9", requests.get(LOGIN).optString("school_id"));
    }

    @Test
    public void oneBranchHidesTheSpinnerAndNoneSaysSo() {
        NormalLogin_SingleSchool activity = start(ONE_SCHOOL);
        assertEquals(View.GONE, activity.findViewById(R.id.mrng1).getVisibility());
        login(activity, "P100", "P100");
        assertEquals("7", requests.get(LOGIN).optString("school_id"));

        start("{\"schools\":null}");
        assertEquals("Branches Not Available", ShadowToast.getTextOfLatestToast());
        // Resetting makes the empty-list check see only its own toast, not the one left from the
        // null case.
        ShadowToast.reset();
        start("{\"schools\":[]}");
        assertEquals("Branches Not Available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void successStoresEveryStudentAndOpensChangepassword() throws Exception {
        NormalLogin_SingleSchool activity = start(ONE_SCHOOL);
        answers.put(LOGIN, "{\"status\":\"success\",\"student_details\":[" + student("31", "Asha") + "," + student("32", "Ravi") + "]}");
        ((EditText) activity.findViewById(R.id.etparenUsername1)).setText("P100");
        EditText password = activity.findViewById(R.id.etparenpwd1);
        password.setText("P100");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject sent = requests.get(LOGIN);
        assertEquals("P100", sent.getString("reg_id"));
        assertEquals("P100", sent.getString("password"));
        assertEquals("7", sent.getString("school_id"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("SchoolParent").getPath(), null, 0);
        // Ordering by id makes the last row the second student in the answer.
        android.database.Cursor rows = db.rawQuery("select student_name from SchoolParent order by id", null);
        assertEquals(2, rows.getCount());
        rows.moveToLast();
        assertEquals("Ravi", rows.getString(0));
        rows.close();
        SharedPreferences prefs = activity.getSharedPreferences("Users", Context.MODE_PRIVATE);
        JSONArray users = new JSONArray(prefs.getString("user_data", "[]"));
        assertEquals(2, users.length());
        assertEquals("Ravi K", users.getJSONObject(1).getString("student_name"));
        assertEquals("true", prefs.getString("isNormalLogin", null));
        assertEquals(Changepassword.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checksBeforeTheLoginStopIt() {
        NormalLogin_SingleSchool activity = start(ONE_SCHOOL);
        login(activity, "", "P100");
        assertEquals("fields should not be empty", ShadowToast.getTextOfLatestToast());
        login(activity, "P100", "P101");
        assertEquals("username and password should be same", ShadowToast.getTextOfLatestToast());
        // commit() writes synchronously, so the stored user is there before the next click.
        activity.getSharedPreferences("Users", Context.MODE_PRIVATE).edit().putString("user_data", "[{\"uemail\":\"P100\"}]").commit();
        login(activity, "p100", "p100");
        assertEquals("Student Already Added !", ShadowToast.getTextOfLatestToast());
        assertFalse(requests.containsKey(LOGIN));

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, SessionManager.isConnected is false; a fresh activity runs this
        // check.
        shadowOf(manager).setActiveNetworkInfo(null);
        login(start(ONE_SCHOOL), "P100", "P100");
        assertEquals("Please Check your internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(requests.containsKey(LOGIN));
    }

    @Test
    public void failedLoginsSayWhy() {
        NormalLogin_SingleSchool activity = start(ONE_SCHOOL);
        answers.put(LOGIN, "{\"status\":\"failed\",\"message\":\"inactive\",\"contact\":\"5550100\"}");
        login(activity, "P100", "P100");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your Account is Inactive.\nPlease Contact School Admin.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        answers.put(LOGIN, "{\"status\":\"failed\",\"message\":\"invalid\"}");
        login(activity, "P100", "P100");
        assertEquals("Invalid Login Credentials", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With the server stopped, the connection fails and HttpRequest hands "" to the screen.
        server.stop(0);
        login(activity, "P100", "P100");
        assertEquals("Unable to contact server.Please Try Again", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity consumed the dial intent earlier, so null means no further
        // activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void secondBackPressClosesTheApp() {
        NormalLogin_SingleSchool activity = start(ONE_SCHOOL);
        activity.onBackPressed();
        assertEquals("Press Again to Exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
