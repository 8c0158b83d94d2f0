// Stand-in for the house-ad ("prophet") library's entry (the maker's ad library is not available): one
// house ad as its remote JSON lists it; images are shown through Glide.
package polaris.bean;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import polaris.ad.adapters.AdLoader;

public class ProphetSrcBean implements Serializable {
    @SerializedName("button") public String button;
    @SerializedName("pkg") public String pkg;
    @SerializedName("type") public String type;
    @SerializedName("link") public String link;
    @SerializedName("title") public String title;
    @SerializedName("desprion") public String desprion;
    @SerializedName("icon") public String icon;
    @SerializedName("image") public String image;

    public void showInImageView(ImageView view, String url) {
        if (view != null && url != null && !url.isEmpty()) {
            Glide.with(view).load(url).into(view);
        }
    }

    public void preload(String url) {
        if (url != null && !url.isEmpty() && AdLoader.getContext() != null) {
            Glide.with(AdLoader.getContext()).load(url).preload();
        }
    }
}
