/*
 * Binds a mutable list of notifications to RecyclerView rows and reports row actions back through
 * OnNotificationAction. Each bind sets the row from the notification's own viewed, deleted and
 * unCollapsed flags. The collapse button flips unCollapsed on the model itself, so the expanded
 * state survives recycling. Binding the last position asks the listener for more data, which the
 * owner then supplies through setList or addList. The listener carries out the actions and reports
 * their outcome through refreshItem, which either rebinds or removes the row.
 */
package com.evlavio.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlavio.R;
import com.evlavio.model.Notification;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The same list object given to the constructor, changed in place by every mutator below; each
     * change is followed by the matching notify call.
     */
    private final List<Notification> mValues;
    private final OnNotificationAction mListener;

    /**
     * Finds the row with indexOf, which uses the notification's equals, then removes it when
     * deleted is set, or stores it back and rebinds it so changed flags such as viewed are drawn.
     */
    public void refreshItem(Notification n) {
        int index = mValues.indexOf(n);
        if (n.deleted) {
            removeItem(index);
        } else {
            mValues.set(index, n);
            notifyItemChanged(index);
        }
    }

    /**
     * Row events the owner handles; the adapter itself makes no server calls.
     */
    public interface OnNotificationAction {
        void onTickClick(Notification n);

        void onDeleteClick(Notification n);

        void onLastItemReached();

        void onThumbnailClick(Notification notification);
    }

    public NotificationAdapter(List<Notification> items, OnNotificationAction listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, since the
        // RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        // Binding the last position is the paging trigger: every bind of the final row, rebinds
        // included, asks the listener for more, so the listener must ignore calls while a request
        // is pending.
        if (position == mValues.size() - 1) {
            mListener.onLastItemReached();
        }
        final Notification notification = mValues.get(position);
        viewHolder.item = notification;
        viewHolder.mTvText.setText(notification.text);
        Linkify.addLinks(viewHolder.mTvText, Linkify.ALL);
        viewHolder.mIbtDelete.setEnabled(!notification.deleted);
        viewHolder.mIbtDelete.setSelected(notification.deleted);
        // The tick is display-only: never clickable, and shown only once the notification is
        // viewed.
        viewHolder.mIbtTick.setEnabled(false);
        viewHolder.mIbtTick.setSelected(notification.viewed);
        viewHolder.mIbtTick.setVisibility(notification.viewed ? View.VISIBLE : View.GONE);
        // Restores the expanded or collapsed layout from the model, since a recycled holder may
        // still carry the other state; collapsed means two text lines, one title line and no
        // preview.
        if (notification.unCollapsed) {
            viewHolder.mTvText.setMaxLines(Integer.MAX_VALUE);
            viewHolder.mTvTitle.setMaxLines(Integer.MAX_VALUE);
            viewHolder.mIbtCollapse.setSelected(true);
            viewHolder.mIvAttachedPreview.setVisibility(notification.attached != null ? View.VISIBLE : View.GONE);
        } else {
            viewHolder.mTvText.setMaxLines(2);
            viewHolder.mTvTitle.setMaxLines(1);
            viewHolder.mIbtCollapse.setSelected(false);
            viewHolder.mIvAttachedPreview.setVisibility(View.GONE);
        }


        // The thumbnail is loaded even while the preview is hidden; the placeholder shows until
        // the image arrives.
        Picasso
                .get()
                .load(notification.thumbnail)
                .placeholder(R.drawable.preview)
                .into(viewHolder.mIvAttachedPreview);
        final Context context = viewHolder.itemView.getContext();
        viewHolder.mIvAttachedPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onThumbnailClick(notification);
            }
        });

        // Elapsed time from creation to now picks the coarsest whole unit: 90 minutes gives 0 days
        // and 1 hour, so the hours plural with 1, and 45 seconds falls through to the seconds
        // plural. From one day on, the creation date is formatted with a resource pattern and that
        // text is then formatted with the day count.
        Duration duration = new Duration(new Instant(notification.created), new Instant());
        String timeText = "";
        if (duration.getStandardDays() > 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.notification_date));
            timeText = String.format(dateFormat.format(notification.created), duration.getStandardDays());
        } else if (duration.getStandardHours() > 0) {
            timeText = String.format(context.getResources().getQuantityString(R.plurals.notification_hours, (int) duration.getStandardHours()), (int) duration.getStandardHours());
        } else if (duration.getStandardMinutes() > 0) {
            timeText = String.format(context.getResources().getQuantityString(R.plurals.notification_minutes, (int) duration.getStandardMinutes()), (int) duration.getStandardMinutes());
        } else {
            timeText = String.format(context.getResources().getQuantityString(R.plurals.notification_seconds, (int) duration.getStandardSeconds()), (int) duration.getStandardSeconds());
        }
        viewHolder.mTvTime.setText(timeText);
        viewHolder.mTvTitle.setText(notification.title);

        viewHolder.mIbtTick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        viewHolder.mIvAttached.setVisibility(notification.attached == null ? View.GONE : View.VISIBLE);
        viewHolder.mIbtCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any click on an unviewed notification, expanding or collapsing, asks the
                // listener to mark it viewed; the flag itself changes only when the owner sets it
                // and calls refreshItem.
                if (!notification.viewed) {
                    mListener.onTickClick(notification);
                }
                // The layout is changed on this holder directly and the flag flipped afterwards,
                // so the next bind draws the same state without a notify call.
                if (!notification.unCollapsed) {
                    viewHolder.mTvText.setMaxLines(Integer.MAX_VALUE);
                    viewHolder.mTvTitle.setMaxLines(Integer.MAX_VALUE);
                    viewHolder.mIbtCollapse.setSelected(true);
                    viewHolder.mIvAttachedPreview.setVisibility(notification.attached != null ? View.VISIBLE : View.GONE);
                } else {
                    viewHolder.mTvText.setMaxLines(2);
                    viewHolder.mTvTitle.setMaxLines(1);
                    viewHolder.mIbtCollapse.setSelected(false);
                    viewHolder.mIvAttachedPreview.setVisibility(View.GONE);
                }
                notification.unCollapsed = !notification.unCollapsed;
            }
        });
        viewHolder.mIbtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a second delete while the row is still shown as deleted.
                if (notification.deleted) {
                    return;
                }
                // Nothing is sent until the user confirms; the negative button has no listener and
                // just closes the dialog.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.delete_notification_confirmation_title)
                        .setMessage(R.string.delete_notification_confirmation_text)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mListener.onDeleteClick(notification);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create()
                        .show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A single row type, so every holder is the ViewHolder that onBindViewHolder casts to.
        return 1;
    }

    public Notification getItem(int pos) {
        return mValues.get(pos);
    }

    /**
     * Removes by position and notifies just that row, so neighbouring rows animate into place
     * instead of all being rebound.
     */
    public void removeItem(int pos) {
        mValues.remove(pos);
        notifyItemRemoved(pos);
    }

    public void add(Notification item) {
        mValues.add(item);
        notifyItemInserted(mValues.size() - 1);
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents of the held list, not the list object; a null list leaves the adapter
     * empty.
     */
    public void setList(final List<Notification> list) {
        mValues.clear();
        if (list != null) {
            mValues.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends and notifies only the new range, starting at the old size: 10 held plus 5 added
     * notifies positions 10 to 14. A null page changes nothing.
     */
    public void addList(final List<Notification> list) {
        if (list != null) {
            final int index = mValues.size();
            mValues.addAll(list);
            notifyItemRangeInserted(index, list.size());
        }
    }

    /**
     * Holds the row's views, looked up once per inflated row so that binding does not repeat
     * findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvText;
        public final TextView mTvTitle;
        public final TextView mTvTime;
        public final ImageButton mIbtCollapse;
        public final ImageButton mIbtTick;
        public final ImageButton mIbtDelete;
        public final ImageView mIvAttached;
        /**
         * Private, yet read by the adapter, which as the enclosing class may access it.
         */
        private final ImageView mIvAttachedPreview;

        public Notification item;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTvText = view.findViewById(R.id.tv_item_notification_text);
            mTvTitle = view.findViewById(R.id.tv_item_notification_title);
            mTvTime = view.findViewById(R.id.tv_item_notification_time);
            mIbtCollapse = view.findViewById(R.id.ibt_item_notification_collapse);
            mIbtTick = view.findViewById(R.id.ibt_item_notification_tick);
            mIbtDelete = view.findViewById(R.id.ibt_item_notification_delete);
            mIvAttached = view.findViewById(R.id.iv_item_notification_attached);
            mIvAttachedPreview = view.findViewById(R.id.iv_item_notification_attached_preview);
        }
    }
}
