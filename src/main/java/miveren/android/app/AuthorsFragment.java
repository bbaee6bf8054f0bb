/*
 * Shows a list of authors taken from the Whatsbooks singleton. When one is tapped, it reports an
 * analytics event and sends a local broadcast carrying that author's name. The fragment registers
 * itself as a Whatsbooks callback in onCreate unless it is being restored from saved state while
 * the static isDataCached flag is set. onFinishInitialization then copies the authors in and sets
 * that flag. The same authors list backs the adapter, so it is filled in place and the adapter is
 * notified. On recreation, onActivityCreated restores the list and flag from the Bundle, after
 * onCreateView has built the adapter.
 */
package miveren.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import galnofen.android.appevent.AppEvents;

import miveren.android.app.adapters.AuthorsAdapter;
import miveren.android.sdk.MiverenCallback;
import miveren.android.sdk.Whatsbooks;
import miveren.android.sdk.models.Author;
import miveren.android.sdk.models.Book;

public class AuthorsFragment extends Fragment implements MiverenCallback {

    private static final String AUTHOR_LIST_KEY = "authors";
    private static final String IS_DATA_CACHED_KEY = "isDataCached";
    /**
     * Static, so it outlives any single fragment instance and is shared by all of them; onCreate
     * reads the value left by an earlier instance before onActivityCreated restores it from the
     * Bundle.
     */
    private static boolean isDataCached;

    private AuthorsAdapter adapter;
    /**
     * This same list object is handed to the adapter, so it is only changed in place with clear
     * and addAll; reassigning it would leave the adapter showing the old list.
     */
    private ArrayList<Author> authors = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState == null
                || !isDataCached) {
            Whatsbooks.getInstance().addCallback(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_author, container, false);
        ListView authorList = (ListView) rootView.findViewById(R.id.author_list);

        adapter = new AuthorsAdapter(getActivity(), authors);
        authorList.setAdapter( adapter );

        authorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                Author author = authors.get( position );
                HashMap<String, String> params = new HashMap<>( 1 );
                params.put("author", author.getName());
                params.put("author_id", author.getIdentifier());
                AppEvents.
                        report( "author", getActivity() )
                        .setParameters( params )
                        .execute();

                // Receivers listen on the action named by broadcast_author_filter_intent_key; the
                // extra holds the author's name, not the identifier sent in the event.
                Intent it = new Intent( getString( R.string.broadcast_author_filter_intent_key ) );
                it.putExtra( getString( R.string.broadcast_author_filter_name_key ), authors.get( position ).getName() );
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast( it );
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(AUTHOR_LIST_KEY, authors );
        outState.putBoolean(IS_DATA_CACHED_KEY, isDataCached);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores only while the list is still empty, so authors already delivered by
            // onFinishInitialization are not overwritten by the saved copy.
            if (savedInstanceState.containsKey(AUTHOR_LIST_KEY) && authors.isEmpty()) {
                authors.clear();
                authors.addAll(savedInstanceState.<Author>getParcelableArrayList(AUTHOR_LIST_KEY));
                // adapter is non-null here because onCreateView runs before onActivityCreated.
                adapter.notifyDataSetChanged();
            }
            isDataCached = savedInstanceState.getBoolean(IS_DATA_CACHED_KEY, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs unconditionally, including when onCreate skipped registration because cached data
        // was restored.
        Whatsbooks.getInstance().removeCallback(this);
    }

    @Override
    public String toString() {
        return "AuthorsFragment";
    }

    @Override
    public void onFinishInitialization() {
        authors.clear();
        authors.addAll(Whatsbooks.getInstance().getAuthors());
        // adapter is still null if initialization finishes before onCreateView; the list is filled
        // anyway and the adapter shows it once it is created.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Marks the data as loaded for every instance, so a fragment recreated with saved state
        // skips registering again and relies on the Bundle copy.
        isDataCached = true;
    }

    @Override
    public void onStartReading(Book book) {

    }

    @Override
    public void onFailReading(String bookId, Exception ex) {

    }

    @Override
    public void onDismissBook(Book book) {

    }
}
