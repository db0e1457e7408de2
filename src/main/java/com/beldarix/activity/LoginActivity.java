/*
 * Signs a user in with a name and password and records the session in shared preferences. Intent
 * extras supply the prefilled name, the login type kept in the static type field, and the title. A
 * login click validates the fields, then login() disables the button, shows a progress dialog and
 * calls HttpManager. The reply goes to handleLoginResult, which parses the JSON err code. On
 * success onLoginSuccess stores the login type, broadcasts bookcase updates and finishes with
 * result code 100 after a short delay; on failure the dialog and button are reset so the user can
 * retry.
 */
package com.beldarix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.application.EbookApplication;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpLogin;
import com.beldarix.http.HttpManager;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.KeyBoard;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.UIHelper;
import com.beldarix.view.MyToast;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivity extends BaseOtherActivity{
	
	private ImageView backButton;
	private Button loginButton, registerButton;
	private EditText userNameEdit, passwordEdit;
	private TextView showPasswordText, titleText;
	
	private HttpLogin httpLogin;
	private boolean passwordVisible;
	
	private LoginActivity context;

	private String name;

	private HttpManager httpManager;

	private String title;

	public Dialog loadingDialog;

	/**
	 * Static, so it is shared by every instance and set by whichever LoginActivity was created
	 * last. onLoginSuccess compares it to choose the stored login type.
	 */
	public static String type;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views, data and listeners are set up explicitly in this order, because initData writes
		// to titleText and the listeners use the views.
		context = this;
		EbookApplication.getInstance();
		EbookApplication.applyBrightness(context);
		httpManager = new HttpManager(context);
		setContentView(R.layout.activity_other_login);
		name = this.getIntent().getStringExtra("name");
		type = this.getIntent().getStringExtra("type");
		title = this.getIntent().getStringExtra("atyTitle");
		initViews();
		initData();
		setListeners();
		
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_other_login;
	}

	@Override
	public void initViews() {
		// 控件
		backButton = (ImageView) findViewById(R.id.back_btn);
		loginButton = (Button) findViewById(R.id.login_btn);
		registerButton = (Button) findViewById(R.id.register_btn);
		userNameEdit = (EditText) findViewById(R.id.user_et);
		userNameEdit.setText(name);
		// Puts the cursor after the prefilled name so typing continues at its end.
		userNameEdit.setSelection(userNameEdit.getText().length());
		passwordEdit = (EditText) findViewById(R.id.password_et);
		showPasswordText = (TextView) findViewById(R.id.show_tv);
		titleText = (TextView)findViewById(R.id.title_text);

	}
	
	@Override
	public void initData(){
		httpLogin = new HttpLogin(LoginActivity.this);
		titleText.setText(title);
	}

	private void setListeners() {
		showPasswordText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// passwordVisible starts false, so the first tap shows the password as plain text
				// and relabels the toggle; each later tap flips it back.
				if (passwordVisible) {
					passwordEdit
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					passwordVisible = false;
					showPasswordText.setText("显示");
				} else {
					passwordEdit
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
					passwordVisible = true;
					showPasswordText.setText("隐藏");
				}
				// Changing the transformation method can move the cursor, so it is put back at the
				// end of the text.
				passwordEdit.setSelection(passwordEdit.getText().length());
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!DoubleClick.isDoubleClick()) {
					attemptLogin();
				}
			}
		});
		registerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				startActivity(intent);
				// This screen closes when going to registration, so backing out of
				// RegisterActivity does not return here.
				finish();
			}
		});

	}

	private void attemptLogin() {
		String name = userNameEdit.getText().toString(); 
		String password = passwordEdit.getText().toString();
		if (name.length() == 0) {
			MyToast.showToastWithDuration(LoginActivity.this,
					"请输入用户名", 200);
		}
		else if (password.length() == 0) {
			MyToast.showToastWithDuration(LoginActivity.this,
					"请输入用户密码", 200);
		}
		
		else if (!Pattern.compile("^[0-9a-zA-Z]+$").matcher(password)
				.matches()) {
			MyToast.showToastWithDuration(LoginActivity.this,
					"密码只能输入字母和数字", 200);
		} else{
			String clientId = SharedPreferencesUtils.getClientId(this);
			login(name, password, clientId);
		}
		
	}
	
	private void login(final String userName, final String password, String clientId) {
		// The button stays disabled until handleLoginResult or onLoginSuccess re-enables it, which
		// blocks a second request while one is in flight.
		loginButton.setEnabled(false);
		KeyBoard.hideSoftKeyboard(LoginActivity.this);
		loadingDialog = UIHelper.showProgressDialog(loadingDialog,
				this);
		httpManager.requestLogin(new HttpListener.getLoginMsgListener()  {

			@Override
			public void onLoginMsg(String message) {
				handleLoginResult(message, userName, password);
			}
			
		}, userName, password, clientId);
		
	}

	private void handleLoginResult(String message, String userName, String password) {
		// A null message means no reply arrived. A missing err or errmsg key, or a missing token
		// on success, makes getString throw; the catch then only dismisses the dialog and
		// re-enables the button.
		if (message != null) {
			try {
				JSONObject jsonObject = new JSONObject(message);
				String err = jsonObject.getString("err");
				String errmsg = jsonObject.getString("errmsg");
				if ("0".equals(err)) {
					//登录成功
					onLoginSuccess();
					String token = jsonObject.getString("token");
					SharedPreferencesUtils.setToken(context, token);
					SharedPreferencesUtils.setLogin(context, true);
					SharedPreferencesUtils.setName(context, userName);
					SharedPreferencesUtils.setPass(context, password);
					SharedPreferencesUtils.setYouke(context, false);
				} else {// 登录失败
					MyToast.showToastWithDuration(LoginActivity.this,
							context.getResources().getString(
									R.string.login_error), 200);
					SharedPreferencesUtils.setNorSwitchUser(
							context, false);
					UIHelper.dismissDialog(loadingDialog);
					loginButton.setEnabled(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				UIHelper.dismissDialog(loadingDialog);
				loginButton.setEnabled(true);
			}
		} else {// 网络错误
			MyToast.showToastWithDuration(LoginActivity.this, "请检查您的网络连接", 200);
			UIHelper.dismissDialog(loadingDialog);
			loginButton.setEnabled(true);
		}
	}
	
	private void onLoginSuccess(){
		UIHelper.dismissDialog(loadingDialog);
		loginButton.setEnabled(true);
		EBookActivity.loggedIn = true;
		// Only the two known types are stored; any other value leaves the saved login type
		// unchanged.
		if(type.equals("EBookUser")){
			SharedPreferencesUtils.setLoginType(this, "EBookUser");
		}else if(type.equals("EBookCity")){
			SharedPreferencesUtils.setLoginType(this, "EBookCity");
		}
		// The switch-user broadcast is sent only when this flag is set, while the bookcase-update
		// broadcast below is sent on every successful login.
		if (SharedPreferencesUtils.isNorSwitchUser(context)) {
			Intent intent = new Intent(
					"com.ebookcase.action")
					.putExtra("isSwitchUser",
							true);
			context.sendBroadcast(intent);
		}
		Intent intent = new Intent("com.ebookcase.action")
				.putExtra("isUpdateBookcase", true);
		context.sendBroadcast(intent);
		// Waits 200 ms, then returns result code 100 to the caller and closes.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				setResult(100, intent);
				finish();
			}
		}, 200);
	}
}
