/*
 * Signs a passenger in by mobile number. The button handler checks the typed number and the
 * connection, then compares the number with one kept in this screen's private preferences. It
 * starts Login with a verified flag of 0 or 1. Login posts both values to loginPassenger.php under
 * the configured server path and records the returned user in the session on success. It then
 * either opens BusPassengerMainActivity or shows a contact number for registration.
 */
package com.example.arpms.buspassengerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText mobileNoTView;
    private TextView detailTView;
    private ConnectionDetector cd;
    private String url_Login,server_url,mobileNo;
    private boolean isInternetPresent;
    private Button btnLogin;
    private Config config;
    SessionManager session;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mobileNoTView = findViewById(R.id.mobileNo);
        detailTView = findViewById(R.id.textView2);
        btnLogin = findViewById(R.id.button);

        config = new Config(getApplicationContext());
        server_url = config.getFullPath();
        url_Login = server_url + "loginPassenger.php";
        session = new SessionManager(getApplicationContext());
        // getPreferences belongs to this activity alone, so the "MobileNo" key read on click lives
        // in this screen's own preference file.
        final SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        cd = new ConnectionDetector(getApplicationContext());

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int error=0;
                isInternetPresent = cd.isConnectingToInternet();
                mobileNo = sharedPreferences.getString("MobileNo","");

                // matches() tests the whole text, so only exactly ten digits pass: "0123456789"
                // passes, while "012 345 6789" or an eleven-digit number shows the toast and
                // starts no request.
                if (!mobileNoTView.getText().toString().matches("\\d{10}")) {
                    error =1;
                    Toast.makeText(LoginActivity.this, "Please enter only 10 digits", Toast.LENGTH_LONG).show();
                }
                else if(!isInternetPresent){
                    error =1;
                    Toast.makeText(LoginActivity.this, "Network Unavailable, Please check your network connection.", Toast.LENGTH_LONG).show();
                }

                if (error == 0) {
                    // When no number is stored, verified flag 0 is sent; when the stored number
                    // equals the typed one, flag 1 is sent.
                    if (mobileNo.equals("")){
                        new Login().execute(mobileNoTView.getText().toString(),String.valueOf(0));
                    }
                    else{
                        if(mobileNo.equals(mobileNoTView.getText().toString())){
                            new Login().execute(mobileNoTView.getText().toString(),String.valueOf(1));
                        }
                        else{
                            mobileNoTView.setText("");
                            detailTView.setText("Mobile number you entered is not matching with the previous number, Please try again.");
                        }

                        // The stored number is cleared whether it matched or not, so after one
                        // comparison the next click finds it empty and takes the flag 0 path.
                        editor.clear();
                        editor.commit();
                    }
                }
            }
        });
    }

    private class Login extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;
        private JSONObject json2;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show progress Dialog
            pDialog = new ProgressDialog(LoginActivity.this);
            pDialog.setMessage("Loading..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... arg) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("json", arg[0]));
            params.add(new BasicNameValuePair("verified", arg[1]));

            JSONParser jsonParser = new JSONParser();
            json2 = jsonParser.makeHttpRequest(url_Login, "POST", params);

            try{
                // The session is created here on the background thread, before onPostExecute
                // navigates, so the user is already recorded when the next screen starts.
                if (json2 != null && json2.getInt("success") == 1){
                    session.createLoginSession(json2.getString("user"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A screen left while logging in has lost the dialog's window already.
            if (!isDestroyed()) pDialog.dismiss();
            // Without a reply the form stays as it is, to try again.
            if (json2 == null) return;

            int success = 0;
            String contactNo = "";

            try {
                // success is read before contactNumber inside the same try. A reply such as
                // {"success":1} with no contactNumber throws on the second read, yet success stays
                // 1 and the screen still navigates.
                success = json2.getInt("success");
                contactNo = json2.getString("contactNumber");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Any other value leaves the form as it is, including 0 when "success" is missing.
            if (success == 1) {
                Intent i = new Intent(getApplicationContext(), BusPassengerMainActivity.class);
                startActivity(i);
                finish();
            }
            else if (success == 2){
                mobileNoTView.setText("");
                detailTView.setText("Please contact us on  "+contactNo+"  to register.");
                // The contact number in the message becomes a tappable link.
                Linkify.addLinks(detailTView, Linkify.ALL);
            }
        }

    }
}
