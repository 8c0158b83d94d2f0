/*
 * Shows the mounted storage volumes with free and total space, a usage bar and a check on the
 * volume holding the current download directory. On KitKat or later, tapping a removable volume
 * proposes the app's own Download folder on it. That folder is saved only after
 * DownloadPathChecker accepts it and the user confirms through StorageSaveCallback. Tapping any
 * other volume opens LocationSelectionActivity. onResume rereads the saved directory and redraws
 * the label and list, so a choice made in that activity shows on return.
 */
package polaris.downloader.settings.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import analytics.Analytics;


import app.utils.DownloadPathUtil;
import app.utils.StorageLocator;

import preferences.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import polaris.downloader.BrowserApp;
import polaris.downloader.base.BaseActivity;
import polaris.downloader.dialog.DialogHelper;
import polaris.downloader.download.DownloadException;
import polaris.downloader.download.DownloadPathChecker;
import polaris.downloader.download.DownloadUtils;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class StorageSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    private ListView               settingList;
    /**
     * Package-private, like settings, so StorageSaveCallback can refresh it and
     * StorageSettingsInjector can set settings.
     */
    StorageAdapter adapter;
    /**
     * Holds only mounted volumes, in the order StorageLocator returned them; list positions index
     * into this list.
     */
    private List<StorageLocator.StorageVolume> storageEntries;
    private TextView               fullPathView;
    AppPreferences         settings;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before every use of settings in this activity.
        BrowserApp.getAppComponent().injectStorageSettingActivity(this);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
        setContentView(R.layout.activity_storage_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_download_location));

        getDelegate().setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        settingList = findViewById(R.id.setting_lv);
        List<StorageLocator.StorageVolume> entries = StorageLocator.getStorageVolumes(this);
        storageEntries = new ArrayList<>();
        for (StorageLocator.StorageVolume entry : entries)
        {
            if (entry.isMounted())
            {
                storageEntries.add(entry);
            }
        }
        // The adapter shares this same list, so positions in onItemClick match the rows shown.
        adapter = new StorageAdapter(this, storageEntries);
        settingList.setAdapter(adapter);
        settingList.setOnItemClickListener(this);

        fullPathView = findViewById(R.id.download_full_path);
        String fullPath = String.format(getString(R.string.download_default_save_path), getSavePath());
        fullPathView.setText(fullPath);
        Analytics.getInstance().logEvent("setting_location_page_show", null);
    }

    /**
     * Returns the stored directory. When that value is null or empty, it returns whatever
     * DownloadPathUtil.resolveDir gives for the same value. The Object result is used through %s
     * formatting or toString.
     */
    private Object getSavePath()
    {
        String result = settings.getDownloadDirectory();
        if (TextUtils.isEmpty(result))
        {
            result = DownloadPathUtil.resolveDir(settings.getDownloadDirectory());
        }
        return result;
    }

    /**
     * Null or empty paths are ignored, leaving the previous label.
     */
    final void showSavePath(String savePath)
    {
        if (!TextUtils.isEmpty(savePath))
        {
            String fullPath = String.format(getString(R.string.download_default_save_path), savePath);
            fullPathView.setText(fullPath);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (storageEntries != null && storageEntries.size() > 0)
        {
            // The loop matches only when position lies within the list, so it acts as a bounds
            // check before get.
            for (int i = 0; i < storageEntries.size(); i++)
            {
                if (i == position)
                {
                    StorageLocator.StorageVolume entry = storageEntries.get(position);
                    if(entry != null)
                    {
                        // Removable storage is only writable in the app's own folder there
                        if(Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && entry.isRemovable())
                        {
                            String path      = entry.getPath();
                            Context context = getApplicationContext();
                            // A volume at /storage/ABCD-1234 becomes
                            // /storage/ABCD-1234/Android/data/<package name>/files/Download. File
                            // joins the child, leading slash included, under the volume path.
                            path = new File(path, "/Android/data/" + context.getPackageName() + "/files/Download").getAbsolutePath();
                            try
                            {
                                // A false result and a thrown DownloadException both fall through
                                // to the unavailable dialog below.
                                if(DownloadPathChecker.checkPath(path, null, true))
                                {
                                    // Nothing is saved yet; StorageSaveCallback saves the path
                                    // only if the user confirms.
                                    DialogHelper.showConfirmDialog(
                                        this,
                                        null, String.format(
                                            getString(R.string.download_4_4_sdcard_save_folder), path),
                                        getString(R.string.action_confirm),
                                        getString(R.string.action_cancel),
                                        new StorageSaveCallback(this, path));
                                    return;
                                }
                            }
                            catch(DownloadException e)
                            {
                                e.printStackTrace();
                            }
                            DialogHelper.showConfirmDialogRes(this,
                                                                                          0,
                                                                                          R.string.download_sdcard_unavailable,
                                                                                          R.string.action_confirm,
                                                                                          R.string.action_cancel,
                                                                                          null);
                        }
                        else
                        {
                            // Non-removable volumes, and every volume before KitKat, go to the
                            // folder browser, which works below the default download root.
                            Intent intent = new Intent(this,LocationSelectionActivity.class);
                            startActivity(intent);
                        }
                    }
                    return;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // When no directory is stored, the label and list keep what onCreate showed.
        String savePath = settings.getDownloadDirectory();
        if(savePath == null)
        {
            return;
        }
        showSavePath(savePath);
        adapter.notifyDataSetChanged();
    }

    /**
     * Draws one row per storage volume and picks a top, middle, bottom or whole background from
     * the row's position so the rows read as one group.
     */
    class StorageAdapter extends BaseAdapter
    {
        private Context             context;
        private List<StorageLocator.StorageVolume> entries;
        private LayoutInflater      inflater;

        public StorageAdapter(Context context, List<StorageLocator.StorageVolume> entries)
        {
            this.context = context;
            this.entries = entries;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return entries != null ? entries.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return entries != null ? entries.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Out-of-range positions return no view.
            if(entries == null || entries.size() <= position)
            {
                return null;
            }
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.setting_storage_item, null);
            }
            View itemLayout = convertView.findViewById(R.id.relative_lyt);
            TextView  type     = convertView.findViewById(R.id.storage_type);
            ImageView typeImg  = convertView.findViewById(R.id.storage_type_image);
            ProgressBar proBar   = convertView.findViewById(R.id.storage_pb);
            TextView  size     = convertView.findViewById(R.id.storage_space);
            ImageView selected = convertView.findViewById(R.id.storage_type_selected);
            Drawable background = null;
            // With three volumes the rows get top, middle and bottom backgrounds; a single volume
            // gets the whole background.
            if(position == 0)
            {
                if(getCount() == 1)
                {
                    background = context.getResources().getDrawable(R.drawable.setting_item_whole_selector);
                }
                else
                {
                    background = context.getResources().getDrawable(R.drawable.setting_item_top_selector);
                }
            }
            else if(position == entries.size() - 1)
            {
                background = context.getResources().getDrawable(R.drawable.setting_item_bottom_selector);
            }
            else
            {
                background = context.getResources().getDrawable(R.drawable.setting_item_middle_selector);
            }
            itemLayout.setBackground(background);
            StorageLocator.StorageVolume entry = entries.get(position);
            if(entry != null)
            {
                String path          = entry.getPath();
                String fileSizeStr     = context.getString(R.string.s_download_text_availableSpace);
                // Free space comes from DownloadUtils, while total capacity and the usage bar come
                // from StatFs below.
                long   fileSize        = DownloadUtils.getAvailableSize(path);
                String fileSizeAdvance = DownloadUtils.formatSize(fileSize);
                String allSize         = context.getString(R.string.s_total_available);
                long capacity = 0;
                // Only accessible paths are measured. Any failure leaves capacity at 0, which is
                // shown as the formatted zero size.
                if(!TextUtils.isEmpty(path) && DownloadPathUtil.isPathAccessible(BrowserApp.getInstance(), path))
                {
                    try
                    {
                        File f = new File(path);

                        StatFs fsBuf = new StatFs(f.getPath());
                        long   bSize = fsBuf.getBlockSize();
                        long   bTot = fsBuf.getBlockCount();
                        // Both factors are long, so the product for a large volume does not
                        // overflow an int.
                        capacity = bSize * bTot;
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                String allSizeAdvance = DownloadUtils.formatSize(capacity);
                int progress = 0;
                if(!TextUtils.isEmpty(path) && DownloadPathUtil.isPathAccessible(BrowserApp.getInstance(), path))
                {
                    try
                    {
                        File f = new File(path);

                        StatFs fsBuf   = new StatFs(f.getPath());
                        long   freeBlk = fsBuf.getAvailableBlocks();
                        long   bTot   = fsBuf.getBlockCount();
                        long   usedBlk = bTot - freeBlk;
                        // Usage percent, truncated: 1000 blocks with 250 available gives 750 used
                        // and progress 75.
                        if(usedBlk > 0 && bTot > 0)
                        {
                            progress = (int) ((usedBlk * 100) / bTot);
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        progress = 0;
                    }
                }
                else
                {
                    progress = 0;
                }
                // Clamps the value to the bar's range of 0 to 100.
                if(progress < 0)
                {
                    progress = 0;
                }
                else if(progress > 100)
                {
                    progress = 100;
                }
                // The internal-storage icon is chosen only when the volume's description equals
                // the inner SD card label; every other volume gets the external icon.
                if(entry.getDescription(context).equals(context.getString(R.string.s_download_innerSDCard)))
                {
                    typeImg.setImageDrawable(context.getResources().getDrawable(R.drawable.download_internal_storage1));
                }
                else
                {
                    typeImg.setImageDrawable(context.getResources().getDrawable(R.drawable.download_extra_storage1));
                }
                type.setText(entry.getDescription(context));
                proBar.setProgress(progress);
                String spaceText =
                    String.format("%s %s , %s %s", fileSizeStr, fileSizeAdvance, allSize, allSizeAdvance);
                size.setText(spaceText);
                // The check shows only when this volume's path equals the storage root of the
                // current save path, so it marks the volume that holds the download directory.
                Boolean curStorage = path.equals(DownloadPathUtil.getStorageRoot(getSavePath().toString()));
                if(curStorage)
                {
                    selected.setVisibility(View.VISIBLE);
                }
                else
                {
                    selected.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }
}
