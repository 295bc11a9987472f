/*
 * Lists abnormal transactions grouped under terminal headers, where String entries are headers and
 * TradeRecord entries are transaction rows. For each position, getView inflates a new
 * trade_exeption_item row and shows either the header part or the detail part. It fills type, card
 * number, state, trace number, time and amount from the record. Card and trace lines are hidden
 * when their value is an empty string.
 */
package com.icbc.mpos.core.ui.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.api.model.TradeRecord;
import com.landicorp.icbc.mpos.core.util.BankUtil;
import com.landicorp.icbc.mpos.core.util.DebugHelper;
import com.landicorp.icbc.mpos.core.util.DefUtil;

import java.text.ParseException;
import java.util.List;

public class TradeExeptionAdapter extends BaseAdapter {
	private LayoutInflater mInflater;// 动态布局映射
	private List<Object> list;// 内容列表对象

	public TradeExeptionAdapter(Context context, List<Object> list) {
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return list==null?0:list.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and makes a new holder, and convertView is not reused.
		convertView = mInflater.inflate(R.layout.trade_exeption_item, null);
		LinearLayout layout1=(LinearLayout) convertView.findViewById(R.id.layout1);
		LinearLayout shopLayout=(LinearLayout) convertView.findViewById(R.id.shopLayout);
		ViewHolder holder = new ViewHolder();
		// String entries are headers; every other entry is cast to TradeRecord further down.
		if(list.get(position) instanceof String){
			holder.termNo = (TextView)convertView.findViewById(R.id.shop_no);
			layout1.setVisibility(View.GONE);
		} else{
			shopLayout.setVisibility(View.GONE);
			holder.tradeType = (TextView) convertView.findViewById(R.id.tradeType);
			holder.cardNo = (TextView) convertView.findViewById(R.id.cardNo);
			holder.tradeState = (TextView) convertView.findViewById(R.id.tradeState);
			holder.tradeNo = (TextView) convertView.findViewById(R.id.tradeNo);
			holder.tradeDateTime = (TextView) convertView.findViewById(R.id.tradeDateTime);
			holder.tradeAmount = (TextView) convertView.findViewById(R.id.tradeAmount);
		}
		convertView.setTag(holder);
		if(list.get(position) instanceof String){
			holder.termNo.setText(list.get(position) + "");
		}else{
			TradeRecord tradeRecord = (TradeRecord)list.get(position);
			
			String tradeDate = tradeRecord.getTradeDate();
			String tradeTime = tradeRecord.getTradeTime();
			// Date and time are joined as yyyyMMddHHmmss and reformatted, and a parse failure
			// leaves the raw joined text in place.
			String dateTime = tradeDate + tradeTime;
			try {
				dateTime = BankUtil.formatTime(dateTime, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			holder.tradeType.setText(tradeRecord.getTradeType());
			LinearLayout cardNoll=(LinearLayout) convertView.findViewById(R.id.cardNoll); 
			String cardNoStr=tradeRecord.getCardNo();
			// An empty card number makes the line INVISIBLE, which keeps its space in the row,
			// unlike GONE.
			if("".equals(cardNoStr))
				cardNoll.setVisibility(View.INVISIBLE);
			else{
				cardNoll.setVisibility(View.VISIBLE);
				holder.cardNo.setText(cardNoStr);
			}
			
			// DefUtil maps the state code to a name, which is shown in parentheses.
			holder.tradeState.setText("("+DefUtil.getStateName( tradeRecord.getTradeState())+")");
			
			LinearLayout tradeNoll=(LinearLayout) convertView.findViewById(R.id.tradeNoll); 
			// The trace number line follows the same rule as the card line: an empty value hides
			// it but keeps its space.
			String tradeNoStr=tradeRecord.getTerminalTraceNo();
			if("".equals(tradeNoStr))
				tradeNoll.setVisibility(View.INVISIBLE);
			else{
				tradeNoll.setVisibility(View.VISIBLE);
				holder.tradeNo.setText(tradeNoStr);
			}
			holder.tradeDateTime.setText(dateTime);
			// Identity-check types, which contain 身份识别, hide the amount.
			if(tradeRecord.getTradeType().indexOf("身份识别") != -1) 
				holder.tradeAmount.setVisibility(View.GONE);
			else {
				holder.tradeAmount.setVisibility(View.VISIBLE);
				// Any exception while converting, such as a non-integer points value for 积分兑奖,
				// logs the raw amount and leaves the amount blank. The detail-query list shows the
				// raw value in that case instead.
				try{
					if(tradeRecord.getTradeType().indexOf("积分兑奖") != -1)
						holder.tradeAmount.setText(Integer.valueOf(tradeRecord.getPaidinAmount())+"积分");
					else
						holder.tradeAmount.setText(BankUtil.recoverAmount(tradeRecord.getPaidinAmount())+"元");
				}catch(Exception e){
					DebugHelper.fwh("实扣金额为："+tradeRecord.getPaidinAmount());
					holder.tradeAmount.setText("");
				}
			}
		}
		return convertView;
	}

	static class ViewHolder {
		public TextView termNo;
		public TextView tradeType;
		public TextView cardNo;
		public TextView tradeState;
		public TextView tradeNo;
		public TextView tradeDateTime;
		public TextView tradeAmount;
	}  
}
