/*
 * Marks the days in a given list with a hollow rounded outline in one fixed color for
 * MaterialCalendarView. The drawable is built once in the constructor, and that same instance goes
 * to every day for which shouldDecorate finds a match in the list.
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

public class RingEndDecorator implements DayViewDecorator {

    Context mContext;
    private List<CalendarDay> endList;
    private Drawable highlightDrawable;



    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show up in
     * shouldDecorate.
     */
    public RingEndDecorator(Context mcontext, List<CalendarDay> endlist) {
        endList = endlist;
        mContext = mcontext;
        highlightDrawable = generateBackgroundDrawable();
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // A linear contains check based on CalendarDay equality, run for each day the calendar
        // asks about.
        return endList.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(highlightDrawable);
    }

    private static Drawable generateBackgroundDrawable() {

        final int color = Color.parseColor("#f46248");
        final int radius = Utility.dipToPixels(100);

        float[] outerRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        int inner = Utility.dipToPixels(6);
        // The inset leaves a hole inner pixels in from every side, so RoundRectShape draws a ring
        // instead of a filled shape.
        RectF inset = new RectF(inner, inner, inner, inner);
        RoundRectShape r = new RoundRectShape(outerRadii, inset, outerRadii);
        ShapeDrawable d = new ShapeDrawable(r);

        d.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Both ends of the gradient use the same color, so the fill is uniform whatever
                // width and height the drawable gets.
                return new LinearGradient(0, 0, 0, 0, color, color, Shader.TileMode.REPEAT);
            }
        });
        return d;
    }
}
