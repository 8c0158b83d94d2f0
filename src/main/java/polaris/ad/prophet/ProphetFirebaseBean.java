/*
 * Serializable Gson model holding a version number and a list of ProphetSrcBean entries, read from
 * the JSON keys "version" and "src_list".
 */
package polaris.ad.prophet;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import polaris.bean.ProphetSrcBean;

public class ProphetFirebaseBean implements Serializable {

    @SerializedName("version")
    private int version;
    @SerializedName("src_list")
    private List<ProphetSrcBean> mProphetSrcList;

    public List<ProphetSrcBean> getProphetSrcList() {
        return mProphetSrcList;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "ProphetFirebaseBean{" +
                "version=" + version +
                ", mProphetSrcList=" + mProphetSrcList +
                '}';
    }
}
