/*
 * Lists transaction-query results in which String entries act as terminal headers and TradeRecord
 * entries as single transactions. getView inflates a fresh checkmingxilist_item row on each call
 * and shows either the header part or the detail part. It then fills the detail fields from the
 * record. The queryColumn fixed at construction decides which identifier goes into the card field.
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

import java.text.ParseException;
import java.util.List;

public class DetailQueryAdapter extends BaseAdapter {
	private LayoutInflater mInflater;// 动态布局映射
	private List<Object> list;// 内容列表对象
	private int queryColumn;//queryColumn = 0：查询支付流水 ，queryColumn = 1：查询系统参考号 ，queryColumn = 2：查询终端交易流水
	
	public DetailQueryAdapter(Context context,
			List<Object> list, int queryColumn) {
		this.list = list;
		mInflater = LayoutInflater.from(context);
		this.queryColumn = queryColumn;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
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
		// A new row and a new holder are made on every call, and convertView is not reused.
		convertView = mInflater.inflate(R.layout.checkmingxilist_item, null);
		LinearLayout layout1=(LinearLayout) convertView.findViewById(R.id.layout1);
		LinearLayout shopLayout=(LinearLayout) convertView.findViewById(R.id.shopLayout);
		ViewHolder holder = new ViewHolder();
		// A String entry shows only the header part. Any other entry is cast to TradeRecord below,
		// so an entry of another type would fail that cast.
		if(list.get(position) instanceof String){
			holder.shop_no = (TextView)convertView.findViewById(R.id.shop_no);
			layout1.setVisibility(View.GONE);
		} else{
			shopLayout.setVisibility(View.GONE);
			holder.type = (TextView) convertView.findViewById(R.id.check_type);
			holder.time = (TextView) convertView.findViewById(R.id.check_time);
			holder.card = (TextView) convertView.findViewById(R.id.check_card);
			holder.money = (TextView) convertView.findViewById(R.id.check_money);
		}
		convertView.setTag(holder);
		if(list.get(position) instanceof String){
			holder.shop_no.setText(list.get(position) + "");
		}else{
			TradeRecord tradeRecord = (TradeRecord)list.get(position);
			
			String tradeDate = tradeRecord.getTradeDate();
			String tradeTime = tradeRecord.getTradeTime();
			// Date and time are joined into one yyyyMMddHHmmss string and reformatted. If it does
			// not parse, the raw joined text is shown unchanged.
			String dateTime = tradeDate + tradeTime;
			try {
				dateTime = BankUtil.formatTime(dateTime, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			holder.type.setText(tradeRecord.getTradeType());
			holder.time.setText(dateTime);
			// Identity-check transactions, whose type contains 身份识别, show no amount at all.
			if(tradeRecord.getTradeType().indexOf("身份识别") != -1) {
				holder.money.setVisibility(View.GONE);
			}
			else {
				// Amounts other than prize redemptions go through BankUtil.recoverAmount and get a
				// 元 suffix.
				holder.money.setVisibility(View.VISIBLE);
				// Prize redemption amounts are shown as whole points; a value that is not a whole
				// number is shown as stored.
				if(tradeRecord.getTradeType().indexOf("积分兑奖") != -1) {
					try {
						holder.money.setText(Integer.valueOf(tradeRecord.getPaidinAmount())+"积分");
					} catch (NumberFormatException e) {
						holder.money.setText(tradeRecord.getPaidinAmount()+"积分");
					}
				} else
					holder.money.setText(BankUtil.recoverAmount(tradeRecord.getPaidinAmount())+"元");
			}
			// Any other queryColumn leaves the card field with the layout's own text.
			if(queryColumn == 0){
				holder.card.setText(tradeRecord.getCardNo());		//查遍支付流水时显示卡号
			} else if(queryColumn ==1){
				holder.card.setText(tradeRecord.getSystemNo());		//查询系统参考号时显示系统参考号
			} else if(queryColumn ==2){
				holder.card.setText(tradeRecord.getTerminalTraceNo());		//查询终端交易流水时显示终端交易流水号
			}
			
		}
		return convertView;
	}

	static class ViewHolder {
		public TextView shop_no;
		public TextView type;
		public TextView time;
		public TextView card;
		public TextView money;
	}  
}
