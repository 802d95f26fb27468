/*
 * A CheckBox that carries an extra string key set by the caller; the key does not affect drawing
 * or checking.
 */
package mobi.almenex.notificationsaver.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class TCheckBox extends CheckBox {
    private String mKey;

    public TCheckBox(Context context) {
        // Delegates so that both constructors apply the platform checkbox style.
        this(context, null);
    }
    public TCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.checkboxStyle);
    }
    public String getKey(){
        return mKey;
    }
    public void setKey(String _key){
        this.mKey = _key;
    }
}
