// Stand-in for the house-ad ("prophet") library's store (the maker's ad library is not available): the
// house ads fetched for each placement, kept in memory.
package prophet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import polaris.bean.ProphetSrcBean;

public class ProphetSrcStore {
    private static final ProphetSrcStore INSTANCE = new ProphetSrcStore();
    private final Map<String, List<ProphetSrcBean>> lists = new HashMap<>();

    public static ProphetSrcStore getInstance() {
        return INSTANCE;
    }

    public synchronized List<ProphetSrcBean> getSlotProphetSrcList(String placement) {
        List<ProphetSrcBean> list = lists.get(placement);
        return list != null ? list : new ArrayList<>();
    }

    public synchronized void saveSlotProphetSrcList(String placement, List<ProphetSrcBean> list) {
        lists.put(placement, list != null ? new ArrayList<>(list) : new ArrayList<>());
    }
}
