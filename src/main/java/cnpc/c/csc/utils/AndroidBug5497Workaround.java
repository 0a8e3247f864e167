/*
 * Keeps an activity's content view as tall as the visible window area, so it shrinks when the soft
 * keyboard covers part of the screen. assistActivity builds an instance that takes the first child
 * of the activity's content frame, registers a global layout listener on it and keeps its
 * FrameLayout parameters. On each layout pass the visible display frame is measured and the
 * child's height is rewritten when that measure changes. It must be called after the activity's
 * content view is set, because the child is read once in the constructor.
 */
package cnpc.c.csc.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {
    /**
     * childOfContent：被调整布局的ContentView。
     * frameLayoutParams：它的布局参数，用于软键盘弹出时对布局高度进行动态修改。
     */
    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;


    /**
     * @param activity 这个Activity参数用于获取它的ContentView的根布局（最底层视图的ID），以实现后面的监听。
     */
    public static void assistActivity (Activity activity) {
        // The instance is not stored here; the layout listener registered in the constructor is
        // what keeps it reachable.
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        //获取该Activity的ContentView
        mChildOfContent = content.getChildAt(0);
        //为ContentView添加Layout监听
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //调用possiblyResizeChildOfContent（）对ContentView的布局进行调整
                possiblyResizeChildOfContent();
            }
        });
        //获取ContentView的布局参数
        frameLayoutParams = (FrameLayout.LayoutParams)mChildOfContent .getLayoutParams();

    }

    private void possiblyResizeChildOfContent() {
        /**
         * 获得可用空间的高度，并与之前比较，如果不同才进行调整。
         */
        int usableHeightNow = computeUsableHeight();
        // usableHeightPrevious starts at 0, so the first layout pass with a nonzero visible height
        // always sets the height.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            //比较Activity根布局与当前布局的大小
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // Example: root height 2000 and visible height 1200 give a difference of 800, which is
            // more than 500, so the height becomes 1200. Visible height 1900 gives 100, so the
            // height goes back to 2000.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                //如果高度差大于Activity高度的1/4，则说明弹出了软键盘，此时重绘ContentView高度为当前可见高度
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                //软键盘关闭时，重绘当前Activity界面
                frameLayoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }

    }

    /**
     * 计算mChildOfContent可见区域的高度
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);

    }

}
