package app.adapter;

import androidx.fragment.app.Fragment;

import b.u.b.m;

import app.callback.SuccessCallback;
import app.ticket.AddTicketContentFragment;
import app.ticket.CategoryFragment;

import j.b.a.e_2;

public class TabsAdapter extends b.u.b.s {
    private static final int PAGE_COUNT = 2;
    private boolean swipable = true;
    private SuccessCallback listener;

    public TabsAdapter(@b.b.h0 m fm, int behavior) {
        super(fm, behavior);
    }

    public void setSwipable(boolean mode) {
        swipable = mode;
    }

    @e_2
    @Override
    public Fragment v(int position) {
        // Position 0 is CategoryFragment, and every other position AddTicketContentFragment. The
        // listener is read when the page is built, so set it first.
        if(position == 0)
            return (new CategoryFragment(listener));
        else
            return (new AddTicketContentFragment(listener));

    }

    public boolean isSwipable() {
        return this.swipable;
    }

    public void setListener(SuccessCallback interfaz) {
        this.listener = interfaz;
    }

    @Override
    public int e() {
        // The page count is fixed at two.
        return PAGE_COUNT;
    }

}
