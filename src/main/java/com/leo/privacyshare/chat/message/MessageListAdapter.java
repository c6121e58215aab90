/*
 * Feeds a RecyclerView of chat message rows from a caller-owned list of ChatMessage, with one
 * footer row after the last message. getItemViewType maps each message's type and read status to a
 * view type, onCreateViewHolder picks a layout for that type, and onBindViewHolder fills the row
 * through bindMessage and sets the icon beside the time. Holders attach their click listeners once
 * at creation and look up the current message by position when tapped, opening the member page or
 * the content viewer; long presses go to the supplied listener. Avatars and thumbnails load
 * asynchronously, and thumbnail callbacks are matched to views by tag.
 */
package com.leo.privacyshare.chat.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.imageloader.core.ImageSize;
import com.leo.basesecret.R;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.base.ContentDetailActivity;
import com.leo.privacyshare.base.MembersAccountActivity;
import com.leo.privacyshare.chat.model.ChatMessage;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.MessageLongClickListener;
import com.leo.privacyshare.utils.DateUtil;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.videoplayer.VideoPlayer;

import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String tag = MessageListAdapter.class.getSimpleName();


    /**
     * The caller's list itself, not a copy: positions index straight into it, so the caller must
     * notify the adapter after changing it. A null list gives zero rows.
     */
    private List<ChatMessage> messages;
    private Activity activity;
    private ImageLoader imageLoader;
    /**
     * Receives the adapter position of a long-pressed row; bindMessage installs a fresh listener
     * on every bind.
     */
    private MessageLongClickListener longClickListener;


    public MessageListAdapter(List<ChatMessage> messages, Activity activity, MessageLongClickListener longClickListener) {
        this.messages = messages;
        this.activity = activity;
        this.longClickListener = longClickListener;
        imageLoader = ImageLoader.getSecondaryInstance();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Types 1 and 100 both use the footer layout: 1 is the real trailing row and 100 is any
        // message whose type getItemViewType does not recognise. Types 2 and 3 fall to the default
        // item_message layout, 4 and 5 use item_message_read, and 6 and 7 use the unread and read
        // report layouts.
        switch (viewType) {
            case 1:
            case 100: {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.foot_text, null);
                holder = new FootViewHolder(view);
                break;
            }
            case 4:
            case 5: {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_read, parent, false);
                holder = new MessageViewHolder(view);
                break;
            }
            case 6: {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_report, parent, false);
                holder = new ReportViewHolder(view);
                break;
            }
            case 7: {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_report_read, parent, false);
                holder = new ReportViewHolder(view);
                break;
            }
            default: {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
                holder = new MessageViewHolder(view);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The type is recomputed from the same message that decided the holder's layout, so each
        // cast below matches the holder that onCreateViewHolder built.
        switch (getItemViewType(position)) {
            case 1: {
                FootViewHolder footViewHolder = (FootViewHolder) viewHolder;
                // With 20 or more messages the footer text shows. For example, 20 messages give 21
                // rows, the footer sits at position 20 and its text is visible. A shorter list
                // hides the text, and an empty list shows only the hidden footer.
                if (messages.size() >= 20) {
                    footViewHolder.loadText.setVisibility(View.VISIBLE);
                } else {
                    footViewHolder.loadText.setVisibility(View.GONE);
                }
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5: {
                MessageViewHolder holder = (MessageViewHolder) viewHolder;
                ChatMessage message = messages.get(position);
                bindMessage(message, holder, position);
                Logger.log(tag, "getReadStatus :" + message.getReadStatus());
                // Read status 0 means unread and gets the plain icon; otherwise the _read variant
                // is used. Message type 1 takes the love icon and type 2 the download icon.
                if (message.getReadStatus() == 0) {
                    setCompoundDrawableRes(holder.timeText, message.getMsgType() == 1 ? R.drawable.icon_small_love : R.drawable.icon_small_download);
                } else {
                    setCompoundDrawableRes(holder.timeText, message.getMsgType() == 1 ? R.drawable.icon_small_love_read : R.drawable.icon_small_download_read);
                }
                break;
            }
            case 6:
            case 7: {
                ReportViewHolder holder = (ReportViewHolder) viewHolder;
                ChatMessage message = messages.get(position);
                Logger.log(tag, "getReadStatus :" + message.getReadStatus());

                if (message.getReadStatus() == 0) {
                    setCompoundDrawableRes(holder.timeText, R.drawable.notification_report);
                } else {
                    setCompoundDrawableRes(holder.timeText, R.drawable.notification_report_read);
                }
                // Report rows reuse bindMessage for the avatar, name, time and thumbnail, then add
                // the report text that only their holder has.
                bindMessage(message, holder, position);
                holder.reportContentText.setText(message.getReportContent());
                break;
            }
            case 100:
                FootViewHolder footViewHolder = (FootViewHolder) viewHolder;
                // A message of unknown type appears as a footer row with the un_define text in
                // place of its contents.
                footViewHolder.loadText.setText(R.string.un_define);
                break;
        }
    }


    @Override
    public int getItemCount() {
        // One extra row for the footer; for example, 5 messages give 6 rows, and the sixth is the
        // footer.
        return messages == null ? 0 : messages.size() + 1;
    }


    @Override
    public int getItemViewType(int position) {
        int result;
        // Any position past the last message is the footer, type 1.
        if (position < messages.size()) {
            ChatMessage message = messages.get(position);
            // Each message type has an unread and a read view type, chosen by read status 0 or
            // not: 1 gives 2 or 4, 2 gives 3 or 5, and 3 gives 6 or 7. Any other message type
            // gives 100.
            switch (message.getMsgType()) {
                case 1:
                    result = message.getReadStatus() == 0 ? 2 : 4;
                    break;
                case 2:
                    result = message.getReadStatus() == 0 ? 3 : 5;
                    break;
                case 3:
                    result = message.getReadStatus() == 0 ? 6 : 7;
                    break;
                default:
                    result = 100;
            }

        } else {
            result = 1;
        }

        return result;
    }

    /**
     * Holder for the footer and for messages of unknown type; only the load_text view is used.
     */
    private final class FootViewHolder extends RecyclerView.ViewHolder {
        TextView loadText;

        public FootViewHolder(View view) {
            super(view);
            loadText = (TextView) view.findViewById(R.id.load_text);
        }
    }

    /**
     * Extends the message holder, so bindMessage and the touch and click listeners also serve
     * report rows. It adds the report body text.
     */
    private final class ReportViewHolder extends MessageViewHolder {
        TextView reportContentText;

        public ReportViewHolder(View view) {
            super(view);
            reportContentText = (TextView) view.findViewById(R.id.report_content_tv);
        }
    }

    /**
     * setCompoundDrawables draws with the drawable's own bounds, so they are first set to its
     * intrinsic size, or the icon would have empty bounds. The icon goes on the left and clears
     * the other three sides.
     */
    private void setCompoundDrawableRes(TextView view, int res) {
        Drawable drawable = activity.getResources().getDrawable(res);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        view.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Finds the shared row views once and attaches listeners at creation. Because recycled holders
     * keep these listeners, each handler reads the message at the holder's current position when
     * it fires rather than keeping one message.
     */
    private class MessageViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        ImageView shareImage;
        ImageView videoFlag;
        TextView nickNameText;
        TextView timeText;
        TextView adminText;
        View rootView;

        public MessageViewHolder(View view) {
            super(view);
            rootView = view;
            avatarView = (ImageView) view.findViewById(R.id.user_head_iv);
            shareImage = (ImageView) view.findViewById(R.id.share_img);
            videoFlag = (ImageView) view.findViewById(R.id.video_flag_iv);
            nickNameText = (TextView) view.findViewById(R.id.nick_name_tv);
            timeText = (TextView) view.findViewById(R.id.time_tv);
            adminText = (TextView) view.findViewById(R.id.amdin_tv);
            // Press feedback: the row shrinks to 90% over 150 ms on touch down and returns to full
            // size on up or cancel. Returning false leaves the event to the view's normal
            // handling, so long clicks still fire.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(150L).start();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            v.animate().scaleX(1f).scaleY(1f).setDuration(150L).start();
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL: {
                            v.animate().scaleX(1f).scaleY(1f).setDuration(150L).start();
                        }
                    }
                    return false;
                }
            });
            // When offline, a tap only shows the network-error toast. Otherwise a member bean is
            // built from the message's user id, image and nickname, then opened in
            // MembersAccountActivity along with the message's base id and base name.
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatMessage message = messages.get(getPosition());
                    if (!NetworkUtil.isConnected()) {
                        ToastUtil.show(R.string.network_error);
                        return;
                    }
                    BaseMemberBean bean = new BaseMemberBean();
                    bean.uid = message.getmUserId();
                    bean.avatar = message.getmUserImg();
                    bean.name = message.getmNickName();
                    Intent intent = new Intent(activity, MembersAccountActivity.class);
                    intent.putExtra("bean", bean);
                    intent.putExtra("base_id", message.getBaseId());
                    intent.putExtra("basename", message.getBaseName());
                    activity.startActivity(intent);
                }
            });
            // Behaves the same as the avatar click, so the nickname also leads to the member page.
            nickNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatMessage message = messages.get(getPosition());
                    if (!NetworkUtil.isConnected()) {
                        ToastUtil.show(R.string.network_error);
                        return;
                    }
                    BaseMemberBean bean = new BaseMemberBean();
                    bean.uid = message.getmUserId();
                    bean.avatar = message.getmUserImg();
                    bean.name = message.getmNickName();
                    Intent intent = new Intent(activity, MembersAccountActivity.class);
                    intent.putExtra("bean", bean);
                    intent.putExtra("base_id", message.getBaseId());
                    intent.putExtra("basename", message.getBaseName());
                    activity.startActivity(intent);
                }
            });
            // Asset type 1 opens VideoPlayer with extra_from 2; any other type opens
            // ContentDetailActivity with extra_from 1. Both use the zoom transition, and the
            // analytics event is recorded only when online.
            shareImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NetworkUtil.isConnected()) {
                        ToastUtil.show(R.string.network_error);
                        return;
                    }
                    ChatMessage message = messages.get(getPosition());
                    Analytics.track("msg_content");
                    if (message.getmAssetType() == 1) {
                        Intent intent = new Intent(activity, VideoPlayer.class);
                        intent.putExtra("extra_from", 2);
                        intent.putExtra("extra_file_id", message.getFileId());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    } else {
                        Intent intent = new Intent(activity, ContentDetailActivity.class);
                        intent.putExtra("extra_from", 1);
                        intent.putExtra("extra_file_id", message.getFileId());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    }

                }
            });
            // Uses the same handler as the thumbnail, so tapping the video badge opens the same
            // viewer.
            videoFlag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!NetworkUtil.isConnected()) {
                        ToastUtil.show(R.string.network_error);
                        return;
                    }
                    ChatMessage message = messages.get(getPosition());
                    Analytics.track("msg_content");
                    if (message.getmAssetType() == 1) {
                        Intent intent = new Intent(activity, VideoPlayer.class);
                        intent.putExtra("extra_from", 2);
                        intent.putExtra("extra_file_id", message.getFileId());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    } else {
                        Intent intent = new Intent(activity, ContentDetailActivity.class);
                        intent.putExtra("extra_from", 1);
                        intent.putExtra("extra_file_id", message.getFileId());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    }

                }
            });
        }

    }


    /**
     * Fills the views shared by normal and report rows. The position is not used: the long-click
     * callback reads the row's position when pressed.
     */
    private void bindMessage(final ChatMessage message, MessageViewHolder viewHolder, final int position) {
        Logger.log(tag, "getReadStatus :" + message.getReadStatus());
        // The admin label shows only when isOwner is true, and it is hidden otherwise so a
        // recycled row does not keep it.
        if (message.isOwner()) {
            viewHolder.adminText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.adminText.setVisibility(View.GONE);
        }
        // A null or empty avatar URL shows the default avatar without starting a load. Otherwise
        // the shared avatarLoadListener swaps placeholders as the load goes on.
        if (!TextUtils.isEmpty(message.getmUserImg())) {
            imageLoader.displayImage(message.getmUserImg(), viewHolder.avatarView, avatarLoadListener);
        } else {
            viewHolder.avatarView.setImageResource(R.drawable.default_avatar);
        }

        // the thumbnail is loaded through the "networkcrypto" scheme; without one a unique key is used
        String imageUrl = message.getmThumbnail();
        final String key;
        if (imageUrl != null && imageUrl.length() > 0) {
            key = "networkcrypto" + imageUrl.substring(imageUrl.indexOf(':'));
        } else {
            key = String.valueOf(System.currentTimeMillis());
        }
        final ImageView shareImg = viewHolder.shareImage;
        // The tag records which key this view now expects. The callbacks below compare against it,
        // so a late result for a row this recycled view showed earlier is ignored. The image is
        // requested at 232 by 232.
        shareImg.setTag(key);
        ImageSize imageSize = new ImageSize(232, 232);
        imageLoader.loadImage(key, imageSize, new ImageLoadListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (imageUri.equals(shareImg.getTag())) {
                    // While loading, the placeholder is stretched to fill the view; a failed load
                    // puts the placeholder back.
                    shareImg.setScaleType(ImageView.ScaleType.FIT_XY);
                    shareImg.setImageResource(R.drawable.photo_bg_loading);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (imageUri.equals(shareImg.getTag())) {
                    shareImg.setImageResource(R.drawable.photo_bg_loading);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (imageUri.equals(shareImg.getTag())) {
                    // The loaded thumbnail is cropped to fill the view instead of being stretched
                    // like the placeholder.
                    shareImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    shareImg.setImageBitmap(loadedImage);
                }

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        String date = DateUtil.formatTime(message.getTime());
        viewHolder.timeText.setText(date);
        String nickName = message.getmNickName();
        // Names longer than 20 characters are cut to their first 19, followed by "...". For
        // example, a 25-character name shows 19 characters and then the dots.
        if (message.getmNickName().length() > 20) {
            nickName = message.getmNickName().substring(0, 19) + "...";
        }
        viewHolder.nickNameText.setText(nickName);
        // Asset types 0 and 3 hide the video badge and 1 shows it; any other value leaves the
        // badge as the holder's previous bind set it.
        switch (message.getmAssetType()) {
            case 0: {
                viewHolder.videoFlag.setVisibility(View.GONE);
                break;
            }
            case 1: {
                viewHolder.videoFlag.setVisibility(View.VISIBLE);
                break;
            }
            case 3: {
                viewHolder.videoFlag.setVisibility(View.GONE);
                break;
            }

        }
        // Each bind replaces the long-click listener; it reports the row's position at the time
        // of the press, which rows inserted or removed since the bind may have moved.
        final MessageViewHolder holder = viewHolder;
        viewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClickListener.onItemLongClick(holder.getAdapterPosition());
                return false;
            }
        });

    }

    /**
     * A single listener serves every row's avatar load. It acts only on the view passed in, so it
     * holds no per-row state. Start shows a loading placeholder, completion shows the bitmap, and
     * failure or cancellation shows the default avatar.
     */
    private ImageLoadListener avatarLoadListener = new ImageLoadListener() {
        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            Logger.log(tag, "onLoadingCancelled");
            ((ImageView) view).setImageResource(R.drawable.default_avatar);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            Logger.log(tag, "onLoadingFailed");
            ((ImageView) view).setImageResource(R.drawable.tou_loading);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            Logger.log(tag, "onLoadingComplete");
            ((ImageView) view).setImageBitmap(loadedImage);
        }


        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            Logger.log(tag, "onLoadingFailed");
            ((ImageView) view).setImageResource(R.drawable.default_avatar);
        }
    };


}
