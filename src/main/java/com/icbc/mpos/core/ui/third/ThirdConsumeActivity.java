/*
 * Shows a third-party purchase request and runs the card sale for it. onCreate first checks the
 * amount in the shared request from GlobleData. A null amount or one longer than 12 characters
 * records FAIL in the shared result and calls reBack. Otherwise the screen is built. confirm sends
 * the sale; on success it copies the output into the shared result and opens signing. The title
 * back button, cancel and the system back key all record CANCEL.
 */
package com.icbc.mpos.core.ui.third;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.error.ErrorResult;
import com.icbc.mpos.api.listener.ResultCallbackListener;
import com.icbc.mpos.api.model.TransOutData;
import com.icbc.mpos.core.GlobleData;
import com.icbc.mpos.core.model.ThirdRequest;
import com.icbc.mpos.core.model.ThirdResult;
import com.icbc.mpos.core.model.ThirdResult.ResultType;
import com.icbc.mpos.core.ui.BaseTransActivity;
import com.icbc.mpos.core.ui.adpter.TagAdapter;
import com.landicorp.icbc.mpos.core.util.BankUtil;
import com.landicorp.icbc.mpos.core.util.DebugHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 第三方消费
 **/
public class ThirdConsumeActivity extends BaseTransActivity {

	private ListView lv_tag;
	private ImageButton btnBack;
	private TextView tv_amount;
	private String amount;
	
	private List<String> leftValue = new ArrayList<String>();
	private List<String> rightValue = new ArrayList<String>();
	
	/**
	 * Both are read once, when the activity is constructed, from the GlobleData singleton; the
	 * login and result screens write to the same result object.
	 */
	private ThirdRequest request = GlobleData.getGlobleData().getThirdRequest();
	private ThirdResult result = GlobleData.getGlobleData().getThirdResult();

	private static final String TAG = "ThirdConsumeActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.third_consume_activity);
		
		if(request.getAmount() == null) {
			result.setResultType(ResultType.FAIL);
			result.setResultDes("参数不正确：金额为空");
			ThirdConsumeActivity.this.reBack();
		}else if(request.getAmount().length() > 12) {
			result.setResultType(ResultType.FAIL);
			result.setResultDes("参数不正确：金额长度>12");
			ThirdConsumeActivity.this.reBack();
		}else {
			initView();
		}
	
	}
	
	@Override
	public void onBackPressed() {	
		// Routes system back through the title button's listener so both record CANCEL the same
		// way.
		btnBack.performClick();
	}


	private void initView(){
		
		TextView title = (TextView) findViewById(R.id.titlebar_views);
		title.setText("消费");
		
		initLogoImage();
		
		btnBack = (ImageButton)findViewById(R.id.title_back);
		btnBack.setOnClickListener(back_listener);
		
		lv_tag = (ListView)findViewById(R.id.lv_tag);
	
		tv_amount = (TextView) findViewById(R.id.tv_amount);
		// This converted string is both displayed and later passed to consume by confirm.
		amount = BankUtil.recoverAmount(request.getAmount());
		tv_amount.setText("￥"+amount);

		initShowData();
		TagAdapter tagAdapter = new TagAdapter(this, leftValue, rightValue);
		lv_tag.setAdapter(tagAdapter);
		
	}

	
	public void confirm(View v){

		showProgressMsg("开始交易...");
		// The request's app flow number goes with the sale; ThirdResultActivity later looks the
		// record up by that same number.
		transApi.consume(amount, request.getAppFlowNo(), new ResultCallbackListener() {
			
			@Override
			public void onTransProgressMsg(String curTrans, String msg) {
				showProgressMsg(msg);
			}
			
			@Override
			public void onTransFail(int errCode, String errMsg,String curTrans,TransOutData outData){
				dismissProgressDialog();
				displayToast(errMsg);
				// Only error 215 opens the result screen and only resCode "89" opens login. Any
				// other failure stays on this screen after the toast.
				if(errCode == ErrorResult.DEF_REQUEST_COMFIRM){
					startThirdResultActivity();
				}else if(outData != null && TransOutData.RETURN_CODE_89.equals(outData.resCode)){
					startThirdLoginActivity();
				}
			}
			
			@Override
			public void onResult(TransOutData transData){
				dismissProgressDialog();
				DebugHelper.d(TAG, "消费成功，进入签名...");
				// The shared result is filled before signing starts, and the sign screen gets the
				// voucher number from the output, not the request's flow number.
				result.setValues(transData);
				startThirdSignActivity(transData.appVoucherNo);
			}
		});
	
	}
	
	public void cancel(View v){
		btnBack.performClick();
	}
	
	/**
	 * Splits the eight show fields into four rows: odd-numbered fields go to the left list and
	 * even-numbered ones to the right, so both lists hold four entries, nulls included.
	 */
	private void initShowData() {
		leftValue.add(request.getShowData_1());
		rightValue.add(request.getShowData_2());
		leftValue.add(request.getShowData_3());
		rightValue.add(request.getShowData_4());
		leftValue.add(request.getShowData_5());
		rightValue.add(request.getShowData_6());
		leftValue.add(request.getShowData_7());
		rightValue.add(request.getShowData_8());
	}
	
	private OnClickListener back_listener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			result.setResultType(ResultType.CANCEL);
			result.setResultDes("取消交易");
			ThirdConsumeActivity.this.reBack();
		}
	};
}
