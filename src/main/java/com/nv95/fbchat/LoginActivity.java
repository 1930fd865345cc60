/*
 * A three-step sign-in wizard that ends by opening MainActivity. Step 0 looks up the typed name
 * through FbAuthor in the background and replaces it with the returned nickname. Step 1 posts the
 * login and password to the site and saves the value of the md5 cookie. Step 2 only needs the
 * accept box ticked. The shared page field drives which page is visible, whether Next is enabled
 * and what Next does. GetNickname lets other screens read the saved login and sends the user back
 * here when the saved hash does not match.
 */
package com.nv95.fbchat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nv95.fbchat.adapters.AuthorCompleteAdapter;
import com.nv95.fbchat.objects.FbAuthor;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * The activity is its own listener for clicks, text edits, suggestion picks and keyboard actions,
 * so each handler either dispatches on the view id or works from the current page.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener,
        TextWatcher, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    private AutoCompleteTextView autoCompleteTextViewLogin;
    private EditText editTextPassword;
    private CheckBox checkBoxAccept;
    private ProgressBar progressBar;
    private Button buttonNext, buttonPrev;
    private CheckBox checkBoxShowPass;
    AuthorCompleteAdapter completeAdapter;
    /**
     * Indexed by page number, so the array order must match the wizard's step order.
     */
    private LinearLayout[] pages;
    /**
     * Raw value last passed to setPage; checkNextEnabled and the Next handler branch on it.
     */
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        autoCompleteTextViewLogin = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextView);
        editTextPassword = (EditText)findViewById(R.id.editText_pass);
        checkBoxAccept = (CheckBox)findViewById(R.id.checkBox_accept);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        buttonNext = (Button)findViewById(R.id.button_next);
        buttonPrev = (Button)findViewById(R.id.button_back);
        checkBoxShowPass = (CheckBox)findViewById(R.id.checkBox_shopass);
        pages = new LinearLayout[]{
                (LinearLayout)findViewById(R.id.page_1),
                (LinearLayout)findViewById(R.id.page_2),
                (LinearLayout)findViewById(R.id.page_3)
        };
        buttonNext.setOnClickListener(this);
        buttonPrev.setOnClickListener(this);
        checkBoxShowPass.setOnClickListener(this);
        completeAdapter = new AuthorCompleteAdapter(this, android.R.layout.simple_list_item_1);
        autoCompleteTextViewLogin.setAdapter(completeAdapter);
        autoCompleteTextViewLogin.setOnItemClickListener(this);
        autoCompleteTextViewLogin.addTextChangedListener(this);
        editTextPassword.addTextChangedListener(this);
        checkBoxAccept.setOnClickListener(this);
        autoCompleteTextViewLogin.setOnEditorActionListener(this);
        editTextPassword.setOnEditorActionListener(this);
        // Showing page 0 also sets Next from whatever the login field holds.
        setPage(0);
    }
    /**
     * The page past the last one leaves the wizard instead of showing a page; the stored
     * field keeps the raw value even when negative, while the view uses it clamped to 0.
     */
    private void setPage(int page) {
        // With three pages, Next on page 2 calls setPage(3), which equals pages.length, so the
        // wizard exits to MainActivity instead of showing a page.
        if (page == pages.length) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        } else {
            this.page = page;
            if (page < 0) {
                page = 0;
            }
            // Exactly one of the pages is visible at a time.
            for (int i=0; i<pages.length; i++) {
                pages[i].setVisibility(i==page ? View.VISIBLE : View.GONE);
            }
            // Back is available on every page except the first.
            buttonPrev.setEnabled(page>0);
            // The newly shown page has its own input, so the Next state must be recomputed.
            checkNextEnabled();
        }
    }
    private void checkNextEnabled() {
        // Each case gates Next on the input of its own page. Any other value leaves the button as
        // it is.
        switch (page) {
            case 0:
                buttonNext.setEnabled(autoCompleteTextViewLogin.getText().length()!=0);
                break;
            case 1:
                buttonNext.setEnabled(editTextPassword.getText().length()!=0);
                break;
            case 2:
                buttonNext.setEnabled(checkBoxAccept.isChecked());
                break;
        }
    }

    @Nullable
    public static String GetNickname(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String login = prefs.getString("login", "");
        // The hash is written next to the login only by a successful LoginTask, so a mismatch
        // means no sign-in has been saved.
        if (login.hashCode() != prefs.getInt("hash", -1)) {
            context.startActivity(new Intent(context, LoginActivity.class));
            return null;
        }
        return login;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkBox_shopass:
                // Switching the variation toggles masking. The selection call puts the cursor back
                // at the end of the text after the input type changes.
                editTextPassword.setInputType(checkBoxShowPass.isChecked()
                        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editTextPassword.setSelection(editTextPassword.getText().length());
                break;
            case R.id.checkBox_accept:
                // The box matters only on page 2, but the check is harmless on other pages because
                // it reads only the current page's input.
                checkNextEnabled();
                break;
            case R.id.button_back:
                setPage(page-1);
                break;
            case R.id.button_next:
                // On pages 0 and 1, Next starts a network task, and that task advances the page
                // itself on success. Only page 2 advances directly, which leads to the exit.
                if (page==1) {
                    // Run on the thread pool rather than the default serial executor.
                    new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            autoCompleteTextViewLogin.getText().toString(),
                            editTextPassword.getText().toString()
                    );
                }
                else if (page==0) {
                    new GetNicknameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            autoCompleteTextViewLogin.getText().toString()
                    );
                }
                else
                    setPage(page+1);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // An edit in either field triggers this, but only the current page's field decides the
        // result.
        checkNextEnabled();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Closes the keyboard once a suggestion is picked.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Posts the credentials and returns the raw Set-Cookie header values. Any exception yields
     * null.
     */
    private class LoginTask extends AsyncTask<String, Void, String[]> {
        @Override
        protected String[] doInBackground(String... strings) {
            try {
                String url = FbAuthor.SITE+"/";
                HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
                con.setConnectTimeout(15000);
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                // Redirects are not followed, so the cookies read below come from this response
                // itself.
                con.setInstanceFollowRedirects(false);
                DataOutputStream out = new DataOutputStream(con.getOutputStream());
                String query = "login="+ URLEncoder.encode(strings[0], "UTF-8");
                query += "&password="+ URLEncoder.encode(strings[1], "UTF-8");
                query += "&remember=on&do_login=";
                out.writeBytes(query);
                out.flush();
                out.close();
                // Forces the request to complete before the headers are read. The status code
                // itself is ignored.
                con.getResponseCode();
                // If the header is absent, the list is null, and the exception from the next line
                // lands in the catch, giving null.
                List<String> list = con.getHeaderFields().get("set-cookie");
                return list.toArray(new String[list.size()]);
            }
            catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Controls are locked while the request runs and restored in onPostExecute.
            buttonNext.setEnabled(false);
            buttonPrev.setEnabled(false);
            editTextPassword.setEnabled(false);
        }

        @Override
        protected void onPostExecute(String[] strings) {
            super.onPostExecute(strings);
            progressBar.setVisibility(View.INVISIBLE);
            editTextPassword.setEnabled(true);
            buttonPrev.setEnabled(true);
            // Next is restored from the current field rather than simply re-enabled.
            checkNextEnabled();
            if (strings != null) {
                String login = autoCompleteTextViewLogin.getText().toString();
                String md5pass = "";
                for (String cookie : strings) {
                    // Takes the first cookie starting with "md5" and keeps the text between its
                    // first '=' and first ';'. For example, "md5pass=abc; path=/" gives "abc".
                    if (cookie.startsWith("md5")) {
                        md5pass = cookie.substring(cookie.indexOf("=")+1, cookie.indexOf(";"));
                        break;
                    }
                }
                md5pass = md5pass.trim();
                // No md5 cookie value is treated as a failed login, and the page stays put.
                if (md5pass.length() == 0) {
                    Toast.makeText(LoginActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The hash saved here is what GetNickname checks later. commit writes
                // synchronously before the page advances.
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this.getApplicationContext()).edit()
                        .putString("login", login)
                        .putInt("hash", login.hashCode())
                        .putString("md5pass", md5pass)
                        .commit();
                LoginActivity.this.setPage(LoginActivity.this.page+1);
            }
            else
                Toast.makeText(LoginActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Builds an FbAuthor from the typed name off the UI thread. A null id is taken to mean that no
     * such user exists.
     */
    private class GetNicknameTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            FbAuthor author = new FbAuthor(params[0]);
            return author.id==null ? null : author.nickname;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Back is left disabled because this task runs only from page 0.
            autoCompleteTextViewLogin.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            buttonNext.setEnabled(false);
            buttonPrev.setEnabled(false);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.INVISIBLE);
            autoCompleteTextViewLogin.setEnabled(true);
            checkNextEnabled();
            if (s==null) {
                Toast.makeText(LoginActivity.this, R.string.uset_not_exist, Toast.LENGTH_SHORT).show();
            } else {
                // The typed text is replaced with the found nickname, so step 1 later posts that
                // nickname as the login.
                autoCompleteTextViewLogin.setText(s);
                LoginActivity.this.setPage(LoginActivity.this.page+1);
            }

        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on either field acts as a tap on Next only when Next is enabled. The action is
        // consumed even when Next is disabled.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (buttonNext.isEnabled()) buttonNext.performClick();
            return true;
        }
        return false;
    }
}
