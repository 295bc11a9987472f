/*
 * Shows one summary row per map in the supplied list, where each map holds one terminal's totals
 * keyed by transaction kind. getView inflates a fresh checklist_item row on every call and reads
 * the terminal number. When that number is present, it copies each count and amount from the map
 * into its own TextView. The adapter keeps only the inflater and the caller's list, which it reads
 * directly rather than copying.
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

import java.util.HashMap;
import java.util.List;

public class CheckAdapter extends BaseAdapter {
	private LayoutInflater mInflater;// 动态布局映射
	/**
	 * Each map is one terminal's totals: a key such as "Pay" holds an amount, and the same key
	 * with a "count" suffix holds the number of transactions.
	 */
	private List<HashMap<String, Object>> list;// 内容列表对象

	public CheckAdapter(Context context, List<HashMap<String, Object>> listItems) {
		this.list = listItems;
		mInflater = LayoutInflater.from(context);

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
		// Row ids are positions, so an id identifies a row only while the list order stays the
		// same.
		return position;
	}

	public int getItemViewType(int position) {
		// Each position reports its own view type, equal to the position itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The passed-in convertView is replaced, so every call builds a new row instead of reusing
		// an old one.
		convertView = mInflater.inflate(R.layout.checklist_item, null);
		HashMap<String, Object> itemMap = list.get(position);
		
		// The terminal number is turned into text first, and the summary block is hidden only when
		// that text is empty.
		String termNo = String.valueOf(itemMap.get("terminalNo"));
		LinearLayout sumLayout = (LinearLayout) convertView.findViewById(R.id.sumLayout);
		if(termNo == null || "".equals(termNo)) {
			sumLayout.setVisibility(View.GONE);
		}
		else {
			sumLayout.setVisibility(View.VISIBLE);
			
			// Amounts get a 元 suffix, but PayCreditAward is a points total and gets 积分 instead, so
			// a stored 300 shows as 300积分.
			String pAmount = String.valueOf(itemMap.get("Pay"))+"元";
			String qAmount = String.valueOf(itemMap.get("QuickPay"))+"元";
			String uAmount = String.valueOf(itemMap.get("Undo"))+"元";
			String rAmount = String.valueOf(itemMap.get("Return"))+"元";
			String cpAmount = String.valueOf(itemMap.get("CreditPay"))+"元";
			String cpbAmount = String.valueOf(itemMap.get("CreditPayBonus"))+"元";
			String crAmount = String.valueOf(itemMap.get("CreditReturn"))+"元";
			String crbAmount = String.valueOf(itemMap.get("CreditReturnBonus"))+"元";
			String pcaAmount = String.valueOf(itemMap.get("PayCreditAward"))+"积分";
			String tAmount = String.valueOf(itemMap.get("Tip"))+"元";
			String iAmount = String.valueOf(itemMap.get("Installment"))+"元";
			String tfAmount = String.valueOf(itemMap.get("Transfer"))+"元";
			
			// Counts are shown as stored, with no unit. The two bonus amounts have no matching
			// count, and PrizePayAwardcount has no matching amount.
			String pcount = String.valueOf(itemMap.get("Paycount"));
			String qpcount = String.valueOf(itemMap.get("QuickPaycount"));
			String ucount = String.valueOf(itemMap.get("Undocount"));
			String rcount = String.valueOf(itemMap.get("Returncount"));
			String cpcount = String.valueOf(itemMap.get("CreditPaycount"));
			String crcount = String.valueOf(itemMap.get("CreditReturncount"));
			String pcacount = String.valueOf(itemMap.get("PayCreditAwardcount"));
			String tcount = String.valueOf(itemMap.get("Tipcount"));
			String ppacount = String.valueOf(itemMap.get("PrizePayAwardcount"));
			String icount = String.valueOf(itemMap.get("Installmentcount"));
			String tfcount = String.valueOf(itemMap.get("Transfercount"));
			
			((TextView) convertView.findViewById(R.id.shop_no)).setText(termNo);
			((TextView) convertView.findViewById(R.id.consumeCount)).setText(pcount);
			((TextView) convertView.findViewById(R.id.consumeAmount)).setText(pAmount);
			((TextView) convertView.findViewById(R.id.quickCount)).setText(qpcount);
			((TextView) convertView.findViewById(R.id.quickAmount)).setText(qAmount);
			((TextView) convertView.findViewById(R.id.undoCount)).setText(ucount);
			((TextView) convertView.findViewById(R.id.undoAmount)).setText(uAmount);
			((TextView) convertView.findViewById(R.id.refundCount)).setText(rcount);
			((TextView) convertView.findViewById(R.id.refundAmount)).setText(rAmount);
			((TextView) convertView.findViewById(R.id.creditConsumeCount)).setText(cpcount);
			((TextView) convertView.findViewById(R.id.creditConsumeAmount)).setText(cpAmount);
			((TextView) convertView.findViewById(R.id.creditConsumeBonusAmount)).setText(cpbAmount);
			((TextView) convertView.findViewById(R.id.creditReturnCount)).setText(crcount);
			((TextView) convertView.findViewById(R.id.creditReturnAmount)).setText(crAmount);
			((TextView) convertView.findViewById(R.id.creditReturnBonusAmount)).setText(crbAmount);
			
			((TextView) convertView.findViewById(R.id.payCreditAwardCount)).setText(pcacount);
			((TextView) convertView.findViewById(R.id.payCreditAwardAmount)).setText(pcaAmount);
			((TextView) convertView.findViewById(R.id.tipCount)).setText(tcount);
			((TextView) convertView.findViewById(R.id.tipAmount)).setText(tAmount);
			((TextView) convertView.findViewById(R.id.prizePayAwardCount)).setText(ppacount);
			
			((TextView) convertView.findViewById(R.id.installmentCount)).setText(icount);
			((TextView) convertView.findViewById(R.id.installmentAmount)).setText(iAmount);
			((TextView) convertView.findViewById(R.id.transferCount)).setText(tfcount);
			((TextView) convertView.findViewById(R.id.transferAmount)).setText(tfAmount);
		}

		// When the summary block is hidden, none of its TextViews are set, so they keep the
		// layout's own text.
		return convertView;
	}
}
