/*
 * Displays promotions as cards in a RecyclerView, where each card shows either its info layout or
 * a button overlay, depending on the `isOverlayShown` flag stored on the Promotion itself. Binding
 * a card sets its texts, price, picture and click handlers, which forward actions to an
 * OnPromotionAction listener. Any tap first closes every open overlay, and the small buttons act
 * only when none was open. Binding the last position asks the listener for more data, and the list
 * methods keep the RecyclerView in step through the matching notify calls.
 */
package com.evlavio.ui.adapter;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavio.R;
import com.evlavio.model.Promotion;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PromotionAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // The items to display in your RecyclerView
    private final List<Promotion> mValues;
    private final OnPromotionAction mListener;

    /**
     * The list reference is stored as given, so add, remove, clear and setList change the caller's
     * list too.
     */
    public PromotionAdapter(List<Promotion> items, OnPromotionAction listener) {
        mValues = items;
        mListener = listener;
    }

    /**
     * Walks every promotion, clears each raised overlay flag and calls notifyItemChanged for that
     * position so the rebind hides the overlay. It returns true if at least one overlay was open;
     * with overlays at positions 2 and 5, both are reset, positions 2 and 5 are notified, and the
     * result is true.
     */
    public boolean closeOverlays() {
        boolean visibleOverlays = false;
        // The for-each loop has no index, so i counts along with it and equals the adapter
        // position because rows follow list order.
        int i = 0;
        for (Promotion promotion : mValues) {
            if (promotion.isOverlayShown) {
                promotion.isOverlayShown = false;
                visibleOverlays = true;
                notifyItemChanged(i);
            }
            i++;
        }
        return visibleOverlays;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_promotion, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // Binding the last row is the paging signal; it fires on every bind of that position,
        // including rebinds caused by closeOverlays, so the listener must cope with repeated
        // calls.
        if (position == mValues.size() - 1) {
            mListener.onLastItemReached();
        }
        final Promotion promotion = mValues.get(position);

        // Both branches set every affected view because holders are recycled and would otherwise
        // keep the previous item's state.
        if (promotion.isOverlayShown) {
            viewHolder.mVgOverlay.setVisibility(View.VISIBLE);
            viewHolder.mVgInfoLayout.setVisibility(View.GONE);
            viewHolder.mTvAvailable.setVisibility(View.GONE);
            viewHolder.mTvAvailable.setText("");
        } else {
            viewHolder.mVgOverlay.setVisibility(View.GONE);
            viewHolder.mVgInfoLayout.setVisibility(View.VISIBLE);
            // The count is shown only when positive; getQuantityString picks the plural form for
            // the count, and String.format then inserts the number into it.
            if (promotion.availables > 0) {
                viewHolder.mTvAvailable.setVisibility(View.VISIBLE);
                viewHolder.mTvAvailable.setText(
                        String.format(
                                viewHolder.itemView.getContext().getResources()
                                        .getQuantityString(R.plurals.available_items,
                                                promotion.availables),
                                promotion.availables));
            } else {
                viewHolder.mTvAvailable.setVisibility(View.GONE);
                viewHolder.mTvAvailable.setText("");
            }
        }
        // Keeps the currently bound promotion on the holder.
        viewHolder.item = promotion;

        // A tap on the info area only dismisses overlays if any are open anywhere; otherwise it
        // opens this card's overlay by changing the views directly, without a rebind.
        viewHolder.mVgInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!closeOverlays()) {
                    promotion.isOverlayShown = true;
                    viewHolder.mVgOverlay.setVisibility(View.VISIBLE);
                    viewHolder.mTvAvailable.setVisibility(View.GONE);
                }
            }
        });

        viewHolder.mTvName.setText(promotion.name);
        viewHolder.mTvTown.setText(promotion.town);
        // The pattern groups thousands and keeps at most two decimals, so 1234567.5 becomes
        // 1,234,567.5 with the default locale's symbols. The bold span runs from the first space
        // in the formatted price_from text to its end, so that text needs a space before the
        // price.
        if (promotion.priceFrom > 0) {
            DecimalFormat decimalFormat = new DecimalFormat("###,###,###.##");
            String price = decimalFormat.format(promotion.priceFrom);
            String text = String.format(holder.itemView.getContext().getString(R.string.price_from), price);
            SpannableStringBuilder str = new SpannableStringBuilder(text);
            str.setSpan(new StyleSpan(Typeface.BOLD), text.indexOf(" "), str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            viewHolder.mTvPriceFrom.setText(str);
            viewHolder.mTvPriceFrom.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mTvPriceFrom.setText("");
            viewHolder.mTvPriceFrom.setVisibility(View.GONE);
        }

        // The placeholder is shown while the picture loads, which also covers a recycled holder
        // that still shows an earlier image.
        Picasso.get()
                .load(promotion.picture)
                .placeholder(R.drawable.bg_default)
                .into(viewHolder.mIvPicture);

        // The small buttons share one rule: when an overlay is open, the tap only closes it and
        // the listener is not called.
        viewHolder.mIbtTaxes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!closeOverlays()) {
                    mListener.onTaxesClick(promotion);
                }
            }
        });

        viewHolder.mIbtLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!closeOverlays()) {
                    mListener.onLocationClick(promotion);
                }
            }
        });

        viewHolder.mIbtGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!closeOverlays()) {
                    mListener.onGalleryClick(promotion);
                }
            }
        });

        viewHolder.mIbtCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!closeOverlays()) {
                    mListener.onCallClick(promotion);
                }
            }
        });

        viewHolder.mIbtBlueprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!closeOverlays()) {
                    mListener.onBluePrintClick(promotion);
                }
            }
        });

        // The big buttons live inside the overlay, so they always close overlays and then forward
        // the tap. The fee button maps to onTaxesClick, gallery to onGalleryClick, contact to
        // onCallClick and flat to onBluePrintClick.
        viewHolder.mVgFeeBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOverlays();
                mListener.onTaxesClick(promotion);
            }
        });

        viewHolder.mVgGalleryBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOverlays();
                mListener.onGalleryClick(promotion);
            }
        });

        viewHolder.mVgContactBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOverlays();
                mListener.onCallClick(promotion);
            }
        });

        viewHolder.mVgFlatBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOverlays();
                mListener.onBluePrintClick(promotion);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public Promotion getItem(int position) {
        return mValues.get(position);
    }

    /**
     * The position must be a valid index; later items shift down by one, and only the removed row
     * is animated.
     */
    public void removeItem(int position) {
        mValues.remove(position);
        notifyItemRemoved(position);
    }

    public void add(Promotion item) {
        mValues.add(item);
        // The new item is appended, so its position is the last index.
        notifyItemInserted(mValues.size() - 1);
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * The list is cleared and then refilled from the argument; null leaves it empty, and every row
     * is rebound.
     */
    public void setList(List<Promotion> promotions) {
        mValues.clear();
        if (promotions != null) {
            mValues.addAll(promotions);
        }
        notifyDataSetChanged();
    }

    public void addList(ArrayList<Promotion> promotions) {
        if (promotions != null) {
            // The start position is read before addAll; with 10 items and 5 new ones, positions 10
            // to 14 are reported as inserted.
            int startPosition = mValues.size();
            this.mValues.addAll(promotions);
            notifyItemRangeInserted(startPosition, promotions.size());
        }
    }

    /**
     * This {@link RecyclerView.ViewHolder} subclass
     * references all Views you need to cache in a {@link PromotionAdapter}
     */
    public static class ViewHolder
            extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvName;
        public final TextView mTvPriceFrom;
        public final TextView mTvTown;
        public final ImageButton mIbtCall;
        public final ImageButton mIbtGallery;
        public final ImageButton mIbtLocation;
        public final ImageButton mIbtTaxes;
        public final ImageButton mIbtBlueprint;
        public final ImageView mIvPicture;
        public final ViewGroup mVgOverlay;
        public final ViewGroup mVgFlatBig;
        public final ViewGroup mVgGalleryBig;
        public final ViewGroup mVgFeeBig;
        public final ViewGroup mVgContactBig;
        public final TextView mTvAvailable;
        public final ViewGroup mVgInfoLayout;
        /**
         * Set in onBindViewHolder, it holds the promotion this holder shows at the moment.
         */
        public Promotion item;

        /**
         * Every child view is looked up once per holder, so binding does no view searches.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTvName = view.findViewById(R.id.tv_promotion_item_name);
            mTvPriceFrom = view.findViewById(R.id.tv_promotion_item_price_from);
            mTvTown = view.findViewById(R.id.tv_promotion_item_town);
            mIbtCall = view.findViewById(R.id.ibt_promotion_item_phone);
            mIbtGallery = view.findViewById(R.id.ibt_promotion_item_gallery);
            mIbtLocation = view.findViewById(R.id.ibt_promotion_item_location);
            mIbtTaxes = view.findViewById(R.id.ibt_promotion_item_taxes);
            mIbtBlueprint = view.findViewById(R.id.ibt_promotion_item_blueprint);
            mIvPicture = view.findViewById(R.id.iv_promotion_item_picture);
            mTvAvailable = view.findViewById(R.id.tv_promotion_item_available);
            mVgOverlay = view.findViewById(R.id.vg_promotion_item_button_overlay);
            mVgFlatBig = view.findViewById(R.id.vg_promotion_item_flat_big);
            mVgGalleryBig = view.findViewById(R.id.vg_promotion_item_gallery_big);
            mVgFeeBig = view.findViewById(R.id.vg_promotion_item_fee_big);
            mVgContactBig = view.findViewById(R.id.vg_promotion_item_contact_big);
            mVgInfoLayout = view.findViewById(R.id.vg_promition_item_info_layout);
        }
    }

    /**
     * A single constant type puts every row in one recycling pool, which the cast in
     * onBindViewHolder depends on.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Callbacks for user interactions with promotion items
     */
    public interface OnPromotionAction {
        void onTaxesClick(Promotion promotion);

        void onGalleryClick(Promotion promotion);

        void onBluePrintClick(Promotion promotion);

        void onCallClick(Promotion promotion);

        void onLocationClick(Promotion promotion);

        /**
         * Called from onBindViewHolder, so it runs while the RecyclerView is laying out rows.
         */
        void onLastItemReached();
    }
}
