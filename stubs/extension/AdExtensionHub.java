// Stand-in for the house-ad ("prophet") library's source (the maker's ad library and its server are not
// available): it answers "no ad", an empty list, so house-ad loads end in their error callback.
package extension;

import java.util.ArrayList;
import java.util.List;

import polaris.bean.ProphetSrcBean;

public class AdExtensionHub {
    private static final AdExtensionHub INSTANCE = new AdExtensionHub();

    public static AdExtensionHub getInstance() {
        return INSTANCE;
    }

    public List<ProphetSrcBean> fetchProphetSrcList() {
        return new ArrayList<>();
    }
}
