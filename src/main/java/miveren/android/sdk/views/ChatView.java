/*
 * A compound chat screen that inflates a layout holding a message list and its background
 * container into itself. It passes content and styles through to the message list and paints the
 * container with the book's background color. Its public methods only delegate, so the message
 * list's call order applies here too.
 */
package miveren.android.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Map;

import miveren.android.sdk.R;
import miveren.android.sdk.models.BookStyle;
import miveren.android.sdk.models.Content;
import miveren.android.sdk.models.ContentStyle;

public class ChatView extends LinearLayout {
    private MessageView mMessageView;

    private RelativeLayout mChatContainer;

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Passing this as root attaches the inflated children to this LinearLayout, and inflate
        // then returns this same view, so both lookups below search the just-inflated children.
        View v = LayoutInflater.from(context).inflate(R.layout.chat_view, this);
        mMessageView = (MessageView) v.findViewById(R.id.message_view);
        mChatContainer = (RelativeLayout) v.findViewById(R.id.chat_container);
    }

    /**
     * Should run before addContent, because drawing any row needs the styles set here.
     */
    public void initializeContentsAndStyle(List<Content> contents, BookStyle bookStyle, Map<String, ContentStyle> contentStyle) {
        mChatContainer.setBackgroundColor(bookStyle.getBackgroundColor());
        mMessageView.initializeContentsAndStyle(contents, bookStyle, contentStyle);
    }

    public void addContent(Content content, ImageButton nextButton) {
        mMessageView.addContent(content, nextButton);
    }

    public List<Content> getCurrentContents() {
        return mMessageView.getCurrentContents();
    }
}
