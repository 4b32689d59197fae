/*
 * Stand-in for the Fusion runtime's base class of extensions that show a view: the view stands in
 * the application's control view at the object's position and size.
 */
package Extensions;

import RunLoop.CCreateObjectInfo;

import Services.CBinaryFile;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Keeps one view in the control view, top-left aligned, with margins and size taken from the
 * object's hoX, hoY, hoImgWidth and hoImgHeight on every setter.
 */
public class CRunViewExtension extends CRunExtension
{
    public View view;

    @Override
    public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
    {
        createRunView(file, cob, version);
        return false;
    }

    public void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version)
    {
    }

    public void setView(View view)
    {
        if (this.view != null)
            rh.rhApp.controlView.removeView(this.view);
        this.view = view;
        if (view != null)
            rh.rhApp.controlView.addView(view, new FrameLayout.LayoutParams(0, 0, Gravity.LEFT | Gravity.TOP));
        updateLayout();
    }

    public void setViewX(int x)
    {
        ho.hoX = x;
        updateLayout();
    }

    public void setViewY(int y)
    {
        ho.hoY = y;
        updateLayout();
    }

    public void setViewWidth(int width)
    {
        ho.hoImgWidth = width;
        updateLayout();
    }

    public void setViewHeight(int height)
    {
        ho.hoImgHeight = height;
        updateLayout();
    }

    private void updateLayout()
    {
        if (view == null)
            return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin = ho.hoX;
        params.topMargin = ho.hoY;
        params.width = ho.hoImgWidth;
        params.height = ho.hoImgHeight;
        view.setLayoutParams(params);
    }
}
