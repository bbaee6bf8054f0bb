/*
 * Lists books, narrows them by text typed into an autocomplete box or by an author name received
 * as a local broadcast, and opens a tapped book for reading. Two lists are kept: allBooks holds
 * every loaded book and books holds the displayed entries, and both are handed to TitlesAdapter,
 * whose filter receives the filter text. Data is loaded once in onFinishInitialization, a callback
 * registered in onActivityCreated after any saved state is restored. The isDataCached flag
 * prevents a second load after restoration. Both lists, the tags and the filter text are saved in
 * onSaveInstanceState, and onDismissBook moves a book to the front of both lists.
 */
package miveren.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import galnofen.android.appevent.AppEvents;

import miveren.android.app.adapters.TitlesAdapter;
import miveren.android.sdk.MiverenCallback;
import miveren.android.sdk.Whatsbooks;
import miveren.android.sdk.models.Book;

public class TitlesFragment extends Fragment implements MiverenCallback {

    private static final String BOOK_LIST_KEY = "books";
    private static final String ALL_BOOK_LIST_KEY = "allBooks";
    private static final String ALL_TAGS_LIST_KEY = "allTags";
    private static final String FILTER_BOX_TEXT_KEY = "filterBoxText";
    private static final String IS_DATA_CACHED_KEY = "isDataCached";

    /**
     * Extra name for the author in the filter broadcast. It is set in onCreate, before onResume
     * registers the receiver.
     */
    private static String BROADCAST_AUTHOR_FILTER_NAME_KEY;

    private TitlesAdapter adapter;
    private AutoCompleteTextView filterBox;
    private ArrayAdapter autocompleteAdapter;

    /**
     * Item-click positions index straight into this list, so it must stay in step with what the
     * adapter displays.
     */
    private ArrayList<Book> books = new ArrayList<>();
    /**
     * The full set of loaded books in sorted order. It is given to the adapter again whenever it
     * is rebuilt or reordered.
     */
    private ArrayList<Book> allBooks = new ArrayList<>();
    /**
     * Backing list of autocompleteAdapter, so any change to it needs notifyDataSetChanged.
     */
    private ArrayList<String> allTags = new ArrayList<>();
    /**
     * Becomes true once data is loaded or restored, and is carried across saved state.
     */
    private boolean isDataCached;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String authorName = intent.getStringExtra(BROADCAST_AUTHOR_FILTER_NAME_KEY);
            // A broadcast without the author extra is ignored.
            if (authorName != null)
                filterAuthor(authorName);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_titles, container, false);
        ListView titlesList = (ListView) rootView.findViewById(R.id.titles_list);

        adapter = new TitlesAdapter(getActivity(), books, allBooks);
        titlesList.setAdapter(adapter);
        titlesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                Book book = books.get(position);
                // creating clicked book event
                HashMap<String, String> params = new HashMap<>(5);
                params.put("title", book.getTitle());
                params.put("title_id", book.getIdentifier());
                params.put("language", book.getLanguage());
                // The author is optional, so the author and author_id parameters are added only
                // when one is set.
                if (book.getAuthor() != null) {
                    params.put("author", book.getAuthor().getName());
                    params.put("author_id", book.getAuthor().getIdentifier());
                }
                AppEvents.report("title", getActivity()).setParameters(params).execute();

                // Two button views are inflated on each tap and passed to readBook. container
                // supplies layout parameters only, since attachToRoot is false.
                View miverenNextButton = LayoutInflater.from(getContext()).inflate(R.layout.miveren_next_button, container, false);
                View miverenDisabledNextButton = LayoutInflater.from(getContext()).inflate(R.layout.miveren_disabled_next_button, container, false);
                Whatsbooks.getInstance().readBook(getActivity(), book.getIdentifier(), book.getLanguage(), miverenNextButton, miverenDisabledNextButton);
            }
        });

        filterBox = (AutoCompleteTextView) rootView.findViewById(R.id.filter_box);
        autocompleteAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, allTags);
        filterBox.setAdapter(autocompleteAdapter);
        filterBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every text change, including setText from filterAuthor, clearFilter and
                // state restore, so those calls also refilter through here.
                adapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        filterBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns left, top, right and bottom, so index 2 is the
                // right-hand drawable.
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // A release within the right drawable's width of the box's right edge counts
                    // as a tap on the clear icon. With a right edge of 1000 and a 60-wide icon, an
                    // x of 940 or more clears the filter. Returning true consumes that touch.
                    if(event.getRawX() >= (filterBox.getRight() - filterBox.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        clearFilter();
                        return true;
                    }
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BROADCAST_AUTHOR_FILTER_NAME_KEY = getString(R.string.broadcast_author_filter_name_key);
    }

    @Override
    public void onResume() {
        super.onResume();

        // register broadcast
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter(getString(R.string.broadcast_author_filter_intent_key)));
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregister broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Book must be Parcelable for both book lists to be stored here.
        outState.putParcelableArrayList(BOOK_LIST_KEY, books);
        outState.putParcelableArrayList(ALL_BOOK_LIST_KEY, allBooks);
        outState.putStringArrayList(ALL_TAGS_LIST_KEY, allTags);
        outState.putString(FILTER_BOX_TEXT_KEY, filterBox.getText().toString());
        outState.putBoolean(IS_DATA_CACHED_KEY, isDataCached);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // State is restored only if data had been loaded before saving. Otherwise the lists stay
        // empty and onFinishInitialization fills them.
        if (savedInstanceState != null && savedInstanceState.getBoolean(IS_DATA_CACHED_KEY, false)) {
            if (savedInstanceState.containsKey(ALL_BOOK_LIST_KEY)) {
                allBooks.clear();
                allBooks.addAll(savedInstanceState.<Book>getParcelableArrayList(ALL_BOOK_LIST_KEY));
                // The full list is handed to the adapter before the displayed list changes.
                adapter.setAllBookList(allBooks);
            }
            if (savedInstanceState.containsKey(BOOK_LIST_KEY)) {
                books.clear();
                books.addAll(savedInstanceState.<Book>getParcelableArrayList(BOOK_LIST_KEY));
                adapter.notifyDataSetChanged();
            }
            if (savedInstanceState.containsKey(ALL_TAGS_LIST_KEY)) {
                allTags.clear();
                allTags.addAll(savedInstanceState.getStringArrayList(ALL_TAGS_LIST_KEY));
            }
            if (savedInstanceState.containsKey(FILTER_BOX_TEXT_KEY)) {
                // setText fires the TextWatcher, which reapplies the saved filter to the restored
                // lists.
                filterBox.setText(savedInstanceState.getString(FILTER_BOX_TEXT_KEY));
            }
            isDataCached = savedInstanceState.getBoolean(IS_DATA_CACHED_KEY, false);
        }
        // Registering after the restore means isDataCached is already set when a later
        // onFinishInitialization arrives, so restored books are not appended twice.
        Whatsbooks.getInstance().addCallback(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addCallback in onActivityCreated, so the singleton stops calling this
        // fragment once it is destroyed.
        Whatsbooks.getInstance().removeCallback(this);

    }

    // should only call when broadcastreceiver
    private void filterAuthor(String author) {
        filterBox.setText(author);
        adapter.getFilter().filter(author);
    }

    private void clearFilter() {
        filterBox.setText("");
        adapter.getFilter().filter(null);
    }

    @Override
    public String toString() {
        return "TitlesFragment";
    }

    @Override
    public void onFinishInitialization() {
        // Loading is skipped when data is already present, so repeated initialization callbacks
        // never append duplicates.
        if (!isDataCached) {
            // The current language decides which unread books come first in the sort below.
            final String currentLang = getActivity().getSharedPreferences(getString(R.string.shared_pref_key), Context.MODE_PRIVATE).getString(getString(R.string.shared_pref_language_key), "en");
            List<Book> booksOrderByLastRead = Whatsbooks.getInstance().getBooksOrderByLastRead();
            // Read books sort before unread ones, and unread books in the current language sort
            // before other unread books. All other pairs compare equal, and Collections.sort is
            // stable, so last-read order is kept within each group. With current "en", an unread
            // "en" book against an unread "fr" book gives -1, while two unread "fr" books give 0.
            Collections.sort(booksOrderByLastRead, new Comparator<Book>() {
                @Override
                public int compare(Book book1, Book book2) {
                    if (book1.isUnread() != book2.isUnread()) {
                        return book1.isUnread() ? 1 : -1;
                    }
                    if (book1.isUnread() && book2.isUnread()) {
                        if (!book1.getLanguage().equalsIgnoreCase(book2.getLanguage())) {
                            if (book1.getLanguage().equalsIgnoreCase(currentLang))
                                return -1;
                            else if (book2.getLanguage().equalsIgnoreCase(currentLang))
                                return 1;
                        }
                    }
                    return 0;
                }
            });
            books.addAll(booksOrderByLastRead);
            allBooks.addAll(books);
            // The adapter may not exist yet if the view has not been created.
            if(adapter != null) {
                adapter.setAllBookList(allBooks);
                adapter.notifyDataSetChanged();
            }
            // New tags are appended to the suggestion list, and notifyDataSetChanged lets the
            // autocomplete box see them.
            allTags.addAll(Whatsbooks.getInstance().getTags());
            autocompleteAdapter.notifyDataSetChanged();
            isDataCached = true;
        }
    }

    @Override
    public void onStartReading(Book book) {
        // do nothing
    }

    @Override
    public void onFailReading(String bookId, Exception exception) {
        // do nothing
    }

    @Override
    public void onDismissBook(Book book) {
        // move current pending book to front
        int indexInBooks = books.indexOf(book);
        int indexInAllBooks = allBooks.indexOf(book);
        allBooks.remove(indexInAllBooks);
        allBooks.add(0, book);
        books.remove(indexInBooks);
        books.add(0, book);
        // The reordered full list is passed back before the refresh so the adapter's copy matches.
        adapter.setAllBookList(allBooks);
        adapter.notifyDataSetChanged();
    }
}
