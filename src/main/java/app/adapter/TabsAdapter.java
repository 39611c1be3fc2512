/*
 * Supplies the two pages of a fragment pager: position 0 is a CategoryFragment and every other
 * position an AddTicketContentFragment, each given the listener field. getItem reads that field
 * when the pager asks for the page, so setListener must come first, or the fragments get null. The
 * swipable flag is only stored and read back here.
 */
package app.adapter;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;

import app.callback.SuccessCallback;
import app.ticket.AddTicketContentFragment;
import app.ticket.CategoryFragment;

import org.jetbrains.annotations.NotNull;

public class TabsAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private static final int PAGE_COUNT = 2;
    private boolean swipable = true;
    private SuccessCallback listener;

    public TabsAdapter(@androidx.annotation.NonNull FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    public void setSwipable(boolean mode) {
        swipable = mode;
    }

    @NotNull
    @Override
    public Fragment getItem(int position) {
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
    public int getCount() {
        return PAGE_COUNT;
    }

}
