/*
 * Logs a parent in with a registration id and stores the students the server returns. On creation
 * it requests the branch list, opens a SQLite table of logins, counts its rows and wires up the
 * form. A reply with two or more branches fills a spinner, and the spinner's selection sets the
 * school id sent at login. The login button needs connectivity, a username equal to the password
 * and a registration id not already saved in the "user_data" preference before it calls
 * submitStudent. A successful reply writes each student to the SchoolParent table, appends it to
 * the "user_data" JSON array and opens the password-change screen.
 */
package com.pridevio.rbnglobal.MobileLogin;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pridevio.rbnglobal.BaseActivity;
import com.pridevio.rbnglobal.Changepassword;
import com.pridevio.rbnglobal.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiEndpoints;
import helpers.SessionManager;
import listeners.ResponseListener;
import network.HttpRequest;

/**
 * The activity is its own spinner listener, so branch selections arrive in onItemSelected below.
 */
public class NormalLogin_SingleSchool extends BaseActivity implements AdapterView.OnItemSelectedListener {
    EditText usernameInput, passwordInput;
    Button loginButton;
    /**
     * regId and password are taken from the form on each valid click and read by submitStudent;
     * schoolId comes from loadBranches when there is one branch, or from the spinner otherwise.
     */
    String regId, schoolId, password, gcmId;
    Context context;
    SharedPreferences prefs;
    SQLiteDatabase schemaDatabase, userDatabase;
    SessionManager sessionHelper;
    /**
     * databasePath is rebuilt in onCreate from the app data directory, and tableName doubles as
     * the database file name, so databaseFile ends in SchoolParent.
     */
    private static String databasePath = "";
    private static String tableName = "SchoolParent";
    String databaseFile;
    /**
     * Starts at 1; the first back press raises it to 2 and only warns, and every later press
     * closes the task, since it is never reset.
     */
    long backPressCount = 1;
    HashMap<String, String> extras = new HashMap<>();
    ArrayList<String> items = new ArrayList<String>();
    /**
     * entryCount is the SchoolParent row count read in onCreate; submitStudent inserts when it is
     * 0 and otherwise updates row id 1.
     */
    int entryCount, maxLength = 15, unusedCounter = 0;
    boolean unusedFlag = false;
    /**
     * Set once in onCreate from SessionManager, so the login button does not see a connection
     * change made after the screen opened.
     */
    Boolean isOnline = false;
    ArrayAdapter<String> schoolAdapter;
    Spinner schoolSpinner;
    /**
     * schoolNames backs the spinner adapter and schoolIds holds the id at the same index, so a
     * spinner position maps straight to a school id.
     */
    List<String> schoolNames = new ArrayList<>();
    ArrayList<String> schoolIds = new ArrayList<>();

    /**
     * Posts the app package name to the branches endpoint and, in the callback, decides how the
     * school is chosen. A JSON null or empty "schools" shows a toast, one entry fixes schoolId
     * with the spinner hidden, and more entries fill the spinner lists. A missing key or a
     * malformed body raises JSONException, which is only logged.
     */
    private void loadBranches() {
        final JSONObject branchesObject = new JSONObject();
        try {
            branchesObject.put("package_name", AppConfig.getAppPackageName());
            HttpRequest request = new HttpRequest(this, branchesObject, AppConfig.getBaseUrl() + ApiEndpoints.SCHOOL_BRANCHES, new ResponseListener() {
                @Override
                public void onResponse(String response) {
                    Log.e("Branches", response);
                    try {
                        JSONObject json = new JSONObject(response);
                        // org.json's JSONObject.NULL equals null, so this matches a JSON null
                        // value; a missing key would throw from get instead.
                        if (json.get("schools").equals(null)) {
                            schoolSpinner.setVisibility(View.GONE);
                            Toast.makeText(context, "Branches Not Available", Toast.LENGTH_SHORT).show();
                        } else {
                            JSONArray schoolArray = json.getJSONArray("schools");
                            // isNull also returns true for an index past the end, so an empty
                            // array takes the else branch and shows the toast.
                            if (!schoolArray.isNull(0)) {
                                if (schoolArray.length() == 1) {
                                    schoolSpinner.setVisibility(View.GONE);
                                    // With exactly one branch there is nothing to pick, so its id
                                    // is used directly and the spinner stays hidden.
                                    schoolId = schoolArray.getJSONObject(0).getString("school_id");
                                    Log.e("ArraySize", schoolId);
                                } else {
                                    // Example: schools [{name A, id 1}, {name B, id 2}] give
                                    // schoolNames [A, B] and schoolIds [1, 2]; choosing position 1
                                    // later sets schoolId to 2.
                                    for (int i = 0; i < schoolArray.length(); i++) {
                                        String _schoolId = schoolArray.getJSONObject(i).getString("school_id");
                                        String _schoolName = schoolArray.getJSONObject(i).getString("school_name");
                                        schoolNames.add(_schoolName);
                                        schoolIds.add(_schoolId);
                                        schoolSpinner.setVisibility(View.VISIBLE);
                                    }
                                    // The adapter wraps schoolNames itself, so it only needs to be
                                    // told that the list changed in order to redraw.
                                    schoolAdapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(context, "Branches Not Available", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            request.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the login request with the current regId, schoolId and password, plus device name and
     * version code, then handles the reply. The click handler calls it only after checking that
     * username equals password and that the id is not stored yet.
     */
    public void submitStudent() {

        try {
            JSONObject loginObject = new JSONObject();
            loginObject.put("reg_id", regId);
            // The single identity field from the form is sent as both reg_id and mobile.
            loginObject.put("mobile", regId);
            loginObject.put("school_id", schoolId);
            loginObject.put("password", password);
            loginObject.put("gcm_id", AppConfig.getGcmId());
            String deviceManufacturer = Build.MANUFACTURER;
            String deviceModel = Build.MODEL;
            String deviceName = deviceManufacturer + " " + deviceModel;
            PackageInfo pInfo = null;
            try {
                pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The version code becomes the app_version string; it falls back to "0" when the
            // package lookup failed and pInfo stayed null.
            String appVersion = String.valueOf(pInfo == null ? 0 : pInfo.versionCode);

            loginObject.put("device_name", deviceName);
            loginObject.put("app_version", appVersion);
            String apiurl = AppConfig.getBaseUrl() + "schoolBasedParentLogin.php";
            HttpRequest request = new HttpRequest(this, loginObject, apiurl, new ResponseListener() {
                @Override
                public void onResponse(String response) {
                    if (response != null) {
                        try {
                            if (!TextUtils.isEmpty(response)) {
                                // The name of the status field in the reply comes from the string
                                // resource resp, not from a literal here.
                                String status = NormalLogin_SingleSchool.this.getString(R.string.resp);
                                JSONObject jsonObject = new JSONObject(response);
                                final String resp = jsonObject.getString(status);
                                // loginDetails works as a flag: "0" means nothing was stored and
                                // no navigation follows, while "1" means at least one student was
                                // saved. Only a "success" reply can set it to "1".
                                String loginDetails = "0";
                                if (resp.equals("success")) {
                                    try {
                                        loginDetails = "0";
                                        // A missing field among first_name to dob throws to the
                                        // outer catch and ends the loop; students stored before
                                        // that keep loginDetails at "1".
                                        JSONArray stdntDetails = jsonObject.getJSONArray("student_details");
                                        for (int a = 0; a < stdntDetails.length(); a++) {
                                            JSONObject student = stdntDetails.getJSONObject(a);
                                            String f_name = student.getString("first_name");
                                            String m_name = student.getString("middle_name");
                                            String school_id = student.getString("school_id");
                                            String class_id = student.getString("class_id");
                                            String user_type = student.getString("user_type");
                                            String class_type = student.getString("class_type");
                                            String student_reg_id = student.getString("student_reg_id");
                                            String student_id = student.getString("student_id");
                                            String dob = student.getString("dob");

                                            ContentValues cVal = new ContentValues();
                                            cVal.put("school_id", school_id);
                                            // The columns reuse login-style names: uemail holds
                                            // the student registration id and upwd the date of
                                            // birth.
                                            cVal.put("uemail", student_reg_id);
                                            cVal.put("upwd", dob);//password
                                            cVal.put("utype", user_type);
                                            cVal.put("mute", "1");
                                            cVal.put("ulogin", "1");
                                            cVal.put("school_name", "");
                                            cVal.put("student_name", f_name);
                                            cVal.put("student_id", student_id);
                                            cVal.put("class_id", class_id);
                                            cVal.put("class_type", class_type);
                                            cVal.put("gcm_id", gcmId);

                                            // Example: with an empty table and two students, both
                                            // rows are inserted. If the table already had rows,
                                            // each student in turn updates row id 1, so that row
                                            // ends up holding the second student.
                                            if (entryCount == 0){
                                                userDatabase.insert("SchoolParent", null, cVal);
                                            }
                                            else{
                                                userDatabase.update("SchoolParent", cVal, "id=1", null);
                                            }
                                            /**
                                             * Send this student details as List & in JSONArray object if another student exist in shared preference
                                             * Otherwise create new List store in it then push it to shared preference as JSONArray object
                                             **/
                                            try {
                                                SharedPreferences.Editor editor = prefs.edit();
                                                // "empty" is the default that marks no stored array.
                                                // The first student creates a one-element array, and
                                                // later students, including later ones in this same
                                                // loop, are appended to the parsed existing array.
                                                if (prefs.getString("user_data", "empty").equals("empty")) {
                                                    JSONArray userData = new JSONArray();
                                                    JSONObject studentLoginParam = new JSONObject();
                                                    studentLoginParam.put("school_id", school_id);
                                                    // The login button lowercases these uemail values to
                                                    // reject a registration id that is already present.
                                                    studentLoginParam.put("uemail", student_reg_id);
                                                    studentLoginParam.put("upwd", dob);
                                                    studentLoginParam.put("utype", user_type);
                                                    studentLoginParam.put("mute", "1");
                                                    studentLoginParam.put("ulogin", "1");
                                                    studentLoginParam.put("school_name", "");
                                                    // Unlike the table row, which keeps only the first
                                                    // name, the stored name joins the first and middle
                                                    // names with a space.
                                                    studentLoginParam.put("student_name", f_name + " " + m_name);
                                                    studentLoginParam.put("student_id", student_id);
                                                    studentLoginParam.put("class_id", class_id);
                                                    studentLoginParam.put("class_type", class_type);
                                                    studentLoginParam.put("gcm_id", gcmId);
                                                    // The profile entry combines a fixed upload path
                                                    // with the school id and the student's image file
                                                    // name; a missing image key throws into the catch
                                                    // below.
                                                    studentLoginParam.put("student_profile", "https://portal.example/uploads/schools/" + school_id + "/" + student.getString("image"));
                                                    userData.put(studentLoginParam);
                                                    // apply writes to disk in the background, but the
                                                    // in-memory preferences already hold the new string,
                                                    // so the next student in the loop reads it and takes
                                                    // the append branch.
                                                    editor.putString("user_data", userData.toString());
                                                    editor.apply();
                                                } else {
                                                    // Parses the stored string; if it is not a valid
                                                    // JSON array, the JSONException goes to the catch
                                                    // below, which still counts the login.
                                                    JSONArray oldArray = new JSONArray(prefs.getString("user_data", ""));
                                                    JSONObject studentLoginParam = new JSONObject();
                                                    studentLoginParam.put("school_id", school_id);
                                                    studentLoginParam.put("uemail", student_reg_id);
                                                    studentLoginParam.put("upwd", dob);
                                                    studentLoginParam.put("utype", user_type);
                                                    studentLoginParam.put("mute", "1");
                                                    studentLoginParam.put("ulogin", "1");
                                                    studentLoginParam.put("school_name", "");
                                                    studentLoginParam.put("student_name", f_name + " " + m_name);
                                                    studentLoginParam.put("student_id", student_id);
                                                    studentLoginParam.put("class_id", class_id);
                                                    studentLoginParam.put("class_type", class_type);
                                                    studentLoginParam.put("gcm_id", gcmId);
                                                    studentLoginParam.put("student_profile", "https://portal.example/uploads/schools/" + school_id + "/" + student.getString("image"));
                                                    oldArray.put(studentLoginParam);
                                                    editor.putString("user_data", oldArray.toString());
                                                    // commit writes synchronously, unlike apply in the
                                                    // first branch; either way the next read sees the
                                                    // update.
                                                    editor.commit();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // the student is already stored in the database, so the login still counts and the next students are still stored
                                                loginDetails = "1";
                                                continue;
                                            }
                                            // Reached only when both the table write and the
                                            // preference update ran without an exception.
                                            loginDetails = "1";
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else loginDetails = "0";
                                // A "failed" reply with a message always leaves loginDetails at
                                // "0". "inactive" shows a dialog only when a contact field is
                                // present; any other message shows the invalid-credentials toast.
                                if (resp.equals("failed") && jsonObject.has("message")) {
                                    loginDetails = "0";
                                    if (jsonObject.getString("message").equals("inactive")) {
                                        if (jsonObject.has("contact")) {
                                            final String contact = jsonObject.getString("contact");
                                            AlertDialog.Builder builder = new AlertDialog.Builder(NormalLogin_SingleSchool.this);
                                            builder.setTitle("Alert!!");
                                            builder.setMessage("Your Account is Inactive.\nPlease Contact School Admin.");
                                            // The contact may come back as the literal text "null"
                                            // or as an empty string, in which case only the Close
                                            // button is offered.
                                            if (!contact.equals("null") && !contact.equals("")) {
                                                builder.setPositiveButton("Call Now", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // ACTION_DIAL opens the dialer with the number
                                                        // filled in rather than placing the call, so no call
                                                        // permission is needed.
                                                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                                        callIntent.setData(Uri.parse("tel:" + contact));
                                                        startActivity(callIntent);
                                                    }
                                                });
                                            }
                                            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder.show();
                                        }
                                    } else
                                        Toast.makeText(context, "Invalid Login Credentials", Toast.LENGTH_SHORT).show();
                                }
                                try {
                                    // Any stored student marks the session as a normal login
                                    // through the isNormalLogin preference and opens
                                    // Changepassword.
                                    if (!loginDetails.equals("0")) {
                                        prefs.edit().putString("isNormalLogin", "true").apply();
                                        startActivity(new Intent(NormalLogin_SingleSchool.this, Changepassword.class));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // An empty body and a null response both produce the same
                                // server-unreachable message.
                                Toast.makeText(NormalLogin_SingleSchool.this, "Unable to contact server.Please Try Again", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(NormalLogin_SingleSchool.this, "Unable to contact server.Please Try Again", Toast.LENGTH_LONG).show();
                    }
                }
            });
            request.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes schoolIds directly, which relies on loadBranches adding names and ids
        // in the same order.
        schoolId = schoolIds.get(i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onBackPressed() {
        // Example: the first press sets the count to 2 and shows the toast; the second press calls
        // finishAffinity, which closes this activity and those below it in the task.
        if (backPressCount == 1) {
            backPressCount = backPressCount + 1;
            Toast.makeText(context, "Press Again to Exit", Toast.LENGTH_SHORT).show();
        } else {
            finishAffinity();
        }

    }

    @Override
    protected void onDestroy() {
        // Both database handles opened in onCreate are closed before the superclass teardown.
        schemaDatabase.close();
        userDatabase.close();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be set before anything reads it; the click handler and submitStudent both use
        // this "Users" file.
        prefs = getSharedPreferences("Users", MODE_PRIVATE);
        // The branch request is issued before the layout and adapter are set up below; its
        // response handler uses schoolSpinner, schoolAdapter and context, all of which are
        // assigned later in this method.
        loadBranches();
        getSupportActionBar().hide();
        //Creating database for login check
        try {
            schemaDatabase = openOrCreateDatabase("SchoolParent", Context.MODE_PRIVATE, null);
            // The id column is AUTOINCREMENT, so the first inserted row gets id 1, the row that
            // submitStudent updates when the table is not empty.
            schemaDatabase.execSQL("CREATE TABLE IF NOT EXISTS SchoolParent(id INTEGER PRIMARY KEY AUTOINCREMENT,school_id varchar,school_name varchar,student_name varchar,student_id varchar,uemail varchar,upwd varchar,utype varchar,class_type varchar,class_id varchar,gcm_id varchar," +
                    "mute varchar,ulogin varchar)");
            context = this;
            // count(*) always returns one row, so moveToFirst and getInt(0) give the row count. If
            // any step here throws, entryCount stays 0 and students are inserted.
            Cursor cur = schemaDatabase.rawQuery("select count(*) from SchoolParent", null);
            Log.e("Cursor", DatabaseUtils.dumpCursorToString(cur));
            cur.moveToFirst();
            entryCount = cur.getInt(0);
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The second handle opens a file under the app's data directory named after tableName;
        // inserts and updates go through it, not through the handle used for the count.
        databasePath = this.getApplicationInfo().dataDir + "/databases/";
        databaseFile = databasePath + tableName;
        userDatabase = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        sessionHelper = new SessionManager(getApplicationContext());
        // Checked once here; the click handler reads this stored value on every press.
        isOnline = sessionHelper.isConnected();
        setContentView(R.layout.paren_newlogin1_single);
        usernameInput = findViewById(R.id.etparenUsername1);
        passwordInput = findViewById(R.id.etparenpwd1);
        schoolSpinner = findViewById(R.id.mrng1);

        // Stays hidden until loadBranches receives two or more schools.
        schoolSpinner.setVisibility(View.GONE);
        loginButton = findViewById(R.id.login_parensub1);
        // The keyboard Done action on the password field runs the same click handler as the login
        // button; other actions return false and get default handling.
        passwordInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginButton.callOnClick();
                    return true;
                }
                return false;
            }
        });
        // The adapter keeps a reference to schoolNames, so entries added later appear after
        // notifyDataSetChanged.
        schoolAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, schoolNames);
        schoolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        schoolSpinner.setAdapter(schoolAdapter);
        schoolSpinner.setOnItemSelectedListener(this);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline) {
                    // Lengths are checked before trimming, so input made only of spaces passes
                    // here and then compares as two empty strings.
                    if (usernameInput.length() > 0 && passwordInput.length() > 0) {
                        regId = usernameInput.getText().toString().trim();
                        password = passwordInput.getText().toString().trim();
                        // Example: username "AB12" with password "AB12" goes on, but "AB12" with
                        // "ab12" is rejected because equals is case-sensitive; the stored-id check
                        // below ignores case.
                        if (password.equals(regId)) {
                            // When user_data exists, each stored uemail is lowercased and compared
                            // with the lowercased input. A match shows "Student Already Added !"
                            // and sends no request, and a corrupt stored array only logs the
                            // JSONException.
                            if (!prefs.getString("user_data", "empty").equals("empty")) {
                                JSONObject userData = null;
                                try {
                                    JSONArray oldArray = new JSONArray(prefs.getString("user_data", "empty"));
                                    ArrayList<String> emailIds = new ArrayList<>();
                                    for (int a = 0; a < oldArray.length(); a++) {
                                        userData = oldArray.getJSONObject(a);
                                        String email = userData.getString("uemail").toLowerCase();
                                        emailIds.add(email);
                                    }
                                    if (!emailIds.contains(regId.toLowerCase())) {
                                        submitStudent();
                                    } else {
                                        Toast.makeText(NormalLogin_SingleSchool.this, "Student Already Added !", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else submitStudent();

                        } else
                            Toast.makeText(NormalLogin_SingleSchool.this, "username and password should be same", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "fields should not be empty", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please Check your internet connection", Toast.LENGTH_LONG).show();
                }
            }
        });

    }
}
