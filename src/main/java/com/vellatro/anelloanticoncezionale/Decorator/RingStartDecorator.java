/*
 * Marks the days in a given list with a hollow rounded outline in a fixed color for
 * MaterialCalendarView, using one drawable built in the constructor for all matching days.
 */
package com.vellatro.anelloanticoncezionale.Decorator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.vellatro.anelloanticoncezionale.Utility;

import java.util.List;

public class RingStartDecorator implements DayViewDecorator {

    Context mContext;
    private List<CalendarDay> startList;
    private Drawable highlightDrawable;



    /**
     * The list is kept by reference, so entries the caller adds or removes later change which days
     * are decorated.
     */
    public RingStartDecorator(Context mcontext, List<CalendarDay> startlist) {
        startList = startlist;
        mContext = mcontext;
        highlightDrawable = generateBackgroundDrawable();
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return startList.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(highlightDrawable);
    }

    private static Drawable generateBackgroundDrawable() {

        final int color = Color.parseColor("#62d86a");
        final int radius = Utility.dipToPixels(100);

        // The eight values give the x and y radius of each of the four outer corners, and the same
        // array also shapes the corners of the inner hole.
        float[] outerRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

        int inner = Utility.dipToPixels(6);
        RectF inset = new RectF(inner, inner, inner, inner);
        RoundRectShape r = new RoundRectShape(outerRadii, inset, outerRadii);
        ShapeDrawable d = new ShapeDrawable(r);

        d.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // The start and end colors are equal, so the shader fills uniformly whatever width
                // and height are passed in.
                return new LinearGradient(0, 0, 0, 0, color, color, Shader.TileMode.REPEAT);
            }
        });
        return d;
    }
}
