/*
 * Shared base for the app's activities, providing screen metrics, a progress dialog, toasts,
 * confirmation and picker dialogs, bitmap scaling and a network-retry view. onCreate removes the
 * title bar, stores the display size in the static width and height that getBitmap relies on, and
 * creates the inflater and progress dialog. Every helper using these depends on subclasses calling
 * super.onCreate first. checkUrl fills the local interface-address table from the server when the
 * given address is missing, and then signals the caller's handler.
 */
package com.zenromex.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenromex.dao.HttpUrlSQL;
import com.zenromex.dialog.MyDialog;
import com.zenromex.dialog.PdDialog;
import com.zenromex.dialog.SelectAreaDialog;
import com.zenromex.dialog.SelectDateDialog;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.listener.AsyncTaskListener;
import com.zenromex.listener.MyDialogOnClickLister;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.Area;
import com.zenromex.unit.SelecetDate;
import com.zenromex.unit.SelectArea;
import com.zenromex.unit.UserData;
import com.zenromex.view.pickerView.AreaPicker;
import com.zenromex.view.pickerView.DatePicker;

import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends Activity {
	
	/**
	 * Static, so shared by all activities and overwritten by each onCreate; both are 0 until the
	 * first onCreate runs.
	 */
	public static float width;
	public static float height;
	
	/**
	 * Holds the most recent dialog from showMyDialog, replaced on each call, so callers can
	 * dismiss it.
	 */
	public MyDialog myDialog;
	
	public final String NO_CHECK_URL="链接地址不需要更新";
	
	/**
	 * Codes passed to AsyncTaskUnit by checkUrl; DOWNLOAD_URL_SUC is also sent once the rows are
	 * stored.
	 */
	public final int DOWNLOAD_ERR=99;
	public final int DOWNLOAD_URL_SUC=0;
	
	private HttpUrlSQL sql;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content is set, and subclasses call
		// setContentView only after super.onCreate.
		fullScreen();
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		inflater = LayoutInflater.from(this);  
		width=dm.widthPixels;
		height=dm.heightPixels;
		
		pd=new PdDialog(this);
		// Lets the user dismiss the progress dialog with Back.
		pd.setCancelable(true);
	}
	
	private LayoutInflater inflater; 
    private PdDialog pd; 

	/**
	 * The isShowing checks make repeated dismiss or show calls harmless.
	 */
	public void pdDismiss(){
		if(pd.isShowing()){
			pd.dismiss();
		}
	}
	
	public void pdShowing(){
		if(!pd.isShowing()){
			pd.show();
		}
	}
	
	 @Override   
	 public boolean onKeyDown(int keyCode,KeyEvent event)   
	 {
		 // Only the first Back event finishes the activity; held-key repeats are ignored, and the
		 // event still goes to super.
		 if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0) 
		 {  
			 finish();
		 }  
		 return super.onKeyDown(keyCode, event);   
	 }
	 
	 public void checkUrl(String url,final Handler handler){
		 // Null or anything under 3 characters counts as missing and triggers the download;
		 // otherwise nothing runs and no message is sent.
		 if(url==null||url.length()<3){
			 sql=new HttpUrlSQL(this);
			 AsyncTaskUnit.getDataToArrayByListener(handler, UserData.getIp(this)+HttpUrlUnit.HTTP_URL_DOWNLOAD, DOWNLOAD_URL_SUC, DOWNLOAD_ERR, new AsyncTaskListener() {
				
				@Override
				public void disposeToString(String result) {
					
				}
				
				@Override
				public void disposeToAarray(List<Map<String, Object>> result) {
					// Each row's InterfaceKey and InterfaceUrl are stored with the flag "yes"; the
					// ""+ concatenation turns a missing value into the text "null".
					for(int i=0;i<result.size();i++){
						sql.addUrl(""+result.get(i).get("InterfaceKey"), ""+result.get(i).get("InterfaceUrl"),"yes");
					}
					// Sent only after all rows are stored.
					handler.obtainMessage(DOWNLOAD_URL_SUC).sendToTarget();
				}
			});
		 }
	 }
	 
	 /**
	  * Builds a two-button confirmation dialog whose clicks go to onClickLister. The dialog is not
	  * dismissed here, so the listener or caller must close it through myDialog.
	  */
	 public void showMyDialog(String title,String msg,String leftName,String rightName,boolean isshowLeft,final MyDialogOnClickLister onClickLister){
			myDialog = new MyDialog(this);
			myDialog.show();
			TextView title_tx=(TextView) myDialog.findViewById(R.id.title);
			title_tx.setText(title);
			TextView messgae=(TextView) myDialog.findViewById(R.id.messgae);
			messgae.setText(msg);
			TextView left_btn=(TextView) myDialog.findViewById(R.id.left_btn);
			TextView line=(TextView) myDialog.findViewById(R.id.my_dialog_line);
			// When the left button is hidden, its divider line is hidden too and leftName is
			// ignored.
			if(isshowLeft){
				left_btn.setText(leftName);
				left_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickLister.leftOnclick();
					}
				});
			}else{
				left_btn.setVisibility(View.GONE);
				line.setVisibility(View.GONE);
			}
			
			TextView right_btn=(TextView) myDialog.findViewById(R.id.right_btn);
			right_btn.setText(rightName);
			right_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onClickLister.rightOnclick();
				}
			});
	 }
	 
	/**
	 * Scales a drawable to width/bs - min pixels, keeping its aspect ratio. With screen width
	 * 1080, bs 3, min 20 and a 200x100 source, the target is 340, scale 1.7 and height 170. bs and
	 * min must leave a positive width, or createBitmap throws.
	 */
	public Bitmap getBitmap(int res,int bs,int min){
		Bitmap tempBitmap=BitmapFactory.decodeResource(getResources(), res);
		float targetWidth=width/bs-min;
		float scale=targetWidth/tempBitmap.getWidth();			
		int Hieght=Math.round(tempBitmap.getHeight()*scale);
		// The width is truncated to int here, while scale uses the untruncated value.
		Bitmap bitmap = Bitmap.createBitmap((int)targetWidth, Hieght, tempBitmap.getConfig());
		Canvas canvas = new Canvas(bitmap);			
		Paint paint =  new Paint();
		Matrix matrix = new Matrix();       
		matrix.setScale(scale, scale); 
		canvas.drawBitmap(tempBitmap, matrix, paint);
		return bitmap;
	}
	
	/**
	 * Same as the int overload, but allows a fractional divisor such as 2.5.
	 */
	public Bitmap getBitmap(int res,float bs,int min){
		Bitmap tempBitmap=BitmapFactory.decodeResource(getResources(), res);
		float targetWidth=width/bs-min;
		float scale=targetWidth/tempBitmap.getWidth();			
		int Hieght=Math.round(tempBitmap.getHeight()*scale);
		Bitmap bitmap = Bitmap.createBitmap((int)targetWidth, Hieght, tempBitmap.getConfig());
		Canvas canvas = new Canvas(bitmap);			
		Paint paint =  new Paint();
		Matrix matrix = new Matrix();       
		matrix.setScale(scale, scale); 
		canvas.drawBitmap(tempBitmap, matrix, paint);
		return bitmap;
	}

	private void fullScreen(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	public void showToast(String msg){
		MyToast.showToast(this, msg);
	}
	
	public void showToast(int res){
		MyToast.showToast(this, res);
	}
	
	/**
	 * Shows a full-width date and time picker preset to the given date and time indexes.
	 * Confirming reports the selection to the listener and closes the dialog; cancelling closes it
	 * without a callback.
	 */
	public void showselectDateDialog(List<Map<String, Object>> dateList,List<Map<String, Object>> timeList,boolean isMonth,boolean isloadtime,int date,int time,final SelectDateDialog.GetSelectDateLister getSelectDateLister){
		final SelectDateDialog dateDialog=new SelectDateDialog(this);
		dateDialog.show();
		WindowManager windowManager = getWindowManager();  
		Display display = windowManager.getDefaultDisplay();  
		WindowManager.LayoutParams lp = dateDialog.getWindow().getAttributes();  
		// The width is applied after show(), and setAttributes pushes it to the dialog's window.
		lp.width = display.getWidth();     
		dateDialog.getWindow().setAttributes(lp);  
	 	TextView cancel=(TextView) dateDialog.findViewById(R.id.cancle_dialog);
		TextView sure=(TextView) dateDialog.findViewById(R.id.sure_selected);
		final DatePicker datePicker=(DatePicker) dateDialog.findViewById(R.id.date_picker);
		// The picker receives the shared progress dialog along with the lists.
		datePicker.getDate(dateList, timeList,isMonth,isloadtime, pd);
		datePicker.setDefaultValue(date,time,isloadtime);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dateDialog.dismiss();
			}
		});
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes a snapshot of the picker's current date, time, time id, both indexes and
				// time list at the moment of confirmation.
				SelecetDate date=new SelecetDate(datePicker.getSelectDate(), datePicker.getSelectTime(), datePicker.getSelectTimeId(),datePicker.getDateIndex(),datePicker.getTimeIndex(),datePicker.getTimeLists());
				getSelectDateLister.selectResult(date);
				dateDialog.dismiss();
			}
		});
	}
	
	/**
	 * Same full-width pattern as the date dialog, with the picker preset to cityIndex and
	 * areaIndex.
	 */
	public void showselectAreaDialog(List<Area> cities,List<Area> areas,int cityIndex,int areaIndex,final SelectAreaDialog.GetSelectAreaLister getSelectAreaLister){
		final SelectAreaDialog areaDialog=new SelectAreaDialog(this);
		areaDialog.show();
	 	WindowManager windowManager = getWindowManager();  
		Display display = windowManager.getDefaultDisplay();  
		WindowManager.LayoutParams lp = areaDialog.getWindow().getAttributes();  
		lp.width = display.getWidth();    
		areaDialog.getWindow().setAttributes(lp); 
		TextView cancel=(TextView) areaDialog.findViewById(R.id.cancle_dialog);
		TextView sure=(TextView) areaDialog.findViewById(R.id.sure_selected);
		final AreaPicker areaPicker=(AreaPicker) areaDialog.findViewById(R.id.area_picker);
		areaPicker.getDate(cities, areas,cityIndex,areaIndex, pd);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				areaDialog.dismiss();
			}
		});
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectArea area=areaPicker.getSelectedArea();
				getSelectAreaLister.selectResult(area);
				areaDialog.dismiss();
			}
		});
	}
	
	/**
	 * Fills the container with a retry layout whose icon runs the given listener, then makes the
	 * container visible.
	 */
	public void addNetWorkView(LinearLayout net_work, View.OnClickListener listener) {
		View view=inflater.inflate(R.layout.net_no_working, null);
		ImageView icon=(ImageView) view.findViewById(R.id.net_no_work);
		icon.setOnClickListener(listener);
		// Clearing first keeps at most one retry view, even after repeated failures.
		net_work.removeAllViews();
		net_work.addView(view);
		net_work.setVisibility(View.VISIBLE);
	}
}
