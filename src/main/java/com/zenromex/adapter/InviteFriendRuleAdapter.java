/*
 * Lists the fixed invitation rule texts held in the rules array, one numbered row per string. The
 * count and each row's text both come from that array, so each string added gives one more row.
 */
package com.zenromex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenromex.activity.R;

public class InviteFriendRuleAdapter extends BaseAdapter {
	
	String[] rules = {" 邀请者通过发送红包链接以邀请好友领取洗衣优惠券；",
	    		" 被邀者须是新用户，领到洗衣券后注册并绑定手机使用，洗衣券在优惠券账户中查看；",
	    		" 每邀请到一位新用户并在TA首次下单付款后，邀请者将获5元洗衣现金（充入余额），上不封顶；",
	    		"本活动最终解释权归示例公司所有，更多了解或咨询请致电客服400-000-0000邀请活动规则"
	    };
	private LayoutInflater inflater;

	public InviteFriendRuleAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return rules.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the rule text.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if(view == null){
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.invite_rule_item, null);
			holder.pos = (TextView) view.findViewById(R.id.rule_pos);
			holder.text = (TextView) view.findViewById(R.id.rule_content);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		// Numbering starts at one, so position 0 shows "1." before the first rule.
		holder.pos.setText((position+1)+".");
		holder.text.setText(rules[position]);
		return view;
	}

	class ViewHolder{
		TextView pos;
		TextView text;
	}
}
