/*
 * Shows inventory items in a paged RecyclerView list that can end in a loading row. For each item,
 * addAll starts an asynchronous category lookup and appends the item. Each lookup that returns
 * stores the category text in categoryHashMap under the item's inventory id, and onBindViewHolder
 * reads it from there. addLoadingFooter appends a blank InventoryVO and sets isLoadingAdded, so
 * getItemViewType reports the last position as LOADING; removeLoadingFooter clears the flag and
 * drops the last element. Each add also dismisses the shared progress dialog if it is showing, and
 * a tap on an item row goes to the ClickListener.
 */
package com.elvoto.enshop.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.elvoto.enshop.R;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.ProgressDialogHandler;
import com.prisazo.model.BusinessCategoryVO;
import com.prisazo.model.InventoryVO;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InventoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
	 */
	private static final int ITEM = 0;
	private static final int LOADING = 1;
	/**
	 * True while the last list element is the blank footer item rather than a real product.
	 */
	private boolean isLoadingAdded = false;
	/**
	 * Category text keyed by the inventory id as a string; written by the callbacks of
	 * getBusinessCategoryInfo and read in onBindViewHolder.
	 */
	private HashMap<String, String> categoryHashMap = new HashMap<>();
	private List<InventoryVO> inventoryVOList = new ArrayList<>();
	private Context context;
	private ClickListener clickListener;
	private ProgressDialogHandler progressDialogHandler;

	public InventoryListAdapter(Context context, ProgressDialogHandler progressDialogHandler) {
		this.context = context;
		this.progressDialogHandler = progressDialogHandler;
	}

	public List<InventoryVO> getInventoryVOList() {
		return inventoryVOList;
	}

	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// getItemViewType yields only ITEM or LOADING, so one of the two cases always replaces
		// this null.
		RecyclerView.ViewHolder viewHolder = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		switch (viewType) {
			case ITEM:
				View inventoryView = inflater.inflate(R.layout.single_inventory_item_view, parent, false);
				viewHolder = new InventoryViewHolder(inventoryView);
				break;

			case LOADING:
				View view = inflater.inflate(R.layout.item_progress, parent, false);
				viewHolder = new LoadingVH(view);
				break;
		}
		return viewHolder;
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.N)
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
				if (getItemViewType(position) == ITEM) {
					InventoryViewHolder inventoryViewHolder = (InventoryViewHolder) holder;
					InventoryVO inventoryVO = inventoryVOList.get(position);
					// Until the lookup for this inventory id has returned, the map has no entry
					// and the text is set to null.
					inventoryViewHolder.categoryName.setText(categoryHashMap.get(String.valueOf(inventoryVO.getInventoryId())));
					inventoryViewHolder.productName.setText(inventoryVO.getProductName());
					// The price gets a rupee sign in front, so a price of 499 shows as "₹499".
					String price = "₹" + inventoryVO.getProductPrice();
					inventoryViewHolder.productPrice.setText(price);
					// isNotEmpty is false for both null and "", which hide the label, while "10"
					// shows "10% Off". Setting visibility in both branches keeps a reused row from
					// showing the previous item's state.
					if (StringUtils.isNotEmpty(inventoryVO.getProductDiscount())) {
						String discount = inventoryVO.getProductDiscount() + "% Off";
						inventoryViewHolder.productDiscount.setText(discount);
						inventoryViewHolder.productDiscount.setVisibility(View.VISIBLE);
					} else {
						inventoryViewHolder.productDiscount.setVisibility(View.GONE);
					}
					// Loads the image as a bitmap resized to 124 by 100 pixels.
					Glide.with(context)
							.asBitmap()
							.load(inventoryVO.getProductImageURL())
							.apply(new RequestOptions().override(124, 100))
							.into(inventoryViewHolder.productImageView);
				}
	}

	/**
	 * Sends one request per item. The map is only written on a successful response with a non-null
	 * body, and failures are ignored. The rows are then bound again so the category shows.
	 */
	@RequiresApi(api = Build.VERSION_CODES.N)
	public void getBusinessCategoryInfo(String categoryId, String inventoryId) {
		ApiInterface.getClient(context).create(HttpApi.class)
				.getBusinessCategoryInfo(categoryId)
				.enqueue(new Callback<BusinessCategoryVO>() {
					@Override
					public void onResponse(Call<BusinessCategoryVO> call, Response<BusinessCategoryVO> response) {
						if (response.isSuccessful()) {
							BusinessCategoryVO businessCategoryVO = response.body();
							if (businessCategoryVO != null) {
								categoryHashMap.put(inventoryId, businessCategoryVO.getCategoryDetails());
								notifyDataSetChanged();
							}
						}
					}

					@Override
					public void onFailure(Call<BusinessCategoryVO> call, Throwable t) {
					}
				});
	}

	@Override
	public int getItemCount() {

		return inventoryVOList == null ? 0 : inventoryVOList.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Only the last position can be the loading row, and only while the flag is set. With four
		// items plus a footer, position 4 is LOADING and positions 0 to 3 are ITEM.
		return (position == inventoryVOList.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
	}


	/**
	 * Goes through add, so it also refreshes the list and dismisses the progress dialog.
	 */
	public void addLoadingFooter() {
		isLoadingAdded = true;
		add(new InventoryVO());
	}

	public void removeLoadingFooter() {
		isLoadingAdded = false;

		// Removes the last element whether or not it is the footer, so this call must follow
		// addLoadingFooter. On an empty list the index is -1 and getItem throws
		// IndexOutOfBoundsException.
		int position = inventoryVOList.size() - 1;
		InventoryVO item = getItem(position);

		if (item != null) {
			inventoryVOList.remove(position);
			notifyItemRemoved(position);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.N)
	public void addAll(List<InventoryVO> inventoryVOList) {
		// The lookup is only enqueued here and answers later, so each item first shows without its
		// category.
		for (InventoryVO inventoryVO : inventoryVOList) {
			getBusinessCategoryInfo(String.valueOf(inventoryVO.getCategoryId()),
					String.valueOf(inventoryVO.getInventoryId()));
			add(inventoryVO);
		}
	}

	/**
	 * Each call refreshes the whole list, so addAll of n items triggers n full rebinds.
	 */
	public void add(InventoryVO inventoryVO) {
		inventoryVOList.add(inventoryVO);
		notifyDataSetChanged();
		if (progressDialogHandler.isShowing()) {
			progressDialogHandler.dismissProgress();
		}
	}

	public InventoryVO getItem(int position) {
		return inventoryVOList.get(position);
	}

	class InventoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView productName, productPrice, productDiscount, categoryName;
		RoundedImageView productImageView;
		ImageButton favoriteProductItemColored, favoriteProductItemBorder;
		ConstraintLayout layout;


		InventoryViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			productName = itemView.findViewById(R.id.product_name_text_view);
			productPrice = itemView.findViewById(R.id.product_price_text_view);
			productDiscount = itemView.findViewById(R.id.product_discount_textview);
			categoryName = itemView.findViewById(R.id.product_category_name);
			productImageView = itemView.findViewById(R.id.product_image_view_inventory_list);
			favoriteProductItemBorder = itemView.findViewById(R.id.favorite_image_button_border);
			favoriteProductItemColored = itemView.findViewById(R.id.favorite_image_button_colored);
			layout = itemView.findViewById(R.id.single_inventory_list_item_constraint_view_group);
			// The two favorite buttons swap visibility on each tap, with an animated transition
			// over the row layout. The choice lives only in their visibility and is not stored in
			// any item.
			this.favoriteProductItemColored.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TransitionManager.beginDelayedTransition(layout);
							favoriteProductItemColored.setVisibility(View.GONE);
							favoriteProductItemBorder.setVisibility(View.VISIBLE);
						}
					});

			this.favoriteProductItemBorder.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TransitionManager.beginDelayedTransition(layout);
							favoriteProductItemBorder.setVisibility(View.GONE);
							favoriteProductItemColored.setVisibility(View.VISIBLE);
						}
					});
		}

		@Override
		public void onClick(View v) {
			// setClickListener must have been called before a row is tapped. getAdapterPosition
			// may give RecyclerView.NO_POSITION (-1) while the row is not bound to the adapter.
			clickListener.onclickListener(v, productImageView, this.getAdapterPosition());
		}
	}

	public interface ClickListener {
		void onclickListener(View v, ImageView imageView, int position);
	}

	/**
	 * Placeholder holder for the footer row; it looks up no views.
	 */
	protected class LoadingVH extends RecyclerView.ViewHolder {

		public LoadingVH(View itemView) {
			super(itemView);
		}
	}
}
