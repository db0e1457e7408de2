/*
 * Collects feedback text and a contact string and sends them through HttpFeedBack. The submit
 * click checks that neither field is empty. It accepts the contact only if it matches the mobile,
 * QQ-number or e-mail pattern, tried in that order, and then calls submitFeedBack. The reply comes
 * back through a feedBackListener callback: a message shows a toast and closes the screen, while
 * an error only shows a toast.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.beldarix.R;
import com.beldarix.application.EbookApplication;
import com.beldarix.http.HttpFeedBack;
import com.beldarix.http.HttpListener;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.SharedPreferencesUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedBackActivity extends Activity {

	private ImageView backButton;
	private EditText contentEdit, contactEdit;

	private String userAccount;
	private String content;
	private Button submitButton;

	/**
	 * Holds the result of the most recent matchRegex call and is overwritten on every check, so
	 * only the returned value matters to callers.
	 */
	private boolean matched;

	private HttpFeedBack feedBackHttp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EbookApplication.getInstance();
		EbookApplication.applyBrightness(this);
		setContentView(R.layout.feedback);
		// 初始化，控件，http
		initViews();
		initHttp();
		setListeners();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.back);
		contentEdit = (EditText) findViewById(R.id.edit_feedback_content);
		contactEdit = (EditText) findViewById(R.id.edit_feedback_contact);
		submitButton = (Button) findViewById(R.id.btn_feedback);

	}

	private void initHttp() {
		feedBackHttp = new HttpFeedBack(this);

	}

	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks are ignored while DoubleClick.isDoubleClick() returns true. Content is
				// kept in a field because submitFeedBack reads it from there rather than taking it
				// as a parameter.
				if (!DoubleClick.isDoubleClick()) {
					content = contentEdit.getText().toString();
					String contact = contactEdit.getText().toString();
					userAccount = SharedPreferencesUtils
							.getName(FeedBackActivity.this);
					if (content.length() == 0) {
						Toast.makeText(FeedBackActivity.this, "亲,请输入意见内容！",
								Toast.LENGTH_SHORT).show();
					} else if (contact.length() == 0) {
						Toast.makeText(FeedBackActivity.this, "亲,请留下联系方式!",
								Toast.LENGTH_SHORT).show();
					} else if (isMobile(contact)) {
						submitFeedBack(contact);
					} else if (isQq(contact)) {
						submitFeedBack(contact);
					}else if(isEmail(contact)){
						submitFeedBack(contact);
					} else {
						Toast.makeText(FeedBackActivity.this, "亲，联系方式错误！",
								Toast.LENGTH_SHORT).show();
					}

				}
			}
		});
	}
	private boolean matchRegex(String s, String regex) {
		try {
			// A pattern that fails to compile lands in the catch and counts as no match. matches()
			// must cover the whole string, so the patterns need no trailing anchor.
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(s);
			matched = m.matches();
		} catch (Exception e) {
			matched = false;
		}
		return matched;
	}

	private boolean isEmail(String s) {
		return matchRegex(s, "^[a-zA-Z_0-9]+@[a-zA-Z0-9]+(\\.[a-zA-Z]{1,3})+");
	}

	private boolean isMobile(String s) {
		return matchRegex(s,
				"^((13[0-9])|(14[5|7])|(15([0-3]|[5-9]))|(18[0-9]))\\d{8}");
	}

	private boolean isQq(String s) {
		// Five to ten digits with a non-zero first digit: 12345 passes, but 01234 and 1234 do not.
		return matchRegex(s, "^[1-9][0-9]{4,9}");
	}

	private void submitFeedBack(String contact){
		feedBackHttp.submitFeedBack(new HttpListener.feedBackListener() {

			@Override
			public void onFeedBackMessage(String errorMsg) {
				// A null message is treated as a reply that could not be parsed. The activity
				// finishes in both cases, whereas onFeedBackError below leaves it open so the user
				// can submit again.
				if (errorMsg != null) {
					Toast.makeText(FeedBackActivity.this, errorMsg,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(FeedBackActivity.this, "意见反馈解析异常",
							Toast.LENGTH_SHORT).show();

				}
				FeedBackActivity.this.finish();
			}

			@Override
			public void onFeedBackError(String Error) {
				Toast.makeText(FeedBackActivity.this, Error, Toast.LENGTH_SHORT)
						.show();
			}


		}, content, contact);
		
	}
}
