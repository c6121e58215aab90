/*
 * Binds a chat list for RecyclerView from one of two sources: the MessageInfo list when it has
 * items, otherwise the ChatFile list. getItemViewType turns each message's type into a view code.
 * It keeps the raw type for the current user's own messages and multiplies it by 20 for other
 * senders, so 1 becomes 20 and 3 becomes 60. onCreateViewHolder picks a layout and holder by that
 * code, and onBindViewHolder fills the holder by the same code. Share and system payloads are JSON
 * strings that are decoded before being turned into linked text. Taps on a failed-send icon go by
 * position to the registered OnItemClickListener.
 */
package com.leo.privacyshare.chat.message;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.chat.ChatFile;
import com.leo.privacyshare.chat.model.MessageInfo;
import com.leo.privacyshare.utils.DateUtil;
import com.leo.privacyshare.utils.RichTextBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends RecyclerView.Adapter {
    private static final String TAG = MessageAdapter.class.getSimpleName();

    private Activity activity;
    /**
     * Only one of the two lists drives the rows: messages whenever it is non-empty, files
     * otherwise. The constructor replaces both initial lists with the ones passed in.
     */
    private List<MessageInfo> messages = new ArrayList<>();
    private List<ChatFile> files = new ArrayList<>();
    /**
     * Read once at construction and compared with each message's sender id to tell own messages
     * from those of others.
     */
    private String currentUserId;
    /**
     * Used only to fill the text of own code-request rows (view code 6).
     */
    private String userName;
    private OnItemClickListener itemClickListener;


    public MessageAdapter(List<MessageInfo> messages, List<ChatFile> files, Activity activity, String userName) {
        this.messages = messages;
        this.files = files;
        this.activity = activity;
        this.currentUserId = AccountManager.getInstance().getUserId();
        this.userName = userName;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        RecyclerView.ViewHolder viewHolder = null;

        // Codes 1 and 3 are own text and share messages on the outgoing layout. Codes 20, 60, 100
        // and 160 are messages from others, and 7 is a file entry; all of these use the incoming
        // layout. Codes 2, 6, 40 and 120 use the title layout, and 4 and 80 use item_black. Any
        // other code throws.
        switch (viewType) {
            // 普通的文字和分享类型消息
            case 1:
            case 3:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_to, null, false);
                viewHolder = new MessageViewHolder(itemView);
                break;
            case 2:
            case 6:
            case 40:
            case 120:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_title_tv, null, false);
                viewHolder = new TitleViewHolder(itemView);
                break;
            case 4:
            case 80:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_black, null, false);
                viewHolder = new TitleViewHolder(itemView);
                break;
            case 7:
            case 20:
            case 60:
            case 100:
            case 160:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_from, null, false);
                viewHolder = new MessageViewHolder(itemView);
                break;
            default:
                throw new IllegalArgumentException("no this message type");
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        MessageInfo msg;
        // Dispatches on the same codes as onCreateViewHolder, so each cast below matches the
        // holder made for that code. Code 7 indexes files; every other code indexes messages.
        switch (getItemViewType(position)) {
            case 1:
            case 3: {
                msg = messages.get(position);
                final MessageViewHolder toHolder = (MessageViewHolder) holder;
                //发送状态设置
                switch (msg.getSendStatus()) {
                    case MessageInfo.STATUS_FAILED:
                        toHolder.sendingView.setVisibility(View.GONE);
                        toHolder.failView.setVisibility(View.VISIBLE);
                        break;
                    case MessageInfo.STATUS_SENT:
                        toHolder.sendingView.setVisibility(View.GONE);
                        toHolder.failView.setVisibility(View.GONE);
                        break;
                    case MessageInfo.STATUS_SENDING:
                        toHolder.sendingView.setVisibility(View.VISIBLE);
                        toHolder.failView.setVisibility(View.GONE);
                        break;
                }
                // Code 3 content is a JSON share report, which parseReport splits into report
                // text, base id, file id and base name for the share link.
                if (getItemViewType(position) == 3) {
                    String[] contents = parseReport(msg.getContent());
                    toHolder.contentView.setText(RichTextBuilder.buildShareText(activity, contents[0],
                            contents[1], contents[2], contents[3], R.color.c13));

                } else {
                    toHolder.contentView.setText(RichTextBuilder.buildLinkText(activity, msg.getContent(), R.color.c13));
                }
                // Without this movement method the link spans built above would not respond to
                // taps.
                toHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                toHolder.timeView.setText(DateUtil.formatTime(msg.getCreateTime()));
                // A new listener is set on every bind, so a recycled holder reports the position
                // it was last bound to.
                toHolder.failView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(position);
                        }
                    }
                });
                break;
            }
            case 2:
            case 40: {
                msg = messages.get(position);
                final TitleViewHolder systemHolder = (TitleViewHolder) holder;
                // The system payload is a JSON object with content, baseId and an inner type.
                // Inner type 1 builds base-linked text, and 2 builds a share link that also needs
                // fileId and baseName. Other inner types set no text. optString yields an empty
                // string for a missing key.
                JSONObject obj = null;
                try {
                    obj = new JSONObject(msg.getContent());
                    String content = obj.optString("content");
                    String baseId = obj.optString("baseId");
                    switch (obj.optInt("type")) {
                        case 1:
                            systemHolder.titleView.setText(RichTextBuilder.buildBaseText(activity,
                                    new SpannableStringBuilder(content), baseId, R.color.c8));
                            break;
                        case 2:
                            String fileId = obj.optString("fileId");
                            String baseName = obj.optString("baseName");
                            systemHolder.titleView.setText(
                                    RichTextBuilder.buildShareText(activity, content, baseId, fileId, baseName, R.color.c8));
                            break;
                    }
                    systemHolder.titleView.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 4:
            case 80: {
                msg = messages.get(position);
                final TitleViewHolder encryptHolder = (TitleViewHolder) holder;
                // Shown as is, with no JSON decoding.
                encryptHolder.titleView.setText(msg.getContent());
                break;
            }
            case 6:
            case 120: {
                msg = messages.get(position);
                final TitleViewHolder askCodeHolder = (TitleViewHolder) holder;
                JSONObject object;
                try {
                    object = new JSONObject(msg.getContent());
                    object.optString("baseId");
                    String basename = object.optString("basename");
                    String text;
                    // Code 6 (sent by the current user) formats ask_code with userName. Code 120
                    // (from another user) formats receive_ask_code with the sender's name. Both
                    // use the payload's basename. Only these two codes enter this case, so the
                    // default branch is not reached.
                    switch (getItemViewType(position)) {
                        case 6:
                            text = activity.getString(R.string.ask_code, userName, basename);
                            break;
                        case 120:
                            text = activity.getString(R.string.receive_ask_code, msg.getSenderName(), basename);
                            break;
                        default:
                            text = "";
                    }
                    askCodeHolder.titleView.setText(text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 7: {
                // Code 7 only occurs while messages is empty, so position indexes the files list.
                // Title, body and link are combined into one text.
                ChatFile chatFile = files.get(position);
                MessageViewHolder officialHolder = (MessageViewHolder) holder;
                officialHolder.contentView.setText(RichTextBuilder.buildOfficialText(chatFile.getTitle(), chatFile.getContent(), chatFile.getLink()));
                officialHolder.timeView.setText(DateUtil.formatTime(chatFile.getCreateTime()));
                break;
            }
            case 20: {
                msg = messages.get(position);
                final MessageViewHolder fromHolder = (MessageViewHolder) holder;
                fromHolder.contentView.setText(RichTextBuilder.buildLinkText(activity, msg.getContent(), R.color.c8));
                fromHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                fromHolder.timeView.setText(DateUtil.formatTime(msg.getCreateTime()));
                break;
            }
            case 60: {
                msg = messages.get(position);
                final MessageViewHolder shareHolder = (MessageViewHolder) holder;
                String[] contents = parseReport(msg.getContent());
                shareHolder.contentView.setText(RichTextBuilder.buildShareText(activity, contents[0],
                        contents[1], contents[2], contents[3], R.color.c8));
                shareHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                shareHolder.timeView.setText(DateUtil.formatTime(msg.getCreateTime()));
                break;
            }
            case 100: {
                msg = messages.get(position);
                final MessageViewHolder requestHolder = (MessageViewHolder) holder;
                // Shows only the content field of the JSON payload, or stays an empty string when
                // the payload does not parse.
                String content = "";
                try {
                    JSONObject object = new JSONObject(msg.getContent());
                    content = object.optString("content");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                requestHolder.contentView.setText(content);
                requestHolder.timeView.setText(DateUtil.formatTime(msg.getCreateTime()));
                break;
            }
            case 160: {
                final MessageViewHolder executeHolder = (MessageViewHolder) holder;
                msg = messages.get(position);
                executeHolder.contentView.setText(msg.getContent());
                executeHolder.timeView.setText(DateUtil.formatTime(msg.getCreateTime()));
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts messages when there are any, otherwise files; with both lists empty the result is
        // 0.
        return messages.size() > 0 ? messages.size() : (files.size() > 0 ? files.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // Example: a type 3 message from the current user keeps 3, and the same type from another
        // sender yields 60. If the comparison throws, for example on a null sender id, the raw
        // type is used as for an own message.
        if (messages.size() > 0) {
            try {
                // 别人发来的消息，类型乘以20
                type = messages.get(position).getSenderId().equals(currentUserId) ? messages.get(position).getType() : messages.get(position).getType() * 20;
            } catch (Exception e) {
                type = messages.get(position).getType();
            }
        } else {
            // Without messages, every row is a file entry (code 7).
            type = files.size() > 0 ? 7 : 0;
        }

        return type;
    }

    /**
     * Returns a four-element array of report_content, baseId, fileId and baseName, each empty when
     * its key is missing. Returns null when the content is not valid JSON.
     */
    private static String[] parseReport(String content) {
        JSONObject object = null;
        String[] contents = null;
        try {
            object = new JSONObject(content);
            contents = new String[4];
            String record = object.optString("report_content");
            String baseId = object.optString("baseId");
            String fileId = object.optString("fileId");
            String baseName = object.optString("baseName");
            contents[0] = record;
            contents[1] = baseId;
            contents[2] = fileId;
            contents[3] = baseName;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contents;
    }

    /**
     * The listener is read at click time, so it may be set after rows are bound.
     */
    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Shared by the outgoing and incoming layouts; only codes 1 and 3 touch sendingView and
     * failView.
     */
    private final class MessageViewHolder extends RecyclerView.ViewHolder {
        private TextView contentView;
        private TextView timeView;
        private View sendingView;
        private View failView;


        public MessageViewHolder(View itemView) {
            super(itemView);
            contentView = (TextView) itemView.findViewById(R.id.msg_content_tv);
            timeView = (TextView) itemView.findViewById(R.id.msg_time_tv);
            sendingView = itemView.findViewById(R.id.sending_progress);
            failView = itemView.findViewById(R.id.send_fail_iv);
        }
    }

    /**
     * Reads chat_title_tv from either the title layout or the item_black layout.
     */
    private final class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.chat_title_tv);
        }
    }

    /**
     * Receives the adapter position of a row whose failed-send icon was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
