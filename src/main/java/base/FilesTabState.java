/*
 * isTabVisible is false both before the fragment is added and while it is hidden;
 * isPageInitialized is false again once the view has been destroyed.
 */
package base;

import androidx.fragment.app.Fragment;

/**
 * A page of the files screen: it knows whether it is the shown tab and whether its view exists.
 */
public abstract class FilesTabState extends Fragment {

    public boolean isTabVisible() {
        return isAdded() && !isHidden();
    }

    public boolean isPageInitialized() {
        return getView() != null;
    }

    /**
     * The back key of the hosting screen.
     */
    public abstract void handleBackPressed();
}
