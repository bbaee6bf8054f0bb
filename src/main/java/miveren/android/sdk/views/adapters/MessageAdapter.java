/*
 * Binds each Content to a left or right chat bubble row. The list first asks for a row's type,
 * chosen from the content's style position. getView then inflates or reuses a row for that side
 * and fills in padding, speaker name and icon, markdown text, an optional image and a bubble
 * background. The book style and style map must both be set before any row is drawn. Setting the
 * map also resolves each bubble color to a drawable id once, so getView only looks it up.
 */
package miveren.android.sdk.views.adapters;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.yydcdut.rxmarkdown.RxMDConfiguration;
import com.yydcdut.rxmarkdown.factory.TextFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miveren.android.sdk.R;
import miveren.android.sdk.models.BookStyle;
import miveren.android.sdk.models.Content;
import miveren.android.sdk.models.ContentPosition;
import miveren.android.sdk.models.ContentStyle;
import miveren.android.sdk.models.MediaType;

public class MessageAdapter extends ArrayAdapter<Content> {
    /**
     * Bubble drawables are found by name: a bubble color of blue looks for a drawable called
     * miveren_bubble_blue.
     */
    private static final String BUBBLE_DRAWABLE_PREFIX = "miveren_bubble_";
    private static final int VIEW_TYPE_LEFT = 0;
    private static final int VIEW_TYPE_RIGHT = 1;

    private LayoutInflater mLayoutInflater;
    private BookStyle bookStyle;
    private Map<String, ContentStyle> contentStyleMap;
    /**
     * Bubble color name to drawable id, filled by setContentStyleMap; an id of 0 removes the
     * bubble background when applied.
     */
    private Map<String, Integer> bubbleResourcesMap = new HashMap<>();
    private Context context;

    private class MessageViewHolder {
        SimpleDraweeView icon;
        TextView textView;
        TextView nameView;
        SimpleDraweeView imageView;
        LinearLayout bubble;
        LinearLayout container;
    }

    public MessageAdapter(Context context, int resourceId, ArrayList<Content> items) {
        super(context, resourceId, items);
        this.context = context;
        mLayoutInflater = LayoutInflater.from(context);
        scale = context.getResources().getDisplayMetrics().density;
    }

    private final float scale;

    @Override
    public int getItemViewType(int position) {
        Content c = getItem(position);
        ContentStyle style;
        // A style name missing from the map falls back to the default entry.
        if (contentStyleMap.containsKey(c.getContentStyle())) {
            style = contentStyleMap.get(c.getContentStyle());
        } else {
            style = contentStyleMap.get("default");
        }
        ContentPosition contentPosition = style.getPosition();
        // Left gives the left layout; any other position gives the right one.
        return contentPosition == ContentPosition.Left ? VIEW_TYPE_LEFT : VIEW_TYPE_RIGHT;
    }

    @Override
    public int getViewTypeCount() {
        return ContentPosition.values().length;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Content content = getItem(position);
        ContentStyle style;
        if (contentStyleMap.containsKey(content.getContentStyle())) {
            style = contentStyleMap.get(content.getContentStyle());
        } else {
            style = contentStyleMap.get("default");
        }

        int type = getItemViewType(position);
        MessageViewHolder holder = null;

        // A new row is inflated from the layout for its side. A reused row already has that
        // layout, since the list only passes back views of the same type. Its earlier binding may
        // have hidden parts, so they are made visible again before rebinding.
        if (convertView == null) {
            if (type == VIEW_TYPE_LEFT) {
                convertView = mLayoutInflater.inflate(R.layout.content_list_item, parent, false);
            } else {
                convertView = mLayoutInflater.inflate(R.layout.content_list_item_right, parent, false);
            }
            holder = new MessageViewHolder();

            holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.icon);
            holder.textView = (TextView) convertView.findViewById(R.id.text);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.image);
            holder.bubble = (LinearLayout) convertView.findViewById(R.id.bubble);
            holder.container = (LinearLayout) convertView.findViewById(R.id.container);

            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
            holder.icon.setVisibility(View.VISIBLE);
            holder.textView.setVisibility(View.VISIBLE);
            holder.nameView.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.bubble.setVisibility(View.VISIBLE);
        }

        // 58 dp in pixels, rounded: at density 2.0 this is (int) 116.5 = 116, at 1.5 it is (int)
        // 87.5 = 87.
        int dpAsPixels = (int) (58 * scale + 0.5f);

        // The wide padding goes on the side away from the speaker, so a left row is padded on its
        // right and a right row on its left.
        if (type == VIEW_TYPE_LEFT) {
            holder.container.setPadding(0, 0, dpAsPixels, 0);
        } else {
            holder.container.setPadding(dpAsPixels, 0, 0, 0);
        }

        if (content.getRole() != null) {
            String prevRole = null;
            // With trimming off, or on the first row, prevRole stays null, and equals(null) is
            // false, so the name and icon are shown.
            if (bookStyle.isTrimSameRole() && position > 0) {
                Content previous = getItem(position - 1);
                prevRole = previous.getRole();
            }
            // In a run of messages by one role, only the first row shows the name and icon; later
            // rows hide them and take padding on both sides instead.
            if (content.getRole().equals(prevRole)) {
                holder.nameView.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
                holder.container.setPadding(dpAsPixels, 0, dpAsPixels, 0);
            } else {
                holder.nameView.setText(content.getRole());
                holder.nameView.setTextColor(content.getRoleColor());
                holder.nameView.requestLayout();
                if (content.getIcon() != null) {
                    String iconSource = content.getIcon();
                    Uri uri = null;
                    if (iconSource.startsWith("local://")) {
                        int drawableResourceId = context.getResources().getIdentifier(iconSource
                                        .substring(8),
                                "drawable", getContext().getPackageName());
                        if (drawableResourceId != 0)
                            uri = new Uri.Builder().scheme("res")
                                    .path(String.valueOf(drawableResourceId))
                                    .build();
                    } else {
                        uri = Uri.parse(iconSource);
                    }
                    if (uri != null)
                        holder.icon.setImageURI(uri);
                } else {
                    holder.icon.setImageURI("");
                }
            }
        } else {
            // With no role there is no name or icon. Padding widens to both sides only when the
            // style asks for icon padding; otherwise the one-sided padding set above stays.
            holder.nameView.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            if (style.hasIconPadding()) {
                holder.container.setPadding(dpAsPixels, 0, dpAsPixels, 0);
            }
        }
        if (content.getDialogue() != null) {
            decorateTextView(holder.textView, content.getDialogue());
            holder.textView.setTextColor(style.getFontColor());
            holder.textView.requestLayout();
        } else {
            holder.textView.setVisibility(View.GONE);
            holder.bubble.setVisibility(View.GONE);
        }

        if (content.getMediaType() == MediaType.Image) {
            final SimpleDraweeView imageView = holder.imageView;
            // Once the final image arrives, the view's height wraps its content and its aspect
            // ratio follows the image: 800 by 400 pixels gives 2.0.
            ControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    super.onFinalImageSet(id, imageInfo, animatable);
                    if (imageInfo != null) {
                        imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        imageView.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
                    }
                }

                @Override
                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                    super.onIntermediateImageSet(id, imageInfo);
                }
            };
            Uri uri = null;
            if (content.getMediaSource().startsWith("local://")) {
                int drawableResourceId = context.getResources().getIdentifier(content.getMediaSource()
                                .substring(8),
                        "drawable", getContext().getPackageName());
                if (drawableResourceId != 0)
                    uri = new Uri.Builder().scheme("res")
                            .path(String.valueOf(drawableResourceId))
                            .build();
            } else {
                uri = Uri.parse(content.getMediaSource());
            }
           // Passing the view's current controller lets Fresco reuse it for a recycled row;
           // tapping a failed image retries the load.
           PipelineDraweeControllerBuilder builder= Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setTapToRetryEnabled(true)
                    .setOldController(imageView.getController());

                DraweeController controller= builder.setControllerListener(listener)
                    .build();
            imageView.setController(controller);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }
        // The id comes from the map built in setContentStyleMap.
        Integer bubbleResId = bubbleResourcesMap.get(style.getBubbleColor());
        holder.bubble.setBackgroundResource(bubbleResId);
        return convertView;
    }

    public void setBookStyle(BookStyle bookStyle) {
        this.bookStyle = bookStyle;
    }

    /**
     * The map must hold a default entry, whose bubble color is read first as the fallback. Each
     * style's color is resolved once. The literal string null maps to 0, and a color with a
     * matching drawable maps to that id. Any other color maps to the default color's drawable, or
     * to 0 if that is missing too. Entries from earlier calls are not cleared; later calls
     * overwrite the same keys.
     */
    public void setContentStyleMap(Map<String, ContentStyle> contentStyleMap) {
        this.contentStyleMap = contentStyleMap;
        String defaultBubbleColor = contentStyleMap.get("default").getBubbleColor();
        for (ContentStyle style : contentStyleMap.values()) {
            if (style.getBubbleColor().equals("null")) {
                bubbleResourcesMap.put("null", 0);
            } else {
                int bubbleResId = context.getResources().getIdentifier(BUBBLE_DRAWABLE_PREFIX + style.getBubbleColor(),
                        "drawable", getContext().getPackageName());
                if (bubbleResId != 0) {
                    bubbleResourcesMap.put(style.getBubbleColor(), bubbleResId);
                } else {
                    bubbleResourcesMap.put(style.getBubbleColor(), context.getResources().getIdentifier(BUBBLE_DRAWABLE_PREFIX + defaultBubbleColor,
                            "drawable", getContext().getPackageName()));
                }
            }
        }
    }

    // Turns "\UXXXX" escapes into the matching characters, then renders the text as markdown.
    private void decorateTextView(TextView textView, String dialogue) {
        // Matches a backslash, then U, then four or five hex digits; when five are present, the
        // greedy quantifier takes all five.
        Pattern p = Pattern.compile("\\\\U(\\p{XDigit}{4,5})");
        Matcher m = p.matcher(dialogue);
        StringBuffer buf = new StringBuffer(dialogue.length());
        while (m.find()) {
            // The hex digits are parsed as a code point, so \U00E9 gives é, and values above FFFF
            // become a surrogate pair.
            String ch = new String(Character.toChars(Integer.parseInt(m.group(1), 16)));
            // quoteReplacement stops a $ or backslash in the produced text from being read as a
            // group reference.
            m.appendReplacement(buf, Matcher.quoteReplacement(ch));
        }
        m.appendTail(buf);
        CharSequence charSequence = TextFactory.create().parse(buf.toString(), new RxMDConfiguration.Builder(context).build());
        // If the markdown output ends in a newline, that one newline is dropped before the text is
        // set.
        if (charSequence.length() > 0 && charSequence.charAt(charSequence.length() - 1) == '\n') {
            charSequence = charSequence.subSequence(0, charSequence.length() - 1);
        }

        textView.setText(charSequence);
    }
}
