/*
 * A scrolling list of chat messages whose rows come from one growing list of Content, shared with
 * its adapter. Appending to that list and then notifying the adapter is how new messages appear.
 * After each batch load or single append it selects the last row, so the newest message is shown.
 */
package miveren.android.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import miveren.android.sdk.models.BookStyle;
import miveren.android.sdk.models.Content;
import miveren.android.sdk.models.ContentStyle;
import miveren.android.sdk.views.adapters.MessageAdapter;

public class MessageView extends ListView implements View.OnFocusChangeListener {
    /**
     * Passed to the adapter in init as its backing list, so rows show whatever this list holds
     * once notifyDataSetChanged runs.
     */
    private ArrayList<Content> mChatList = new ArrayList<>();
    private MessageAdapter mMessageAdapter;

    private static final String BUBBLE_DRAWABLE_PREFIX = "bubble_incoming_";
    private Context context;

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public MessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        setDividerHeight(0);
        mMessageAdapter = new MessageAdapter(getContext(), 0, mChatList);
        setAdapter(mMessageAdapter);
        setVerticalScrollBarEnabled(true);
        setLongClickable(true);
    }

    /**
     * Appends rather than replaces, so two calls show both batches. Styles reach the adapter
     * before the notify, since every row it draws reads them.
     */
    void initializeContentsAndStyle(List<Content> contents, BookStyle bookStyle, Map<String, ContentStyle> contentStyleMap) {
        mChatList.addAll(contents);
        mMessageAdapter.setBookStyle(bookStyle);
        mMessageAdapter.setContentStyleMap(contentStyleMap);
        mMessageAdapter.notifyDataSetChanged();
        scrollToEnd();
    }

    void addContent(Content content, ImageButton nextButton) {
        mChatList.add(content);
        mMessageAdapter.notifyDataSetChanged();
        scrollToEnd();
        nextButton.setEnabled(true);
    }

    List<Content> getCurrentContents() {
        return mChatList;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            scrollToEnd();
        }
    }

    /**
     * Selects index getCount() - 1, so with five rows it selects index 4.
     */
    void scrollToEnd() {
        setSelection(getCount() - 1);
    }
}
