/*
 * A RelativeLayout list row that stores two caller-supplied string keys and reads or writes its
 * title, sub_title and detail text views, which it looks up by id on each call.
 */
package mobi.almenex.notificationsaver.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ListViewImage3lineTextImageItem extends RelativeLayout {
    /**
     * The keys are plain tags the caller uses to identify the row; they do not change what is
     * displayed.
     */
    private String mKey = null;
    private String mSubKey = null;

    public ListViewImage3lineTextImageItem(Context context) {
        super(context);
    }
    public ListViewImage3lineTextImageItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewImage3lineTextImageItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each text accessor finds its child by id on every call, so the inflated layout must contain
     * TextViews with these ids.
     */
    public String getDetail(){
        return ((TextView)this.findViewById(R.id.detail)).getText().toString();
    }
    public String getKey(){
        return mKey;
    }
    public String getSubKey(){
        return mSubKey;
    }
    public void setDetail(String _detail){
        ((TextView)this.findViewById(R.id.detail)).setText(_detail);
    }
    public void setKey(String _key){
        mKey = _key;
    }
    public void setSubKey(String _subKey){
        mSubKey = _subKey;
    }
    public void setSubTitle(String _title){
        ((TextView)this.findViewById(R.id.sub_title)).setText(_title);
    }
    public void setTitle(String _title){
        ((TextView)this.findViewById(R.id.title)).setText(_title);
    }
}
