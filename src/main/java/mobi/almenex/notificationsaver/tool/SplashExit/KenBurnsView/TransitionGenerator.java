/*
 * Contract for picking the next Transition from the drawable's bounds and the viewport.
 */
package mobi.almenex.notificationsaver.tool.SplashExit.KenBurnsView;

import android.graphics.RectF;

import com.flaviofaria.kenburnsview.Transition;

public interface TransitionGenerator {

    public Transition generateNextTransition(RectF drawableBounds, RectF viewport);

}
