/*
 * Lists the lines of one order for packing, each row with a checkbox that counts packed lines.
 * Binding fills the price, discount and quantity text from the OrderDetailsVO. It also starts two
 * requests for the same product info, one filling the row's image and one its name. Checking or
 * unchecking updates packedPositions and packedProducts, writes the count into a TextView owned by
 * the caller, and recolors that view and its label by progress. Tapping a row fetches the product
 * info again and shows it in a dialog with the unit price.
 */
package com.elvoto.enshop.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.bumptech.glide.Glide;
import com.elvoto.enshop.R;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.prisazo.model.InventoryVO;
import com.prisazo.model.OrderDetailsVO;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InventoryPrepareOrderListAdapter extends RecyclerView.Adapter<InventoryPrepareOrderListAdapter.InventoryPrepareOrderViewHolder> {

	/**
	 * Number of checked rows, changed only by the checkbox listener and read through
	 * getPackedProducts.
	 */
	private int packedProducts = 0;
	/**
	 * Positions of the checked rows, so that a recycled row shows the tick of its own item.
	 */
	private Set<Integer> packedPositions = new HashSet<>();
	private Context mCtx;
	private List<OrderDetailsVO> orderDetailsVOS;
	/**
	 * Views of the surrounding screen, passed in by the caller. showPackingProgress recolors the
	 * label and the count text. The layout is used for transitions and as the Snackbar's anchor.
	 */
	private TextView productPackedNumberLabel;
	private TextView productsPackedTextView;
	private LinearLayout layout;

	public InventoryPrepareOrderListAdapter(Context mCtx, List<OrderDetailsVO> orderDetailsVOS,
											TextView productPackedNumberLabel, TextView productsPackedTextView,
											LinearLayout layout) {
		this.mCtx = mCtx;
		this.orderDetailsVOS = orderDetailsVOS;
		this.productPackedNumberLabel = productPackedNumberLabel;
		this.productsPackedTextView = productsPackedTextView;
		this.layout = layout;
	}


	public int getPackedProducts() {
		return packedProducts;
	}

	@NonNull
	@Override
	public InventoryPrepareOrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.prepare_inventory_order_list_item, parent, false);
		return new InventoryPrepareOrderViewHolder(view);
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.N)
	public void onBindViewHolder(@NonNull InventoryPrepareOrderViewHolder holder, int position) {
		OrderDetailsVO orderDetailsVO = orderDetailsVOS.get(position);

		// Shows the unit price rounded, then the quantity: a total of "250" and a quantity of "3"
		// give "Sub Total \n₹83 X 3". Float.parseFloat throws NumberFormatException on text that
		// is not a number and NullPointerException on null.
		String subTotal = "Sub Total" + " \n₹" +
				String.valueOf(holder.calculatePriceForQTY1(Float.parseFloat(orderDetailsVO.getTotalAmount()),
						Float.parseFloat(orderDetailsVO.getQuantity())))
				+ " X " + orderDetailsVO.getQuantity();
		holder.productSubTotalTxt.setText(subTotal);
		holder.productOfferPriceTxt.setText("₹ " + orderDetailsVO.getTotalAmount());
		// A null or empty discount hides the label. Both branches set visibility so a reused row
		// does not keep the previous item's state.
		if (StringUtils.isNotEmpty(orderDetailsVO.getDiscount())) {
			holder.productOfferTxt.setVisibility(View.VISIBLE);
			holder.productOfferTxt.setText(orderDetailsVO.getDiscount() + "% Off");
		} else {
			holder.productOfferTxt.setVisibility(View.GONE);
		}
		holder.productQuantityTxt.setText("QTY " + orderDetailsVO.getQuantity());
		// Two requests go out per bind for the same id; each answers on its own and writes into
		// this holder when it returns.
		holder.callGetProductInfoService(String.valueOf(orderDetailsVO.getInventoryId()));

		holder.loadProductName(holder,String.valueOf(orderDetailsVO.getInventoryId()));

		// The listener is replaced on every bind, once the row's tick is restored without it.
		// Checking adds one to the counter and unchecking subtracts one.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(packedPositions.contains(position));
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// position is the one captured at this bind, so the listener records the item
					// this row showed at that time.
					packedPositions.add(position);
					++packedProducts;
					productsPackedTextView.setText(String.valueOf(packedProducts));
					showPackingProgress();
				} else if (packedProducts != 0) {
					packedPositions.remove(position);
					--packedProducts;
					productsPackedTextView.setText(String.valueOf(packedProducts));
					showPackingProgress();
				}
			}
		});

		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click fetches product info again instead of using the row's data, and passes
				// the order line along for the price.
				getProductInfo(String.valueOf(orderDetailsVO.getInventoryId()), orderDetailsVO);
			}
		});
	}

	@SuppressLint("ResourceAsColor")
	private void showPackingProgress() {
		// Starts a delayed transition on the caller's layout so the following changes are
		// animated.
		TransitionManager.beginDelayedTransition(layout);
		if (packedProducts == orderDetailsVOS.size()) {
			productPackedNumberLabel.setTextColor(mCtx.getResources().getColor(R.color.colorAccent));
			productsPackedTextView.setTextColor(mCtx.getResources().getColor(R.color.colorAccent));
		} else if (packedProducts >= orderDetailsVOS.size() / 2) {
			productPackedNumberLabel.setTextColor(mCtx.getResources().getColor(R.color.yellow));
			productsPackedTextView.setTextColor(mCtx.getResources().getColor(R.color.yellow));
		} else if (packedProducts < orderDetailsVOS.size() / 2) {
			productPackedNumberLabel.setTextColor(mCtx.getResources().getColor(R.color.red));
			productsPackedTextView.setTextColor(mCtx.getResources().getColor(R.color.red));
		}
	}


	@Override
	public int getItemCount() {
		return orderDetailsVOS.size();
	}

	/**
	 * The dialog opens only on a successful response with a non-null body. A network failure is
	 * reported in a Snackbar.
	 */
	@RequiresApi(api = Build.VERSION_CODES.N)
	private void getProductInfo(String inventoryId, OrderDetailsVO orderDetailsVO) {
		ApiInterface.getClient(mCtx).create(HttpApi.class)
				.getInventoryProductInfo(inventoryId)
				.enqueue(new Callback<InventoryVO>() {
					@Override
					public void onResponse(Call<InventoryVO> call, Response<InventoryVO> response) {
						if (response.isSuccessful()) {
							InventoryVO inventoryVO = response.body();
							if (inventoryVO != null) {
								alertDialog(inventoryVO, orderDetailsVO);
							}
						}
					}

					@Override
					public void onFailure(Call<InventoryVO> call, Throwable t) {
						Snackbar.make(layout, "Something went wrong", Snackbar.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Builds the dialog from a freshly inflated layout each time. The name, description and label
	 * come from the fetched InventoryVO, while the price comes from the order line.
	 */
	private void alertDialog(InventoryVO inventoryVO, OrderDetailsVO orderDetails) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, because the builder attaches the view through setView.
		View view = inflater.inflate(R.layout.product_info_dialog_layout, null);
		RoundedImageView alertDialogProductImage = view.findViewById(R.id.product_image_alert_info);
		TextView alertDialogProductName = view.findViewById(R.id.product_name_alert_info);
		TextView alertDialogProductDescription = view.findViewById(R.id.description_alert_info);
		TextView alertDialogProductLabel = view.findViewById(R.id.product_label_alert_info);
		TextView alertDialogProductPrice = view.findViewById(R.id.product_price_alert_info);

		alertDialogProductName.setText(inventoryVO.getProductName());
		alertDialogProductDescription.setText(inventoryVO.getProductDescription());
		alertDialogProductLabel.setText(inventoryVO.getProductLabel());
		// The cast truncates: 250 / 3 gives 83, where the row rounds.
		alertDialogProductPrice.setText("₹ " + String.valueOf((int) (Float.parseFloat(orderDetails.getTotalAmount()) / Float.parseFloat(orderDetails.getQuantity()))));
		Glide.with(mCtx)
				.asBitmap()
				.load(inventoryVO.getProductImageURL())
				.into(alertDialogProductImage);

		builder.setView(view);

		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Holds the row views, looked up once; its two request methods write into these fields when
	 * answers arrive.
	 */
	class InventoryPrepareOrderViewHolder extends RecyclerView.ViewHolder {

		RoundedImageView productImage;
		TextView productNameTxt, productOfferPriceTxt, productSubTotalTxt, productOfferTxt, productQuantityTxt;
		CardView rootView;
		CheckBox checkBox;

		InventoryPrepareOrderViewHolder(@NonNull View itemView) {
			super(itemView);
			checkBox = itemView.findViewById(R.id.checkbox_packed_products);
			productNameTxt = itemView.findViewById(R.id.product_name_view_prepare_inventory_order);
			productOfferPriceTxt = itemView.findViewById(R.id.product_total_amount_view_prepare_inventory_order);
			productSubTotalTxt = itemView.findViewById(R.id.sub_total_view_prepare_inventory_order);
			productOfferTxt = itemView.findViewById(R.id.product_discount_view_prepare_inventory_order);
			productQuantityTxt = itemView.findViewById(R.id.product_quantity_view_prepare_inventory_order);
			productImage = itemView.findViewById(R.id.product_image_view_prepare_inventory_order);
			rootView = itemView.findViewById(R.id.root_layout);
		}

		@RequiresApi(api = Build.VERSION_CODES.N)
		private void loadProductName(InventoryPrepareOrderViewHolder holder, String inventoryId) {
			ApiInterface.getClient(mCtx).create(HttpApi.class)
					.getInventoryProductInfo(inventoryId)
					.enqueue(new Callback<InventoryVO>() {
						@Override
						public void onResponse(Call<InventoryVO> call, Response<InventoryVO> response) {
							if (response.isSuccessful()) {
								InventoryVO inventoryVO = response.body();
								if (inventoryVO != null) {
									holder.productNameTxt.setText(inventoryVO.getProductName());
								}
							}
						}

						@Override
						public void onFailure(Call<InventoryVO> call, Throwable t) {
						}
					});
		}

		@RequiresApi(api = Build.VERSION_CODES.N)
		private void callGetProductInfoService(String inventoryId) {
			ApiInterface.getClient(mCtx).create(HttpApi.class)
					.getInventoryProductInfo(inventoryId)
					.enqueue(new Callback<InventoryVO>() {
						@Override
						public void onResponse(Call<InventoryVO> call, Response<InventoryVO> response) {
							if (response.isSuccessful()) {
								InventoryVO inventoryVO = response.body();
								if (inventoryVO != null) {
									Glide.with(mCtx)
											.asBitmap()
											.load(inventoryVO.getProductImageURL())
											.into(productImage);
								}
							}
						}

						@Override
						public void onFailure(Call<InventoryVO> call, Throwable t) {
						}
					});
		}

		/**
		 * Rounds the unit price to the nearest whole number: 250 / 3 = 83.33 gives 83, and 100 / 8
		 * = 12.5 gives 13. A quantity of 0 divides to Infinity, which Math.round turns into
		 * Integer.MAX_VALUE; if the total is also 0 the result is NaN, which gives 0.
		 */
		private int calculatePriceForQTY1(float totalAmount, float quantity) {
			return Math.round(totalAmount / quantity);
		}
	}
}
