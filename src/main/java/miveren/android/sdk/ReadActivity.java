/*
 * Presents one book as a chat, showing one more content each time the next button is pressed.
 * onCreate loads the book from the intent, caches its contents through a BookContentProvider, and
 * styles the toolbar and next button. It then starts InitializeContentsTask at the saved history
 * position; the task rebuilds the already-read messages off the UI thread and wires up the button.
 * currentContentId tracks the last shown content and is saved to history on each pause. Setup
 * failures store an exception and finish, which onDestroy reports through onFailReading; otherwise
 * it reports onDismissBook.
 */
package miveren.android.sdk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import miveren.android.sdk.models.Book;
import miveren.android.sdk.models.BookStyle;
import miveren.android.sdk.models.Content;
import miveren.android.sdk.models.ContentStyle;
import miveren.android.sdk.models.MediaType;
import miveren.android.sdk.utils.BookContentProvider;
import miveren.android.sdk.utils.StyleProvider;
import miveren.android.sdk.views.ChatView;
import miveren.android.sdk.views.MessageView;

public class ReadActivity extends AppCompatActivity {

    /**
     * Item ids added in onCreateContextMenu and matched in onContextItemSelected.
     */
    private static final int MENU_COPY = 0;
    private static final int MENU_SHARE = 1;

    private ChatView mChatView;
    private RelativeLayout nextButtonLayout;

    /**
     * Replaced in onCreate by the stored record fetched from Whatsbooks; that copy is used for
     * history updates and callbacks.
     */
    private Book book;
    private BookStyle bookStyle;
    private Map<String, ContentStyle> contentStyleMap;
    private BookContentProvider contentProvider;
    /**
     * Non-null marks a failed setup; onDestroy then calls onFailReading instead of onDismissBook.
     */
    private Exception exception;

    // The id of the current read content.
    private int currentContentId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);

        // The book arrives as a Parcelable under "book" inside the Bundle extra "bundle". Setting
        // exception before finishing lets onDestroy report the failure.
        book = getIntent().getBundleExtra("bundle").getParcelable("book");
        if (book == null) {
            exception = new Exception("Failed to get book from bundle extra.");
            finish();
            return;
        }

        // The optional "key" extra is passed on to cacheContents and stays null when absent.
        String key = null;
        if (getIntent().hasExtra("key")) {
            key = getIntent().getStringExtra("key");
        }

        // Initialize book contents.
        final Whatsbooks wb = Whatsbooks.getInstance();
        contentProvider = new BookContentProvider(this, wb.getMiverenInternal().getDbHelper());
        // Contents must be cached before InitializeContentsTask and the next button read from
        // contentProvider.
        if(!contentProvider.cacheContents(book.getIdentifier(), book.getLanguage(), key)) {
            exception = new Exception("Failed to get contents of book.");
            finish();
            return;
        }

        // The book is reloaded by identifier and language, so later steps use the stored record
        // rather than the parceled copy.
        book = wb.getBook(book.getIdentifier(), book.getLanguage());
        if (book == null) {
            exception = new Exception("Failed to get book from db.");
            finish();
            return;
        }

        StyleProvider styleProvider = wb.getMiverenInternal().getStyleProvider();
        bookStyle = styleProvider.getBookStyle(book.getBookStyle());
        contentStyleMap = styleProvider.getContentStyleMap();

        //setup supportActionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(bookStyle.getToolbarColor()));

            // Convert colors to css color
            String color = String.format(Locale.US, "#%06X", (0xFFFFFF & Color.argb(0
                    , Color.red(bookStyle.getToolbarFontColor())
                    , Color.green(bookStyle.getToolbarFontColor())
                    , Color.blue(bookStyle.getToolbarFontColor()))));

            // The font color is masked to its RGB bits and printed as six hex digits, so opaque
            // red becomes "#FF0000". Html.fromHtml with a mode flag needs API 24 (N), so older
            // versions use the one-argument form. Both branches build the same markup.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // When showSummary is on and a summary exists, title and summary are both wrapped
                // in small so they fit as title and subtitle; otherwise only the title is set, at
                // normal size.
                if (bookStyle.isShowSummary() && book.getSummary() != null) {
                    ab.setTitle(Html.fromHtml("<font color=\"" + color + "\"><small>" + book.getTitle() + "</small></font>", Html.FROM_HTML_MODE_LEGACY));
                    ab.setSubtitle(Html.fromHtml("<font color=\"" + color + "\"><small>" + book.getSummary() + "</small></font>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    ab.setTitle(Html.fromHtml("<font color=\"" + color + "\">" + book.getTitle() + "</font>", Html.FROM_HTML_MODE_LEGACY));
                }
            } else {
                if (bookStyle.isShowSummary() && book.getSummary() != null) {
                    ab.setTitle(Html.fromHtml("<font color=\"" + color + "\"><small>" + book.getTitle() + "</small></font>"));
                    ab.setSubtitle(Html.fromHtml("<font color=\"" + color + "\"><small>" + book.getSummary() + "</small></font>"));
                } else {
                    ab.setTitle(Html.fromHtml("<font color=\"" + color + "\">" + book.getTitle() + "</font>"));
                }
            }

            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);

            //Modify arrow color.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(bookStyle.getToolbarBackButtonColor(), PorterDuff.Mode.MULTIPLY);
            // The up arrow is an ImageButton child of the toolbar; each one found gets the back
            // button color multiplied into its drawable.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View v = toolbar.getChildAt(i);
                if (v instanceof ImageButton) {
                    ((ImageButton) v).getDrawable().setColorFilter(colorFilter);
                }
            }
        }

        nextButtonLayout = (RelativeLayout) findViewById(R.id.next_button_container);
        // A custom next button from the StyleProvider is used when set; otherwise the default
        // layout is inflated.
        View nextButton = styleProvider.getNextbuttonView();
        if (nextButton == null) {
            nextButton = getLayoutInflater().inflate(R.layout.default_next_button, nextButtonLayout, false);
        }
        // A StyleProvider view may already sit in another layout, and addView throws for a child
        // that has a parent, so it is detached first.
        if (nextButton.getParent()!=null){
            ((ViewGroup)nextButton.getParent()).removeView(nextButton);
        }
        nextButtonLayout.addView(nextButton, 0);
        nextButtonLayout.getChildAt(0).setFocusable(false);
        // Need to measure the height of next button view after adding to the nextButtonLayout or it will be treated as 0.
        // If not, the chat view will be positioned below the next button view instead of just above.
        nextButtonLayout.measure(0,0);
        // measure(0,0) passes UNSPECIFIED specs, so the button reports its own wanted height, and
        // the container is fixed to that height.
        nextButtonLayout.getLayoutParams().height = nextButtonLayout.getChildAt(0).getMeasuredHeight();

        mChatView = (ChatView) findViewById(R.id.chat_view);
        MessageView messageView = (MessageView) findViewById(R.id.message_view);
        // Long-pressing a message opens the copy/share menu built in onCreateContextMenu.
        registerForContextMenu(messageView);

        // History is requested for a one-book list, so its first entry is this book's saved
        // content id; 0 means the book has never been read.
        List<Integer> history = wb.getHistory(Arrays.asList(book));
        if (history != null && history.size() != 0) {
            new InitializeContentsTask().execute(history.get(0));
        } else {
            exception = new Exception("Failed to get read history of book.");
            finish();
        }

        // Registers this activity so MiverenInternal can close it through finishSelf.
        wb.getMiverenInternal().setReadActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean result = true;
        // The toolbar's up arrow finishes the activity, which leads to the callbacks in onDestroy.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, MENU_COPY, Menu.NONE, "COPY");
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "SHARE");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu position indexes the chat view's current contents, so the pressed message maps
        // straight to its Content; one with no dialogue text falls through to the superclass.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String dialogue = mChatView.getCurrentContents().get(info.position).getDialogue();
        boolean result = true;
        if (dialogue != null) {
            switch (item.getItemId()) {
                case MENU_COPY:
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Puts the dialogue text on the clipboard under the label "Copied item".
                    ClipData clip = ClipData.newPlainText("Copied item", dialogue);
                    clipboard.setPrimaryClip(clip);
                    break;
                case MENU_SHARE:
                    // ACTION_SEND with text/plain lets the user pick an app to share the dialogue
                    // with.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, dialogue);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        mChatView.getCurrentContents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the last shown content id and the number of messages on screen; on the next open,
        // that id becomes the stop point for InitializeContentsTask.
        Whatsbooks.getInstance().updateHistory(book, currentContentId, mChatView.getCurrentContents().size());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isChangingConfigurations()) {
            // The reader comes back at once with the same book.
            return;
        }
        Set<MiverenCallback> callbacks = Whatsbooks.getInstance().getCallbacks();
        if (exception == null) {
            // Trigger onDismissBook callback.
            Book oldBook = Whatsbooks.getInstance().getBook(book.getIdentifier(), book.getLanguage());
            for (MiverenCallback callback : callbacks) {
                callback.onDismissBook(oldBook);
            }
        } else {
            // Trigger onFailReading callback.
            for (MiverenCallback callback : callbacks) {
                // book is null when the bundle held none, so the identifier passed may be null.
                callback.onFailReading(book != null ? book.getIdentifier() : null, exception);
            }
        }
    }

    // Lets MiverenInternal close the read activity.
    public void finishSelf() {
        finish();
    }

    private void endOfStory() {
        // The enabled button is swapped for a disabled one: the StyleProvider's custom view when
        // set, otherwise the default layout.
        nextButtonLayout.removeAllViews();
        StyleProvider styleProvider = Whatsbooks.getInstance().getMiverenInternal().getStyleProvider();
        if (styleProvider.getDisabledNextbuttonView() != null) {
            // Detached for the same reason as in onCreate: addView refuses a child that already
            // has a parent.
            if (styleProvider.getDisabledNextbuttonView().getParent() != null) {
                ((ViewGroup) styleProvider.getDisabledNextbuttonView().getParent()).removeView(styleProvider.getDisabledNextbuttonView());
            }
            nextButtonLayout.addView(styleProvider.getDisabledNextbuttonView(), 0);
        } else {
            View disabledNextButton = getLayoutInflater().inflate(R.layout.default_disabled_next_button, nextButtonLayout, false);
            nextButtonLayout.addView(disabledNextButton, 0);
        }
        // Need to measure the height of next button view after adding to the nextButtonLayout or it will be treated as 0.
        // If not, the chat view will be positioned below the next button view instead of just above.
        nextButtonLayout.measure(0,0);
        // The container is measured again, because the disabled button may differ in height from
        // the enabled one.
        nextButtonLayout.getLayoutParams().height = nextButtonLayout.getChildAt(0).getMeasuredHeight();
    }

    private class InitializeContentsTask extends AsyncTask<Integer, Void, List<Content>> {

        @Override
        protected List<Content> doInBackground(Integer... params) {
            // Contents already read, up to the history position.
            List<Content> initialContents = new ArrayList<>();

            // If this book is never read, stop at the first content of this book.
            int stopId = params[0];
            // Example: history 0 becomes stopId 1, so an unread book opens with only its first
            // content. History 5 keeps reading until a content with identifier 5 or more has been
            // added.
            if (params[0] == 0) {
                stopId = 1;
            }

            // Get the older contents before the stop content.
            Content older;
            // Each content is added before the id check, so the one reaching stopId is included; a
            // null from the provider ends the loop early with whatever was read.
            do {
                older = contentProvider.readNext(false);
                if (older == null) {
                    break;
                }

                initialContents.add(older);
            } while (older.getIdentifier() < stopId);

            // Set to stopId even when the provider ran out before reaching it.
            currentContentId = stopId;
            return initialContents;
        }

        @Override
        protected void onPostExecute(List<Content> contents) {
            super.onPostExecute(contents);
            // Runs on the UI thread, so the chat view is filled and styled here rather than in
            // doInBackground.
            mChatView.initializeContentsAndStyle(contents, bookStyle, contentStyleMap);

            final ImageButton nextButton = (ImageButton) findViewById(R.id.next_button);
            // When nothing remains after the read history, the disabled button is shown at once
            // and no click listener is set.
            if (contentProvider.getAvailableCount() > 0) {
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Prevent double click by spamming button
                        nextButton.setEnabled(false);

                        // readNext(true) gives the next content to show; null leads to the else
                        // branch below.
                        Content content = contentProvider.readNext(true);
                        if (content != null) {
                            // Tracks the newest shown content for the history save in onPause. On
                            // this path the listener never re-enables the button itself; the
                            // button is handed to addContent.
                            currentContentId = content.getIdentifier();
                            mChatView.addContent(content, nextButton);
                            // After the last content, the button is swapped for the disabled one.
                            if (contentProvider.getAvailableCount() == 0) {
                                endOfStory();
                            } else {
                                // Get next content to set buffer icon
                                Content nextContent = contentProvider.peek();
                                // Loads the next content's icon and image into hidden views, so
                                // they are fetched before that content is shown.
                                if (nextContent != null) {

                                    // Preload the icon of the next content.
                                    String icon = nextContent.getIcon();
                                    if (icon != null) {
                                        SimpleDraweeView hiddenIcon = (SimpleDraweeView) findViewById(R.id.hidden_icon);
                                        Uri nextIconUri = Uri.parse(icon);
                                        hiddenIcon.setImageURI(nextIconUri);
                                    }

                                    // Preload the image of the next content.
                                    MediaType mediaType = nextContent.getMediaType();
                                    if (mediaType == MediaType.Image) {
                                        SimpleDraweeView hiddenImage = (SimpleDraweeView) findViewById(R.id.hidden_image);
                                        Uri imageUri = Uri.parse(nextContent.getMediaSource());
                                        hiddenImage.setImageURI(imageUri);
                                    }
                                }
                            }
                        } else {
                            // When no content came back but some are still available, the button
                            // is re-enabled so the user can press again; otherwise it stays
                            // disabled.
                            if (contentProvider.getAvailableCount() != 0) {
                                // Set the click button to be true.
                                nextButton.setEnabled(true);
                            }
                        }
                    }
                });
            } else { // No more contents: show the disabled next button.
                endOfStory();
            }
            // The loading view is hidden only after the first contents and the button are ready.
            findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }
}
