/*
 * Shows a titled list of resolved activities, each row carrying the app's label and icon. Rows are
 * built by the inner AppListAdapter, which passes the outer menu to the static loadLabel and
 * loadIcon helpers. Those helpers share two maps keyed by package and activity name, so each label
 * or icon is fetched at most once per menu, with density-specific icons tried before the package
 * manager's own.
 */
package polaris.downloader.videoplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class MediaPopupMenu extends RelativeLayout {
    public static final int NO_FLAG = 0;
    private ListView listView;
    /**
     * Both caches are keyed by cacheKey and only ever grow; a row that rebinds reuses the stored
     * entry instead of querying again.
     */
    private Map<String, Drawable> iconCache = new HashMap();
    private Map<String, CharSequence> labelCache = new HashMap();

    class AppListAdapter extends BaseAdapter {
        Context context;
        private final LayoutInflater inflater;
        private List<ResolveInfo> items = new ArrayList();


        AppListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return this.items.size();
        }

        public Object getItem(int position) {
            return this.items.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View view, ViewGroup viewGroup) {
            final ResolveInfo resolveInfo = (ResolveInfo) this.items.get(position);
            // Views are recycled: a fresh row is inflated and tagged with a ViewHolder only when
            // the passed view is null, and otherwise the tag from an earlier bind is reused.
            if (view == null) {
                view = this.inflater.inflate(R.layout.mp_popup_menu_item, viewGroup, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.icon = view.findViewById(R.id.mp_menu_icon);
                viewHolder.label = view.findViewById(R.id.mp_menu_text);
                view.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            // Label and icon are rebound on every call, recycled or not, so a reused row never
            // keeps another entry's text or image.
            holder.label.setText(MediaPopupMenu.loadLabel(MediaPopupMenu.this, resolveInfo));
            holder.icon.setImageDrawable(MediaPopupMenu.loadIcon(MediaPopupMenu.this, resolveInfo));
            view.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // Item clicks only check the enclosing menu; no action is taken
                    MediaPopupMenu.this.getClass();
                }
            });
            return view;
        }

        class ViewHolder {
            ImageView icon;
            TextView label;

            ViewHolder() {
            }
        }
    }

    /**
     * A cache hit returns the stored label, and a miss loads it through the PackageManager and
     * stores it, so a second row for the same activity costs only a map lookup.
     */
    static CharSequence loadLabel(MediaPopupMenu mediaPopupMenu, ResolveInfo resolveInfo) {
        CharSequence charSequence;
        String cacheKey = mediaPopupMenu.cacheKey(resolveInfo);
        if (mediaPopupMenu.labelCache.containsKey(cacheKey)) {
            charSequence = (CharSequence) mediaPopupMenu.labelCache.get(cacheKey);
        } else {
            charSequence = resolveInfo.loadLabel(mediaPopupMenu.getContext().getPackageManager());
            mediaPopupMenu.labelCache.put(cacheKey, charSequence);
        }
        return charSequence;
    }

    static Drawable loadIcon(MediaPopupMenu mediaPopupMenu, ResolveInfo resolveInfo) {
        Drawable drawable;
        String cacheKey = mediaPopupMenu.cacheKey(resolveInfo);
        if (mediaPopupMenu.iconCache.containsKey(cacheKey)) {
            drawable = (Drawable) mediaPopupMenu.iconCache.get(cacheKey);
        } else {
            PackageManager packageManager = mediaPopupMenu.getContext().getPackageManager();
            drawable = null;
            try {
                String resolvePackageName = resolveInfo.resolvePackageName;
                // First attempt uses the icon from resolvePackageName, and only when both that
                // name and the icon id are set.
                if (!(resolvePackageName == null || resolveInfo.icon == 0)) {
                    drawable = mediaPopupMenu.loadDensityIcon(packageManager.getResourcesForApplication(resolvePackageName), resolveInfo.icon);
                }
                // Second attempt uses the icon resource from the activity's own package. A
                // NameNotFoundException from either lookup skips the rest of the try block, so a
                // missing resolvePackageName package also skips this attempt.
                if (drawable == null) {
                    int iconResource = resolveInfo.getIconResource();
                    if (iconResource != 0) {
                        drawable = mediaPopupMenu.loadDensityIcon(packageManager.getResourcesForApplication(resolveInfo.activityInfo.packageName), iconResource);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Last resort, reached when both density lookups gave null or threw; its result is
            // cached like the others.
            if (drawable == null) {
                drawable = resolveInfo.loadIcon(packageManager);
            }
            mediaPopupMenu.iconCache.put(cacheKey, drawable);
        }
        return drawable;
    }

    private Drawable loadDensityIcon(Resources resources, int iconId) {
        // Loads the drawable at the launcher's large-icon density instead of the screen density,
        // and a missing resource returns null so loadIcon can fall back.
        int launcherLargeIconDensity = ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconDensity();
        try {
            return resources.getDrawableForDensity(iconId, launcherLargeIconDensity, null);
        } catch (Resources.NotFoundException unused) {
            return null;
        }
    }

    /**
     * Joins package and activity class with a colon, e.g. "pkg:pkg.Main", so two entries for the
     * same activity share one cache slot.
     */
    private String cacheKey(ResolveInfo resolveInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append(resolveInfo.activityInfo.packageName);
        sb.append(":");
        sb.append(resolveInfo.activityInfo.name);
        return sb.toString();
    }

    public MediaPopupMenu(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public MediaPopupMenu(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.mp_popup_menu, this);
        TextView titleText = findViewById(R.id.mp_menu_title);
        this.listView = findViewById(R.id.mp_menu_list);
        this.listView.setAdapter(new AppListAdapter(context));
    }
}
