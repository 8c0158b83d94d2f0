/*
 * Handles the removable-storage confirmation dialog from StorageSettingActivity. Button index 0
 * saves the proposed path, updates the path label and redraws the list so the check mark moves;
 * any other index changes nothing.
 */
package polaris.downloader.settings.activity;

import polaris.downloader.dialog.DialogHelper;

class StorageSaveCallback extends DialogHelper.DialogCallback
{
    final StorageSettingActivity activity;
    final String                         path;

    StorageSaveCallback(StorageSettingActivity activity, String path)
    {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void onButtonClick(int which)
    {
        if(which == 0)
        {
            activity.settings.setDownloadDirectory(path);
            activity.showSavePath(path);
            activity.adapter.notifyDataSetChanged();
        }
    }
}
