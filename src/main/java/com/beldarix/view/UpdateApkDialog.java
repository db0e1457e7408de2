/*
 * Dialog that shows an update notice built from UpdateApkInfo. It copies the title, content,
 * download address and force flag at construction. In onCreate it inflates its layout, wires the
 * confirm and close controls to the listener and fills the texts. Confirm first starts the
 * download or opens the address in a viewer, then notifies the listener. The close controls are
 * hidden unless the force flag is "0".
 */
package com.beldarix.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.bean.UpdateApkInfo;
import com.beldarix.utils.UpdateApkUtil;

public class UpdateApkDialog extends Dialog {
	
	protected Button confirmButton;
	
	protected TextView	titleText;
	
	protected ImageView closeButton;
	
	protected TextView	contentText;
	
	/**标题*/
	private String title;
	/**更新内容*/
	private String content;
	/**下载链接*/
	private String downloadUrl;
	/**是否强制更新  0为非强制更新*/
	private String forceUpdate;
	
	private Context context;
	
	private UpdateApkUtil apkUtil;
	
	private DialogListener listener;
	
	
	
	public UpdateApkDialog(Context context,UpdateApkInfo updateApkInfo) {
		super(context,R.style.UpdateApkDialog);
		this.context=context;
		loadInfo(updateApkInfo);
	}
	/**
	 * updateApkInfo must not be null; its values are read once, so later changes to its fields are
	 * not seen here.
	 */
	private void loadInfo(UpdateApkInfo updateApkInfo){
		this.title=updateApkInfo.getTitle();
		this.content=updateApkInfo.getContent();
		this.forceUpdate=updateApkInfo.getIsforceupdate();
		this.downloadUrl=updateApkInfo.getDownurl();
	}
	/**
	 * Must be set before any click, because both click handlers call the listener without a null
	 * check.
	 */
	public void setDialogListener(DialogListener dialogListener){
		this.listener=dialogListener;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_apk_layout);  
		// Touches outside the window do not close the dialog.
		setCanceledOnTouchOutside(false);
		confirmButton=(Button) findViewById(R.id.confirmbt);
		closeButton=(ImageView) findViewById(R.id.closeButton);
		// Raises the close icon above overlapping siblings in its parent.
		closeButton.bringToFront();
		titleText=(TextView) findViewById(R.id.title);
		contentText=(TextView) findViewById(R.id.content);
		// Lets long update notes scroll inside the text view.
		contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				downloadApk();
				listener.onConfirm();
				
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onClose();
			}
		});
		setTitle(title);
		setContent(content);
		hideCloseButton();
	}
	/**
	 * 设置对话框标题
	 * @param title
	 */
	public void setTitle(String title){
		// Overloads Dialog.setTitle and writes to the layout's text view, so it works only after
		// onCreate has found titleText.
		titleText.setText(title);
	}
	
	/**
	 * 更新队话框内容
	 * @param content
	 */
	public void setContent(String content){
		//添加红点
		content=content.replace("#", "#● ");
		// Each '#' starts an item. Example: "#a#b#" becomes "#● a#● b#● ", which splits into "",
		// "● a", "● b", "● ". The loop appends only indexes 1 to length-2, giving "● a● b" with
		// each dot red. Text before the first '#' and after the last is dropped.
		SpannableStringBuilder spanStr=new SpannableStringBuilder();
		for(int i=1;i<content.split("#").length-1;i++){
			String orderStr=content.split("#")[i];
			// 创建一个SpannableString对象     
			SpannableString builder = new SpannableString(orderStr);
			// 设置ForegroundColorSpan      
			ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);     
			// 将第一个字符（圆点）设为红色      
			builder.setSpan(redSpan,0,1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			spanStr.append(builder);
	    }
		contentText.setText(spanStr);
		
	}
	
	/**
	 * 隐藏关闭按钮
	 */
	public void hideCloseButton(){
		// A null flag also hides them, since only the exact string "0" marks an optional update.
		if (!"0".equals(forceUpdate)) {//强制更新防止关闭
			closeButton.setVisibility(View.GONE);
			findViewById(R.id.close_text).setVisibility(View.GONE);
		}
	}
	
	public void downloadApk(){
		// Addresses containing ".apk" go to UpdateApkUtil with this context; any other address
		// opens through an ACTION_VIEW intent.
		if (downloadUrl.contains(".apk")) {
			apkUtil=new UpdateApkUtil(context, downloadUrl);
		}else{
			Intent intent= new Intent();        
			intent.setAction("android.intent.action.VIEW");    
			Uri content_url = Uri.parse(downloadUrl);  
			intent.setData(content_url);  
			context.startActivity(intent);
		} 
	}
	
	public interface DialogListener{
		void onConfirm();
		void onClose();
	}
	

}
