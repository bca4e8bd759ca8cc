/*
 * Product grid rows from the shared text adapter, each showing ItemName; no handler is given, so
 * rows get no click listener.
 */
package com.zenromex.adapter;

import android.content.Context;

import com.zenromex.activity.R;

import java.util.List;
import java.util.Map;

/**
 * 按件洗分类展开后的产品格子（GridView 4列，每行40dp），每格显示 ProList 中一项的 ItemName。
 */
public class PieceProuctAdapter extends TextItemAdapter {

	public PieceProuctAdapter(Context context, List<Map<String, Object>> products) {
		super(context, products, R.layout.piece_prouct_item, R.id.pro_item, "ItemName", null, 0);
	}
}
