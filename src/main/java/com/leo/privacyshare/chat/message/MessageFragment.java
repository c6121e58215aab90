/*
 * Shows the current user's notification messages as a paged list backed by MessageRepository. When
 * the view is created, a background task loads the unread messages, marks them read and tops them
 * up with read ones to make one page. Scrolling to the end loads older pages, and a long press
 * offers deletion. Live messages from EventBus are put at the top and kept in unreadMessages. The
 * messages list is the adapter's data, so each change to it is followed by a matching notify call.
 * The fragment is registered with EventBus from onCreate to onDestroy; onDestroy marks the live
 * messages read and posts an IdMarker on RxBus.
 */
package com.leo.privacyshare.chat.message;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.IdMarker;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.chat.model.ChatMessage;
import com.leo.privacyshare.data.dao.MessageRepository;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.MessageLongClickListener;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.dialog.MenuDialog;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends Fragment implements EventBus.Subscriber {
    private static final String TAG = MessageFragment.class.getSimpleName();

    public static final int CODE_GET_MESSAGE = 1;

    private CommonTitleBar titleBar;

    CustomRecyclerView messageRecycler;

    View emptyView;

    ImageView emptyIcon;
    TextView descText;

    MessageListAdapter adapter;

    private OnFragmentInteractionListener listener;

    private MenuDialog deleteDialog;

    // 长按删除
    private MessageLongClickListener deleteListener = new MessageLongClickListener() {
        @Override
        public void onItemLongClick(final int position) {
            Analytics.track("msg_delete");

            if (deleteDialog == null) {
                String[] items = new String[]{"Delete"};
                deleteDialog = new MenuDialog(getActivity(), items);
            }
            deleteDialog.setItemListener(new MenuDialog.ItemSelectListener() {
                @Override
                public void onItemSelected(int which) {
                    if (which == 0) {
                        Analytics.track("msg_delete_confirm");

                        deleteDialog.dismiss();

                        // The row is deleted from storage by id before it leaves the list, and
                        // then the adapter is told about the single removal.
                        MessageRepository.INSTANCE.deleteMessage(messages.get(position).getId());
                        messages.remove(position);
                        messageRecycler.getAdapter().notifyItemRemoved(position);
                        // 如果还有更多，在集合末尾加一条
                        if (hasMore) {
                            // Fetches the message after the last one shown and appends it to keep
                            // the page full. A null result ends paging.
                            ChatMessage msg = MessageRepository.INSTANCE.getNextMessage(messages.get(messages.size() - 1).getId(), currentUserId);
                            if (msg != null) {
                                messages.add(messages.size(), msg);
                                Logger.debug(TAG, "msize = " + messages.size());
                                adapter.notifyItemInserted(messages.size() - 1);
                            } else {
                                // 没有更多消息
                                hasMore = false;
                            }
                        }
                        // 如果全删了，刷新空界面
                        if (messages.size() == 0) {
                            messageRecycler.setVisibility(View.GONE);

                            emptyView.setVisibility(View.VISIBLE);
                            descText.setText(R.string.no_message);
                            emptyIcon.setImageResource(R.drawable.icon_no_message);
                        }
                    }
                }
            });
            deleteDialog.show();
            // Only records analytics; it is set after show, and again on every long press.
            deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Analytics.track("msg_delete_cancel");
                }
            });
        }
    };

    public MessageFragment() {
        // Required empty public constructor
    }

    /**
     * Adapter data: live messages are inserted at index 0, and loaded pages are appended at the
     * end.
     */
    List<ChatMessage> messages = new ArrayList<>();
    /**
     * Holds the unread messages received live (those found at start are marked read when they are
     * loaded). They are marked read in readMessage when the fragment is destroyed.
     */
    List<ChatMessage> unreadMessages = new ArrayList<>();
    /*
    是否还有更多消息可以拉
     */
    boolean hasMore = true;
    /*
    是否正在加载更多
     */
    private boolean loadingMore = false;
    /*
    每次加载多少条消息
     */
    int pageSize = 20;

    /*
    当前用户
     */
    String currentUserId = "";

    /**
     * The user id read here is used by the first-page and deletion queries. Registration lets
     * getMessage receive live messages until onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUserId = AccountManager.getInstance().getUserInfo().getUserId();
        EventBus.Instance.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleBar = (CommonTitleBar) view.findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.notification);

        messageRecycler = (CustomRecyclerView) view.findViewById(R.id.message_recycler);
        messageRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // A view made again for this same fragment (back from the back stack) starts the list and
        // its paging over, so the first page below is not added twice.
        messages.clear();
        // hasMore is reset together with the list so that paging can run again after the fresh
        // load. The adapter is rebuilt on the cleared list.
        hasMore = true;
        adapter = new MessageListAdapter(messages, getActivity(), deleteListener);
        messageRecycler.setAdapter(adapter);
        messageRecycler.setHasFixedSize(true);

        emptyView = view.findViewById(R.id.message_empty_v);
        emptyIcon = (ImageView) view.findViewById(R.id.icon);
        descText = (TextView) view.findViewById(R.id.desc_tv);

        // Runs the first-page queries off the main thread and touches the views only in
        // onPostExecute.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // A local list: the field keeps the live messages that arrive meanwhile.
                List<ChatMessage> unreadMessages = MessageRepository.INSTANCE.getUnreadMessages(currentUserId);
                List<ChatMessage> allMessages = new ArrayList<>();
                long lastId = 0;
                // lastId is the id of the last unread message and is passed to the read query;
                // with no unread messages it stays 0.
                if (unreadMessages.size() > 0) {
                    lastId = unreadMessages.get(unreadMessages.size() - 1).getId();
                    allMessages.addAll(unreadMessages);
                    MessageRepository.INSTANCE.markAsRead(unreadMessages);
                }
                // Example with pageSize 20: 5 unread messages ask for 15 read ones. If only 10
                // come back, the page holds 15, fewer than 20, so hasMore becomes false. With 20
                // or more unread messages, no read messages are fetched and hasMore stays true.
                if (allMessages.size() < pageSize) {
                    List<ChatMessage> readedMsgs = MessageRepository.INSTANCE.getReadMessages(currentUserId, lastId, pageSize - unreadMessages.size());
                    if (readedMsgs != null) {
                        allMessages.addAll(readedMsgs);
                    }
                }
                if (allMessages.size() < pageSize) {
                    hasMore = false;
                }
                return allMessages;
            }

            @Override
            protected void onPostExecute(Object result) {
                List<ChatMessage> allMessages = (List<ChatMessage>) result;
                super.onPostExecute(allMessages);
                // A null or empty result hides the list and shows the no-message state instead.
                if (allMessages == null || allMessages.size() <= 0) {
                    messageRecycler.setVisibility(View.GONE);

                    emptyView.setVisibility(View.VISIBLE);
                    descText.setText(R.string.no_message);
                    emptyIcon.setImageResource(R.drawable.icon_no_message);
                } else {
                    emptyView.setVisibility(View.GONE);
                    // Appended rather than replaced, so live messages that getMessage already put
                    // at the top keep their place.
                    messages.addAll(allMessages);
                    messageRecycler.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
        messageRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Once hasMore is false, scrolling loads nothing.
                if (!hasMore) return;
                LinearLayoutManager layoutManager = (LinearLayoutManager) messageRecycler.getLayoutManager();
                // A page is loaded only when the last row is visible, the list is moving down (dy
                // > 0) and no load is running.
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // 多向下滑，找旧的消息
                if (lastVisibleItem + 1 == messageRecycler.getLayoutManager().getItemCount()
                        && dy > 0 && !loadingMore) {
                    Analytics.track("msg_more");

                    loadingMore = true;
                    // The last row's id is the cursor. The query runs synchronously in this
                    // callback, so loadingMore is cleared before the next scroll event.
                    long minId = messages.get(messages.size() - 1).getId();
                    List<ChatMessage> msgs = MessageRepository.INSTANCE.loadMoreMessages(minId, AccountManager.getInstance().getUserInfo().getUserId());
                    if (msgs != null) {
                        Logger.debug(TAG, "msgssize = " + msgs.size());
                        // A page shorter than pageSize is taken as the end of the data.
                        if (msgs.size() < pageSize) {
                            Analytics.track("msg_finish");

                            hasMore = false;
                        }
                        // msize is the index where the new rows start, which the range insert
                        // needs.
                        int msize = messages.size();
                        messages.addAll(msgs);

                        adapter.notifyItemRangeInserted(msize, msgs.size());
                    }
                    loadingMore = false;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                int lastVisibleItem = ((LinearLayoutManager) messageRecycler.getLayoutManager()).findLastVisibleItemPosition();
                int itemCount = layoutManager.getItemCount();
                // With 20 or more rows, when scrolling stops with the last row visible, a message
                // to handler pulls the list back up.
                if (itemCount < 20)
                    return;
                if (lastVisibleItem >= itemCount - 1) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        });
    }

    /**
     * Scrolls the list up by 50 dp, converted to pixels, on any message it receives;
     * onScrollStateChanged is the only sender.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            messageRecycler.smoothScrollBy(0, - AppUtil.dpToPx(getActivity(), 50.0F));
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        //未读全标记为已读
        readMessage();
        RxBus.getInstance().post(new IdMarker());

        EventBus.Instance.unregister(this);
    }

    @Override
    public void getMessage(ChatMessage message) {
        unreadMessages.add(message);
        messages.add(0, message);
        if (messages.size() == 1) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemInserted(0);
        }
        messageRecycler.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Passes the unreadMessages list itself to a background task; nothing is done when the list is
     * empty.
     */
    public void readMessage() {
        if (unreadMessages.size() > 0) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    MessageRepository.INSTANCE.markAsRead(unreadMessages);
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                }
            }.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Declares no methods; it only marks the activities that may host this fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
