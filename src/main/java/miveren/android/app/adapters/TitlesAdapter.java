/*
 * Shows books as title_list_item rows with a cover, title, author name and unread badge, and
 * filters them by a search string. bookList is the list the adapter displays, and the filter
 * changes it in place; allBookList is the full set searched on every pass. A filter pass matches
 * the text against the title, the author name (or the default author string) and the tags. It then
 * refills the displayed list and notifies the view.
 */
package miveren.android.app.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import miveren.android.app.R;
import miveren.android.sdk.models.Book;

/**
 * ArrayAdapter for title_list_item.xml.
 */
public class TitlesAdapter extends ArrayAdapter<Book> implements Filterable {

    /**
     * Static, so the text from the most recently constructed adapter is shared by every instance;
     * it is used both when drawing rows and when filtering books that have no author.
     */
    private static String authorDefaultName;

    private Context context;
    private List<Book> bookList;
    private List<Book> allBookList;

    /**
     * bookList must be the same list handed to the ArrayAdapter, because publishResults clears and
     * refills it to change what the adapter shows.
     */
    public TitlesAdapter(Context context, List<Book> bookList, List<Book> allBookList) {
        super(context, 0, bookList);
        this.context = context;
        this.bookList = bookList;
        this.allBookList = allBookList;
        authorDefaultName = context.getString(R.string.author_name_default);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Book book = getItem(position);
        int unreadCount = book.getUnreadCount();
        TitleViewHolder holder;
        // Row recycling works as usual: inflate and cache the child views in a holder only when
        // convertView is null.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.title_list_item, parent, false);
            holder = new TitleViewHolder();
            holder.bookIcon = (SimpleDraweeView) convertView.findViewById(R.id.book_icon);
            holder.bookTitleView = (TextView) convertView.findViewById(R.id.book_title);
            holder.bookAuthorView = (TextView) convertView.findViewById(R.id.book_author);
            holder.unreadCountView = (TextView) convertView.findViewById(R.id.unread_count);
            convertView.setTag(holder);
        } else {
            holder = (TitleViewHolder) convertView.getTag();
        }

        if (book.getCoverImage() != null) {
            // If the cover image field is start with "local://", then this is a local resource.
            Uri bookUri = null;
            if (book.getCoverImage().startsWith("local://")) {
                int resId = context.getResources().getIdentifier(book.getCoverImage().substring(8), "drawable", context.getPackageName());
                if (resId != 0) {
                    bookUri =  new Uri.Builder().scheme("res").path(String.valueOf(resId)).build();
                }
            } else {
                bookUri = Uri.parse(book.getCoverImage());
            }
            holder.bookIcon.setImageURI(bookUri);
        } else {
            // Resets any cover left on a recycled row.
            holder.bookIcon.setImageURI("");
        }
        holder.bookTitleView.setText(book.getTitle());
        // Books without an author show the default author string from resources.
        if (book.getAuthor() != null) {
            holder.bookAuthorView.setText(book.getAuthor().getName());
        } else {
            holder.bookAuthorView.setText(authorDefaultName);
        }

        //Set unread count.
        holder.unreadCountView.setVisibility(View.VISIBLE);
        // The badge is made visible above because a recycled row may have been hidden by the last
        // branch. A book flagged unread shows the "new" text and style. Counts above 99 show the
        // capped string, so 150 shows the more-than-99 text. Counts from 1 to 99 show the number
        // itself, so 42 shows "42". Zero or less hides the badge while keeping its space, since
        // INVISIBLE is used rather than GONE.
        if (book.isUnread()) {
            holder.unreadCountView.setText(context.getString(R.string.unread_badge_new));
            holder.unreadCountView.setBackgroundResource(R.drawable.unread_textview_style_new);
        } else if (unreadCount > 99) {
            holder.unreadCountView.setText(context.getString(R.string.unread_badge_more_than_99));
            holder.unreadCountView.setBackgroundResource(R.drawable.unread_textview_style_old);
        } else if (unreadCount > 0) {
            holder.unreadCountView.setText(String.valueOf(unreadCount));
            holder.unreadCountView.setBackgroundResource(R.drawable.unread_textview_style_old);
        } else {
            holder.unreadCountView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private class TitleViewHolder {
        SimpleDraweeView bookIcon;
        TextView bookTitleView;
        TextView bookAuthorView;
        TextView unreadCountView;
    }

    @Override
    public Filter getFilter() {
        // As an Android Filter, performFiltering runs on a worker thread and publishResults on the
        // UI thread.
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence prefix, FilterResults results) {
                // bookList is cleared and refilled rather than replaced, so the ArrayAdapter
                // holding the same list sees the new rows; results.values is either allBookList or
                // a LinkedHashSet of books.
                bookList.clear();
                bookList.addAll((Collection<Book>) results.values);
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                // A null or empty search shows the whole of allBookList.
                if (prefix == null || prefix.length() == 0) {
                    // No filter implemented we pass the entire list.
                    results.values = allBookList;
                    results.count = allBookList.size();
                }
                else {
                    // We perform filtering operation
                    Set<Book> filteredBooks = new LinkedHashSet<>();

                    // Lowercased once so every comparison below ignores case, e.g. "Sea" matches
                    // the title "The sea".
                    String prefixString = prefix.toString().toLowerCase();

                    // A title or author match adds the book and skips its tags; otherwise the
                    // first tag containing the text adds it and stops the tag scan. The
                    // LinkedHashSet keeps allBookList order and holds each book once.
                    for (Book book : allBookList) {
                        String title = book.getTitle();
                        String authorName = authorDefaultName;
                        if (book.getAuthor() != null) {
                            authorName = book.getAuthor().getName();
                        }

                        if (title.toLowerCase().contains(prefixString) || authorName.toLowerCase().contains(prefixString)) {
                            filteredBooks.add(book);
                            continue;
                        }

                        for (String tag : book.getTags()) {
                            if (tag.toLowerCase().contains(prefixString)) {
                                filteredBooks.add(book);
                                break;
                            }
                        }
                    }

                    results.count = filteredBooks.size();
                    results.values = filteredBooks;
                }

                return results;
            }
        };
    }

    /**
     * Stores a copy, so later changes to the caller's list do not change what the filter searches.
     */
    public void setAllBookList(List<Book> allBookList) {
        this.allBookList = new ArrayList<>(allBookList);
    }
}
