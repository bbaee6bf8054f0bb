package miveren.android.app.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import miveren.android.app.R;
import miveren.android.sdk.models.Author;

/**
 * ArrayAdapter for author_list_item.xml.
 */
public class AuthorsAdapter extends ArrayAdapter<Author> {

    /**
     * Built once from the constructor's context and reused for every row inflation.
     */
    private LayoutInflater mLayoutInflater;

    public AuthorsAdapter(Context context, List<Author> authorList) {
        super(context, 0, authorList);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Author author = getItem(position);
        AuthorViewHolder holder;
        // A null convertView means no row is available to recycle, so one is inflated and its
        // child views are cached in a holder; otherwise the holder stored in the tag is reused.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.author_list_item, parent, false);
            holder = new AuthorViewHolder();
            holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.author_name);
            holder.statusView = (TextView) convertView.findViewById(R.id.author_status);
            convertView.setTag(holder);
        } else {
            holder = (AuthorViewHolder) convertView.getTag();
        }

        holder.nameView.setText(author.getName());
        if (author.getIcon() != null) {
            // If the icon field is start with "local://", then this is a local resource.
            Uri iconUri = null;
            if (author.getIcon().startsWith("local://")) {
                int resId = getContext().getResources().getIdentifier(author.getIcon().substring(8), "drawable", getContext().getPackageName());
                // With resId 0 no URI is built, and the icon view is given a null URI.
                if (resId != 0) {
                    iconUri =  new Uri.Builder().scheme("res").path(String.valueOf(resId)).build();
                }
            } else {
                iconUri = Uri.parse(author.getIcon());
            }
            holder.icon.setImageURI(iconUri);
        } else {
            // A recycled row still holds the previous author's image, so it is reset here.
            holder.icon.setImageURI("");
        }

        if (author.getDescription() != null) {
            holder.statusView.setText(author.getDescription());
        } else {
            // Cleared for the same reason: a recycled row would otherwise keep another author's
            // description.
            holder.statusView.setText("");
        }

        return convertView;
    }

    private class AuthorViewHolder {
        SimpleDraweeView icon;
        TextView nameView;
        TextView statusView;
    }
}
