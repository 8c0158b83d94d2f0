/*
 * Opens the folder stored as the clicked view's tag in the given LocationSelectionActivity. The
 * tag must be a File, as the breadcrumb views set it.
 */
package polaris.downloader.settings.activity;

import android.view.View;

import java.io.File;

class FolderClickListener implements View.OnClickListener
{

    final LocationSelectionActivity activity;

    FolderClickListener(LocationSelectionActivity activity)
    {
        this.activity = activity;

    }

    @Override
    public void onClick(View v)
    {
        File path = (File) v.getTag();
        activity.navigateTo(path.getPath());
    }
}
