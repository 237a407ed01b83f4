/*
 * Highlights every day that lies between a start day and its matching end day with a hollow
 * rounded outline in its own fixed color. The constructor expands the paired start and end lists
 * into one flat list of days. After that, shouldDecorate only checks membership and decorate
 * applies one shared drawable.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class RingPeriodDecorator implements DayViewDecorator {

    Context mContext;
    private List<CalendarDay> periodList;
    private Drawable highlightDrawable;


    /**
     * startlist and endlist are read at the same index, so endlist must have at least as many
     * entries as startlist, and starts are expected in ascending order.
     */
    public RingPeriodDecorator(Context mcontext, List<CalendarDay> startlist, List<CalendarDay> endlist) {

        Calendar cal = new GregorianCalendar();
        Calendar calEnd = new GregorianCalendar();

        periodList = new ArrayList<>();
        // At first cal acts as a lower bound, so only starts later than 24 months ago are
        // expanded.
        cal.add(Calendar.MONTH,-24);

        // Collect the days strictly between each start and its end
        for (int i=0; i<startlist.size(); i++) {

            // After a period is expanded cal holds that period's end time, so a later start is
            // used only if it falls after the previous end; overlapping or out-of-order starts are
            // skipped.
            if (startlist.get(i).getCalendar().getTimeInMillis() > cal.getTimeInMillis()) {

                cal.setTimeInMillis(startlist.get(i).getCalendar().getTimeInMillis());
                cal.add(Calendar.DAY_OF_YEAR,1);
                calEnd.setTimeInMillis(endlist.get(i).getCalendar().getTimeInMillis());
                // Stops when cal reaches the end time exactly or the list holds 2000 days in
                // total; a start on day 1 with an end on day 5 adds days 2, 3 and 4.
                while ((periodList.size() != 2000) && !cal.equals(calEnd)) {

                    periodList.add(CalendarDay.from(cal));
                    cal.add(Calendar.DAY_OF_YEAR,1);
                }
            }
        }
        mContext = mcontext;
        highlightDrawable = generateBackgroundDrawable();
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return periodList.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(highlightDrawable);
    }

    private static Drawable generateBackgroundDrawable() {

        final int color = Color.parseColor("#673ab7");
        final int radius = Utility.dipToPixels(100);

        float[] outerRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        int inner = Utility.dipToPixels(6);
        RectF inset = new RectF(inner, inner, inner, inner);
        RoundRectShape r = new RoundRectShape(outerRadii, inset, outerRadii);
        ShapeDrawable d = new ShapeDrawable(r);

        d.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, 0, 0, color, color, Shader.TileMode.REPEAT);
            }
        });
        return d;
    }
}
