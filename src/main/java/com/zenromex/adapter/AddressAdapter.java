/*
 * Binds a list of encrypted address records to rows and turns the row buttons into messages for a
 * Handler. getView decrypts each field of the row's map and builds the display address. It also
 * shows or hides the default marker and the edit group, tints the row by availability, and wires
 * the edit and delete buttons to the row position. The update button sends UPDATE_ADDRESS at once,
 * while the delete button opens a dialog and sends DELETE_ADDRESS only from its confirm button.
 * The public isUpdate flag and the views list carry state from one getView call to the next.
 */
package com.zenromex.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenromex.activity.MyAddressActivity;
import com.zenromex.activity.R;
import com.zenromex.dialog.MyDialog;
import com.zenromex.tool.encryption.AES;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddressAdapter extends BaseAdapter {
	private List<Map<String, Object>> datas;
	private LayoutInflater inflater;
	/**
	 * getView appends each view it returns here, so indices follow the order of getView calls;
	 * getSelectView reads from this list.
	 */
	private List<View> views;
	private Handler handler;
	/**
	 * Read on each bind to show or hide the edit group, so a change only reaches rows bound after
	 * it.
	 */
	public boolean isUpdate = false;
	/**
	 * Holds the dialog from the latest delete tap so that its buttons can dismiss it.
	 */
	private MyDialog myDialog;
	private Context context;

	public AddressAdapter(Context context, List<Map<String, Object>> datas,
			Handler handler) {
		super();
		this.inflater = LayoutInflater.from(context);
		views = new ArrayList<View>();
		this.context = context;
		this.datas = datas;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int pos) {
		return datas.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A new row inflates the layout once and caches its child views in a ViewHolder tag; a
		// recycled row reuses the cached holder.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.address_item, null);
			holder.name = (TextView) view.findViewById(R.id.my_address_name);
			holder.moible = (TextView) view
					.findViewById(R.id.my_address_moilbe);
			holder.deatil = (TextView) view
					.findViewById(R.id.my_address_deatil);
			holder.default_a = (TextView) view
					.findViewById(R.id.my_address_default);
			holder.delete = (TextView) view.findViewById(R.id.my_address_del);
			holder.update = (TextView) view
					.findViewById(R.id.my_address_update);
			holder.available_bg = (LinearLayout) view
					.findViewById(R.id.adress_layout);
			holder.update_group = (LinearLayout) view
					.findViewById(R.id.my_address_update_group);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Each stored value goes through AES.Decrypt before use. If any step throws, the stack
		// trace is printed, and the row keeps what was set before the failure plus its old
		// contents for the rest.
		try {
			if ("1".equals(AES.Decrypt(datas.get(position).get("IsDefault")
					.toString()))) {
				holder.default_a.setVisibility(View.VISIBLE);
			} else {
				holder.default_a.setVisibility(View.GONE);
			}
			holder.name.setText(AES.Decrypt(datas.get(position)
					.get("ReceiveName").toString()));
			holder.moible.setText(AES.Decrypt(datas.get(position).get("Mobile")
					.toString()));

			String locateAddress = AES.Decrypt(datas.get(position)
					.get("LocateAddress").toString());
			String PCA = AES.Decrypt(datas.get(position).get("PCAAddress")
					.toString());
			String address;
			// A decrypted LocateAddress of 10 or more characters stands alone before Address. A
			// shorter one gets PCAAddress in front, so a 4-character LocateAddress gives PCA +
			// LocateAddress + Address.
			if (locateAddress.length() >= 10) {
				address = locateAddress
						+ AES.Decrypt(datas.get(position).get("Address")
								.toString());
			} else {
				address = PCA
						+ locateAddress
						+ AES.Decrypt(datas.get(position).get("Address")
								.toString());
			}
			holder.deatil.setText(address);
			if (isUpdate) {
				holder.update_group.setVisibility(View.VISIBLE);
			} else {
				holder.update_group.setVisibility(View.GONE);
			}
			// Listeners are set again on every bind so that a recycled row reports its current
			// position, not the one it first showed.
			setUpdateOnClickLiser(holder.update, position);
			setDeleteOnClickLiser(holder.delete, position);
			
			// Appending "" turns a missing Available value into the string "null" instead of
			// throwing. Any value other than a decrypted "1" gets the gray background.
			if("1".equals(AES.Decrypt(datas.get(position).get("Available")+""))){
				holder.available_bg.setBackgroundColor(context.getResources()
						.getColor(R.color.white));
			}else{
				holder.available_bg.setBackgroundColor(context.getResources()
						.getColor(R.color.text_d0d0d0));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		views.add(view);
		return view;
	}

	private void setUpdateOnClickLiser(TextView upadte, final int pos) {
		upadte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// UPDATE_ADDRESS carries the row position as obj; the handler's owner looks the
				// row up in its own list.
				handler.obtainMessage(MyAddressActivity.UPDATE_ADDRESS, pos).sendToTarget();
			}
		});
	}

	private void setDeleteOnClickLiser(TextView delete, final int pos) {
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Delete asks first: only the right button sends DELETE_ADDRESS with the position, and
				// the left button just closes the dialog.
				myDialog = new MyDialog(context);
				myDialog.show();
				TextView title = (TextView) myDialog.findViewById(R.id.title);
				title.setText("提示");
				TextView des = (TextView) myDialog.findViewById(R.id.messgae);
				des.setText("确认删除地址吗？");
				TextView left_btn = (TextView) myDialog
						.findViewById(R.id.left_btn);
				left_btn.setText("取消");
				left_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myDialog.dismiss();
					}
				});
				TextView right_btn = (TextView) myDialog
						.findViewById(R.id.right_btn);
				right_btn.setText("确认");
				right_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						myDialog.dismiss();
						handler.obtainMessage(MyAddressActivity.DELETE_ADDRESS, pos)
								.sendToTarget();
					}
				});
			}
		});
	}

	class ViewHolder {
		TextView name;
		TextView moible;
		TextView deatil;
		TextView default_a;
		TextView delete;
		TextView update;
		LinearLayout available_bg;
		LinearLayout update_group;
	}

	/**
	 * Returns the view at that index of the views list, which is kept in getView call order.
	 */
	public View getSelectView(int pos) {
		return views.get(pos);
	}

}
