/*
 * Lets the user browse folders below the default download root and save one as the download
 * directory. The current folder changes only through navigateTo, which refills FolderAdapter with
 * the sorted visible subfolders and rebuilds the breadcrumb bar. Both breadcrumb items and list
 * rows call navigateTo again when tapped. currentPath holds the folder last navigated to. The OK
 * button stores it in settings only after DownloadPathChecker accepts it; otherwise a permission
 * dialog appears and the screen stays open.
 */
package polaris.downloader.settings.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;


import preferences.AppPreferences;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import polaris.downloader.BrowserApp;
import polaris.downloader.base.BaseActivity;
import polaris.downloader.dialog.DialogHelper;
import polaris.downloader.download.DownloadException;
import polaris.downloader.download.DownloadPathChecker;
import polaris.downloader.download.DownloadUtils;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class LocationSelectionActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Package-private so LocationSettingsInjector can assign it. onCreate reads it right after the
     * injection call, so that call must come first.
     */
    AppPreferences     settings;
    private ListView         folderList;
    private FolderAdapter    folderAdapter;
    /**
     * Package-private so ScrollToEndTask can scroll it.
     */
    HorizontalScrollView          titleBar;
    private LinearLayout     titleBarHolder;
    private Button   okButton;
    private Button cancelButton;
    /**
     * The folder last passed to navigateTo; the OK button saves exactly this value.
     */
    private String           currentPath;
    /**
     * Names never offered as folders. "." and ".." are also caught by the leading-dot test in the
     * filter below.
     */
    private final HashSet<String> hiddenNames = new HashSet<>(Arrays.asList(".", "..", "lost+found"));
    /**
     * Keeps only directories that have no leading dot and are not in hiddenNames. It is used both
     * for the list and for each row's subfolder count.
     */
    FileFilter directoryFilter = new FileFilter()
    {
        @Override
        public boolean accept(File f)
        {
            String name = f.getName();
            return f.isDirectory() && !name.startsWith(".") && !hiddenNames.contains(name);
        }
    };
    /**
     * Created with the activity on the main thread, so posted work such as the row detail text
     * runs on the UI thread after the current getView returns.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before settings is used below.
        BrowserApp.getAppComponent().injectLocationSelectionActivity(this);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
        setContentView(R.layout.activity_location_selection);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_download_location));
        getDelegate().setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        folderList = findViewById(R.id.folder_list_view);
        titleBar = findViewById(R.id.folder_title_bar);
        titleBarHolder = findViewById(R.id.title_bar_holder);
        okButton = findViewById(R.id.ok_button);
        cancelButton = findViewById(R.id.cancel_button);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        folderAdapter = new FolderAdapter(this);
        folderList.setAdapter(folderAdapter);
        // A saved location outside the default download root falls back to that root
        boolean resetToDefault = false;
        String  origDownloadLocation = settings.getDownloadDirectory();
        String  defaultLocationPrefix = DownloadUtils.getDefaultDownloadPath(this, true);
        // The check is a plain string prefix. With default root /sdcard/Download, a saved
        // /sdcard/Movies is reset to the root, while /sdcard/Download/Videos opens as is, and so
        // would a sibling such as /sdcard/Download2. A null saved value is not reset.
        if(origDownloadLocation != null && !origDownloadLocation.startsWith(defaultLocationPrefix))
        {
            resetToDefault = true;
        }

        if(resetToDefault)
        {
            navigateTo(DownloadUtils.getDefaultDownloadPath(this, true));
        }
        else
        {
            navigateTo(settings.getDownloadDirectory());
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar up arrow acts as back, so it gets the same exit animation; every item is
        // reported as handled.
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        return true;
    }

    /**
     * Called from onCreate, from list rows and from breadcrumb items. It changes the adapter and
     * views, so it must run on the UI thread.
     */
    final void navigateTo(String path)
    {
        currentPath = path;
        File          currentFile = new File(path);
        File[]        subfolders  = currentFile.listFiles(directoryFilter);
        List<File>    folders     = null;
        FolderAdapter adapter     = folderAdapter;
        // listFiles returns null when the path is not a readable directory, which leaves an empty
        // list instead of failing.
        if(subfolders != null)
        {
            // File ordering compares full pathnames, so siblings sort by name. On Android the
            // comparison is case-sensitive, so uppercase names come first.
            Arrays.sort(subfolders);
            folders = Arrays.asList(subfolders);
        }
        else
        {
            folders = new ArrayList<>();
        }
        // Copies into the adapter's own ArrayList, so the adapter never holds the fixed-size
        // Arrays.asList view.
        adapter.folders.clear();
        adapter.folders.addAll(folders);
        adapter.notifyDataSetChanged();

        ArrayList<View> titleList       = new ArrayList<>();
        LayoutInflater  titleInflater   = LayoutInflater.from(this);
        String          defaultLocation = DownloadUtils.getDefaultDownloadPath(this, true);

        // Build the breadcrumb from the current folder up to the default root
        File tempPath = currentFile;
        // Walks up through the parents and inserts each crumb at index 0, so the bar reads root
        // first. With root /sdcard/Download and current /sdcard/Download/Music/Live, the bar shows
        // three crumbs: the root label, Music and Live. A folder outside the root ends the walk
        // only at the filesystem root, which also gets the root label.
        while(tempPath != null)
        {
            View     titleView = titleInflater.inflate(R.layout.location_selection_title_item, null);
            TextView nameTV    = titleView.findViewById(R.id.name_tv);
            boolean  isRoot    = tempPath.getPath().equals(defaultLocation);
            if(tempPath.getParentFile() == null || isRoot)
            {
                nameTV.setText(getResources().getText(R.string.root_folder));
            }
            else
            {
                nameTV.setText(tempPath.getName());
            }
            // This tag is the File that FolderClickListener reads on a tap.
            titleView.setTag(tempPath);
            titleView.setOnClickListener(new FolderClickListener(this));
            titleList.add(0, titleView);
            if(isRoot)
            {
                break;
            }
            tempPath = tempPath.getParentFile();
        }

        titleBarHolder.removeAllViews();
        for(View view : titleList)
        {
            titleBarHolder.addView(view);
        }
        // Delayed so the new crumbs are laid out before scrolling, which lets the current folder's
        // crumb show at the right end.
        titleBar.postDelayed(new ScrollToEndTask(this), 100);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    public void onClick(View v)
    {
        if(v == okButton)
        {
            try
            {
                // A false result and a thrown DownloadException both fall through to the
                // permission dialog and leave the setting unchanged.
                if(DownloadPathChecker.checkPath(currentPath, null, true))
                {
                    settings.setDownloadDirectory(currentPath);
                    finish();
                    overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
                    return;
                }
            }
            catch(DownloadException e)
            {
                e.printStackTrace();
            }
            DialogHelper.showConfirmDialogRes(this,
                                                                          0,
                                                                          R.string.download_save_folder_miss_permission,
                                                                          R.string.action_return,
                                                                          0,
                                                                          null);
            return;
        }
        else if(v == cancelButton)
        {
            finish();
        }
        // Reached after Cancel; the OK branch returns earlier in both of its outcomes.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * Shows the list that navigateTo fills; folders is filled only there, and every item id is 0.
     */
    class FolderAdapter extends BaseAdapter
    {
        Context       context;
        private final LayoutInflater inflater;
        List<File>    folders;

        FolderAdapter(Context context)
        {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            folders = new ArrayList<>();
        }

        @Override
        public int getCount()
        {
            return folders.size();
        }

        @Override
        public Object getItem(int position)
        {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View          view;
            final File    folder = folders.get(position);
            TextView      nameTV;
            final TextView msgTV;
            // A reused row already carries its FolderViewHolder as its tag, so the child views are
            // looked up once per inflated row.
            if(convertView == null)
            {
                view = inflater.inflate(R.layout.location_selection_list_item, parent, false);
                FolderViewHolder viewHolder = new FolderViewHolder();
                viewHolder.nameView = view.findViewById(R.id.nameTextView);
                viewHolder.msgView = view.findViewById(R.id.msgTextView);
                view.setTag(viewHolder);
            }
            else
            {
                view = convertView;
            }
            FolderViewHolder viewHolder = (FolderViewHolder) view.getTag();
            nameTV = viewHolder.nameView;
            String name = folder.getName();
            nameTV.setText(name);
            msgTV = viewHolder.msgView;
            // The date and subfolder count are filled in a posted task, so the row first appears
            // without them. The count uses the same filter as the list. A folder with two visible
            // subfolders shows its last-modified date as dd/MM/yyyy and the count 2 through
            // folder_msg_fmt.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    int     count = 0;
                    File[] files = null;
                    // A folder that is gone or unreadable by the time the task runs shows a count
                    // of 0.
                    if(folder.isDirectory() && (files = folder.listFiles(directoryFilter)) != null)
                    {
                        count = files.length;
                    }
                    msgTV.setText(String.format(context.getResources().getString(
                        R.string.folder_msg_fmt), DateFormat.format("dd/MM/yyyy", folder.lastModified()), count));
                }
            });
            // Set on every bind so a reused row opens the folder it now shows.
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    navigateTo(folder.getPath());
                }
            });
            return view;
        }

        class FolderViewHolder
        {
            TextView nameView;
            TextView msgView;
        }
    }
}
