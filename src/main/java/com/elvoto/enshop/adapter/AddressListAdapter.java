/*
 * Turns a list of user addresses into RecyclerView rows, one row per list element, in list order.
 * onCreateViewHolder inflates the row layout, and the holder looks up its four text views once.
 * onBindViewHolder then fills those views from the element at the row's position, and getItemCount
 * reports the list size. The constructor keeps the same list reference and reads it on every bind.
 */
package com.elvoto.enshop.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvoto.enshop.R;
import com.prisazo.model.UserAddressVO;

import java.util.List;
import java.util.Objects;

public class AddressListAdapter extends RecyclerView.Adapter<AddressListAdapter.AddressListViewHolder> {

	private Context mCtx;
	private List<UserAddressVO> userAddressVOS;

	public AddressListAdapter(Context mCtx, List<UserAddressVO> userAddressVOS) {
		this.mCtx = mCtx;
		this.userAddressVOS = userAddressVOS;
	}

	@NonNull
	@Override
	public AddressListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

		LayoutInflater inflater = LayoutInflater.from(mCtx);
		View view = inflater.inflate(R.layout.address_list_view, parent, false);
		return new AddressListViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull AddressListViewHolder holder, int position) {
		UserAddressVO userAddressVO = userAddressVOS.get(position);
		// A null buyer name leaves the TextView empty, not with a recycled row's text.
		if (userAddressVO.getBuyerName() != null) {
			holder.buyerName.setText(userAddressVO.getBuyerName());
		} else {
			holder.buyerName.setText(null);
		}
		// Joins five fields into three lines. Door "12", street "Main Rd", area "Area", state
		// "State" and landmark "Gate" give "12, Main Rd,\nArea, State.\nLandmark: Gate". A null
		// field shows as the text "null".
		String address = Objects.requireNonNull(userAddressVO).getDoorNumber() + ", " + userAddressVO.getStreetName()
				+ ",\n" + userAddressVO.getArea() + ", " + userAddressVO.getState() + ".\nLandmark: " +
				userAddressVO.getLandmark();
		holder.addressTextView.setText(address);

		holder.pinCode.setText(String.valueOf(userAddressVO.getPinCode()));
		// As with the buyer name, a null contact number clears the text so a reused row does not
		// keep the previous number.
		if (userAddressVO.getContactNumber() != null) {
			holder.contactNumber.setText(userAddressVO.getContactNumber());
		} else {
			holder.contactNumber.setText(null);
		}

	}

	@Override
	public int getItemCount() {
		return userAddressVOS.size();
	}

	public class AddressListViewHolder extends RecyclerView.ViewHolder {

		TextView buyerName, pinCode, addressTextView, contactNumber;

		public AddressListViewHolder(View itemView) {
			super(itemView);
			buyerName = itemView.findViewById(R.id.buyer_name_text);
			pinCode = itemView.findViewById(R.id.pin_code);
			addressTextView = itemView.findViewById(R.id.address_text);
			contactNumber = itemView.findViewById(R.id.contact_number);
		}
	}
}
