/*
 * Collects a username and password, checks them locally, then either binds the current tourist
 * account to them or registers a new account; both success paths then log in with the same
 * credentials. submitRegister disables the register button before any request, and each failure
 * branch shown later re-enables it. A successful login stores the token, credentials and flags in
 * SharedPreferences, broadcasts bookcase updates and finishes with result code 100 after 200 ms.
 * The dialog field is shared across callbacks, but only register() assigns it.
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
import com.beldarix.http.HttpRegister;
import com.beldarix.http.HttpTouristBind;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.KeyBoard;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.UIHelper;
import com.beldarix.view.MyToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterActivity extends BaseOtherActivity{
	private EditText userNameEt,passwordEt;
	private TextView show;
	/**
	 * Always this activity, set in onCreate, so the anonymous callbacks can use it as a Context
	 * without qualifying the outer class.
	 */
	private RegisterActivity activity2;
	private HttpManager httpManager;
	/**
	 * Only register() assigns this, so in the tourist path the later dismiss calls receive
	 * whatever value the field already holds.
	 */
	private Dialog dialog;
	private Button registerBtn;
	private HttpRegister register;
	private HttpTouristBind httpTouristBind;
	private ImageView closeIv;
	/**
	 * Starts false and flips on each tap of the show label, which drives the password field's
	 * transformation method and the label text.
	 */
	private boolean passwordVisible;
	private HttpLogin httpLogin;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity2 = this;
		httpManager = new HttpManager(activity2);
		EbookApplication.getInstance();
		EbookApplication.applyBrightness(activity2);
		initViews();
		initData();
		//监听事件
		setListeners();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_register;
	}

	@Override
	public void initViews()
	{
		userNameEt = (EditText) findViewById(R.id.user_name_et);
		passwordEt = (EditText) findViewById(R.id.password_et);
		registerBtn = (Button) findViewById(R.id.register_btn);
		closeIv = (ImageView) findViewById(R.id.action_back);
		show = (TextView) findViewById(R.id.register_tv04);
	}

	@Override
	public void initData()
	{
		register = new HttpRegister(this);
		httpTouristBind = new HttpTouristBind(this);
		httpLogin = new HttpLogin(this);
	}

	private void setListeners()
	{
		show.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				if(passwordVisible){
                    passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordVisible=false;
                    show.setText("显示");
                }else{
                    passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordVisible=true;
                    show.setText("隐藏");
                }
              // Swapping the transformation method can move the cursor, so it is put back at the
              // end of the typed text.
              passwordEt.setSelection(passwordEt.getText().length());
			
			}
		});
		closeIv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RegisterActivity.this.finish();
			}
		});
		registerBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Submits only when DoubleClick does not report the tap as a repeat, which keeps
				// one tap from sending two requests.
				if (!DoubleClick.isDoubleClick())
				{
					submitRegister();
				}
			}
		});
	}

	/**
	 * 注册事件
	 */
	private void submitRegister()
	{
		// The device token is read before validation but only passed on in the tourist path.
		String deviceToken = SharedPreferencesUtils.getToken(this);
		String guid = SharedPreferencesUtils.getClientId(this);
		//判断是否是游客登陆
		boolean isTourist = SharedPreferencesUtils.isYouke(this);
		//输入账号
		String username = userNameEt.getText().toString();
		//输入密码
		String password = passwordEt.getText().toString();
		// Checks run in order: empty username, username length outside 4 to 16, empty password,
		// then both fields must be letters and digits only. For example, "ab" fails the length
		// check with the same prompt as an empty name, and "user_1" passes length but fails the
		// pattern because of the underscore. The password has no length limit beyond being
		// non-empty.
		if (username.length() == 0)
		{// 如果用户名输入为空
			MyToast.showToastWithDuration(activity2, "请输入用户名", 200);
		}
		else if (username.length() < 4 || username.length() > 16)
		{// 如果用户名长度不对
			MyToast.showToastWithDuration(activity2, "请输入用户名", 200);
		}
		else if (password.length() == 0)
		{// 如果密码输入为空
			MyToast.showToastWithDuration(activity2, "请输入用户密码", 200);
		}
		else
		{
			Pattern p = Pattern.compile("^[0-9a-zA-Z]+$");
			Matcher m = p.matcher(username);
			if (!m.matches())
			{
				MyToast.showToastWithDuration(activity2, "用户名只能输入字母和数字", 200);
			}
			else
			{
				Matcher m2 = p.matcher(password);
				if (!m2.matches())
				{
					MyToast.showToastWithDuration(activity2, "密码只能输入字母和数字", 200);
				}
				else
				{
					//设置注册按钮不可点击
					registerBtn.setEnabled(false);
					// The tourist flag saved in preferences chooses between binding the tourist
					// account and plain registration.
					if (isTourist)
					{
						bindAndRegister(username, password, guid, deviceToken);
					}
					else
					{
						register(username, password, guid);
					}
					//隐藏软键盘
					KeyBoard.hideSoftKeyboard(this);
				}
			}
		}
	}

	/**
	 * 注册账号密码
	 */
	private void register(final String userName, final String passWord,
			final String guid)
	{
		dialog = UIHelper.showProgressDialog(dialog, activity2);
		// The callback treats a null message as failure (generic toast, switch-user flag cleared),
		// an empty string as success and any other text as a server message to show.
		register.register(new HttpListener.registerListener()
		{

			@Override
			public void onRegisterMessage(String msg)
			{
				if (msg != null)
				{
					if (msg.length() == 0){
						// The progress dialog stays up here; handleLoginResult or onLoginSuccess
						// dismisses it.
						login(userName,passWord,guid);
					}else{
						UIHelper.dismissDialog(dialog);
						MyToast.showToastWithDuration(activity2,msg,200);
						registerBtn.setEnabled(true);
					}
				}
				else
				{
					MyToast.showToastWithDuration(activity2, "注册失败", 200);
					//设置非换用户
					SharedPreferencesUtils.setNorSwitchUser(RegisterActivity.this,false);			
					//隐藏加载框
					UIHelper.dismissDialog(dialog);
					registerBtn.setEnabled(true);
				}
			}

			@Override
			public void onRegisterError(String msg)
			{
				MyToast.showToastWithDuration(activity2, msg, 200);
				//隐藏加载框
				UIHelper.dismissDialog(dialog);
				registerBtn.setEnabled(true);
			}
		}, userName, passWord, guid);
	}

	/**
	 * 游客绑定并且注册
	 */
	private void bindAndRegister(final String userName, final String passWord,
			final String guid, final String deviceToken)
	{
		httpTouristBind.bindTourist(new HttpListener.bindListener()
		{

			@Override
			public void onBindMessage(String message)
			{
				// Bind result "0" means success and leads to login; "5" shows its own string
				// resource; any other code gets the generic failure toast.
				if ("0".equals(message))
				{
					login(userName,passWord,guid);
				}
				else if ("5".equals(message))
				{
					MyToast.showToastWithDuration(activity2,getResources().getString(R.string.yk_error_code_5),200);
					registerBtn.setEnabled(true);
				}
				else
				{
					MyToast.showToastWithDuration(activity2, "注册失败", 200);
					registerBtn.setEnabled(true);
				}
			}

			@Override
			public void onBindError(String msg)
			{
				MyToast.showToastWithDuration(activity2, msg, 200);
				registerBtn.setEnabled(true);
			}
		}, userName, passWord, guid, deviceToken);
	}

	/**
	 * 登录账号密码
	 */
	private void login(final String userName, final String passWord,
			final String guid)
	{
		KeyBoard.hideSoftKeyboard(activity2);
		// The raw login response string, possibly null, is handed to handleLoginResult along with
		// the credentials to save.
		httpManager.requestLogin(new HttpListener.getLoginMsgListener()
		{

			@Override
			public void onLoginMsg(String msg)
			{

				handleLoginResult(msg, userName, passWord);
			}
		}, userName, passWord, guid);
	}

	private void handleLoginResult(String msg, String userName, String passWord)
	{
		if (msg != null)
		{
			try
			{
				// The response must be JSON with both "err" and "errmsg"; if either is missing,
				// getString throws and the catch re-enables the button without a toast.
				JSONObject json = new JSONObject(msg);
				String errCode = json.getString("err");
				String errmsg = json.getString("errmsg");
				if ("0".equals(errCode))
				{
					// Runs before the preferences below are written, but its finish is delayed 200
					// ms, so these writes on this thread finish first.
					onLoginSuccess();
					String token = json.getString("token");
					//保存token
					SharedPreferencesUtils.setToken(activity2, token);
					//记住登录状态
					SharedPreferencesUtils.setLogin(activity2, true);
					SharedPreferencesUtils.setName(activity2, userName);
					SharedPreferencesUtils.setPass(activity2, passWord);
					// Clearing the tourist flag means later registrations take the plain register
					// path.
					SharedPreferencesUtils.setYouke(activity2, false);
				}
				else
				{
					MyToast.showToastWithDuration(activity2, errmsg, 200);
					//设置非换用户
					SharedPreferencesUtils.setNorSwitchUser(activity2,false);
					//隐藏加载框
					UIHelper.dismissDialog(dialog);
					registerBtn.setEnabled(true);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				//隐藏加载框
				UIHelper.dismissDialog(dialog);
				registerBtn.setEnabled(true);
			}
		}
		else
		{// 网络错误
			MyToast.showToastWithDuration(activity2, "请检查您的网络连接", 200);
			//隐藏加载框
			UIHelper.dismissDialog(dialog);
			registerBtn.setEnabled(true);
		}
	}

	private void onLoginSuccess()
	{
		registerBtn.setEnabled(true);
		//隐藏加载框
		UIHelper.dismissDialog(dialog);
		// Static flag read elsewhere to know a login has happened.
		EBookActivity.loggedIn = true;
		//判断是否换用户
		if (SharedPreferencesUtils.isNorSwitchUser(activity2))
		{
			// The switch-user broadcast is sent only when the saved flag is set; the bookcase
			// update below is always sent.
			activity2.sendBroadcast
					(new Intent("com.ebookcase.action")
							.putExtra("isSwitchUser", true));
		}
		activity2.sendBroadcast(new Intent("com.ebookcase.action")
				.putExtra("isUpdateBookcase", true));
		// A Handler created this way posts to the calling thread's looper; the 200 ms delay comes
		// before the result is set and the activity finishes.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				Intent intent = new Intent();
				// Result code 100 with an empty intent tells the caller registration and login
				// succeeded.
				RegisterActivity.this.setResult(100, intent);
				RegisterActivity.this.finish();
			}
		}, 200);
	}
}
