/*
 * Builds a vertical category tile from layout_category that shows an icon, a name and a count
 * line. When the view is declared in XML with attributes, the constructor reads the icon and the
 * name from the CategoryLayout styleable and starts the count line at "0" and "0.0B". Callers
 * refresh that line later through updateFileCount.
 */
package polaris.downloader.filesmanager.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class CategoryLayout extends LinearLayout
{
    private Context   context;
    private ImageView iconView;
    private TextView nameView;
    private TextView numView;

    public CategoryLayout(Context context,  AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;

        setOrientation(LinearLayout.VERTICAL);

        inflate(context, R.layout.layout_category, this);

        iconView = findViewById(R.id.category_icon);
        nameView = findViewById(R.id.category_name);
        numView = findViewById(R.id.category_num);
        TextView tvSize = findViewById(R.id.size);
        if(attrs != null)
        {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CategoryLayout);
            try
            {
                Drawable iconDrawable    = attributes.getDrawable(0);
                String   categoryName = attributes.getString(2);
                iconView.setImageDrawable(iconDrawable);
                nameView.setText(categoryName);
                updateFileCount("0", "0.0B");
            }
            catch(Exception e)
            {
                e.toString();
            }
            finally
            {
                // Recycled in finally so the TypedArray is returned even when reading an attribute
                // throws.
                attributes.recycle();
            }
        }
    }

    /**
     * Fills the s_files_type_num format with the count first and the size second, so that resource
     * must take two string arguments. Both values are shown as given and are not parsed.
     */
    public void updateFileCount(String fileCount, String fileSize)
    {
        String count = String.format(context.getString(R.string.s_files_type_num), fileCount, fileSize);
        numView.setText(count);
    }
}
